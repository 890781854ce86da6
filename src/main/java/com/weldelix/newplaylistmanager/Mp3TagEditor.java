/*
 * Reads and writes ID3v2 tag fields of MP3 files through the jid3 library, with one getter and
 * setter per field. Every call opens the file anew as an MP3File and fetches its ID3v2 tag.
 * Setters then change one field, attach the tag again and call sync to write it into the file.
 * Getters let ID3Exception and OutOfMemoryError reach the caller, while most setters catch them,
 * return the message as text and return null on success. The album-art and composer methods share
 * instance fields: loadAlbumArt must fill pictureData before getAlbumArt decodes it, and
 * getComposers fills the frame array that findFrame searches.
 */
package com.weldelix.newplaylistmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.EOFException;
import java.io.File;

import org.blinkenlights.jid3.ID3Exception;
import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.v2.APICID3V2Frame;
import org.blinkenlights.jid3.v2.ID3V2Frame;
import org.blinkenlights.jid3.v2.ID3V2Tag;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;
import org.blinkenlights.jid3.v2.POPMID3V2Frame;
import org.blinkenlights.jid3.v2.TBPMTextInformationID3V2Frame;
import org.blinkenlights.jid3.v2.TCOMTextInformationID3V2Frame;
import org.blinkenlights.jid3.v2.TPE2TextInformationID3V2Frame;

/**
 * Each method takes the target file itself, so the only state kept between calls is the cached
 * tag, frames and picture bytes below.
 */
public class Mp3TagEditor {

    /**
     * Log tag used when setComment fails.
     */
    private static String logTag = "mp3details";
    private MediaStoreHelper helper;
    /**
     * Set by loadAlbumArt to the tag of the last file it read, cast there to the v2.3.0 class.
     */
    private ID3V2_3_0Tag tag;
    /**
     * Set by getComposers to the last file's tag, or null when that file has none; the other
     * methods declare locals of the same name, so only getComposers changes this field.
     */
    private ID3V2Tag currentTag ;

    /**
     * Raw image bytes of the first non-null picture frame found by loadAlbumArt; reset to null at
     * the start of each load so a file without art does not reuse the previous file's picture.
     */
    private byte []pictureData;





    /**
     * Frames of the tag read by getComposers; findFrame searches only this array, so getComposers
     * must fill it first, and it becomes null after a file without a tag.
     */
    private ID3V2Frame []frames = null;



    /**
     * Starts with no cached tag, frames or picture; per-file state is filled in by the methods
     * that read a file.
     */
    public Mp3TagEditor()
    {
        helper = new MediaStoreHelper();
        currentTag = null;
        tag = null;
        frames = null;
    }


    /**
     * Returns the artist text of the ID3v2 tag, or an empty string when the file has none; read
     * errors are thrown rather than caught.
     */
    public String getArtist (File target)
    throws OutOfMemoryError, ID3Exception {

            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag != null) {
                return currentTag.getArtist();
            }
        return "";
    } // End getArtist(target)



    /**
     * Returns null on success, or the error message when an ID3Exception or OutOfMemoryError
     * occurs. A file without an ID3v2 tag gets a new ID3v2.3.0 tag.
     */
    public String setArtist (File target, String string) throws Exception {

        String error = null;

        try {
            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag == null) {
                currentTag = new ID3V2_3_0Tag();
            }
            currentTag.setArtist(string);
            // setID3Tag attaches the tag to the in-memory file; the following sync call is what
            // rewrites the file on disk.
            mediaFile.setID3Tag(currentTag);
            mediaFile.sync();

        } catch (OutOfMemoryError |ID3Exception e) {
            error = e.getMessage();
        }
        return error;
    } // End setArtist(target)


    /**
     * Unlike getArtist, this returns null rather than an empty string when there is no ID3v2 tag,
     * so callers must check for null.
     */
    public String getTitle (File target)
    throws OutOfMemoryError, ID3Exception {


            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag != null) {
                return currentTag.getTitle();
            }
       return null;
    } // End getTitle(target)



    /**
     * Same contract as setArtist: null on success, the message on error, and a new tag when there
     * is none.
     */
    public String setTitle (File target, String string) throws Exception {

        String error = null;

        try {
            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag == null) {
                currentTag = new ID3V2_3_0Tag();
            }
            currentTag.setTitle(string);
            mediaFile.setID3Tag(currentTag);
            mediaFile.sync();
        } catch (OutOfMemoryError |ID3Exception e) {
            error = e.getMessage();
            e.printStackTrace();
        }
        return error;
    } // End setTitle(target)


    /**
     * Returns null when the file has no ID3v2 tag, like getTitle.
     */
    public String getAlbum (File target)
    throws OutOfMemoryError, ID3Exception {


            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag != null) {
                return currentTag.getAlbum();
            }
        return null;

    } // End getAlbum(target)



    public String setAlbum (File target, String string) throws Exception {

            String error = null;

            try {
                MP3File mediaFile = new MP3File(target);
                ID3V2Tag currentTag = mediaFile.getID3V2Tag();
                if (currentTag == null) {
                    currentTag = new ID3V2_3_0Tag();
                }
                currentTag.setAlbum(string);
                mediaFile.setID3Tag(currentTag);
                mediaFile.sync();
            } catch (OutOfMemoryError | ID3Exception e) {
                error = e.getMessage();
                e.printStackTrace();
            }
            return error;
    } // End setAlbum(target)

    /**
     * The year is read as an int and returned as text, so a file without a tag yields "0".
     */
    public String getYear (File target)
    throws OutOfMemoryError, ID3Exception {


            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            int year =0;

            if (currentTag != null) {
                 year = currentTag.getYear();
            }
       return Integer.toString(year);

    } // End getYear(target)



    /**
     * On success null is returned, otherwise the error message; a new v2.3.0 tag is created for
     * files without one.
     */
    public String setYear (File target, String string) throws Exception {

        String error = null;

        try {
            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag == null) {
                currentTag = new ID3V2_3_0Tag();
            }
            // When the text is not a whole number, for example "199x" or an empty string, parsing
            // fails and 1900 is written instead.
            int year = 1900;
            try {
                year = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // Only number should be input
            }
            currentTag.setYear(year);
            mediaFile.setID3Tag(currentTag);
            mediaFile.sync();

        } catch (OutOfMemoryError | ID3Exception e) {
            error = e.getMessage();
            e.printStackTrace();
        }
        return error;
    } // End setYear(target)



    /**
     * Returns the track number as text; a file without an ID3v2 tag gives "0".
     */
    public String getTrackNumber (File target)
    throws OutOfMemoryError, ID3Exception {


            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            int number = 0;

            if (currentTag != null) {
                 number = currentTag.getTrackNumber();
            }
            String numberInString;
            try {
                numberInString = Integer.toString(number);
            } catch (Exception e) {
                e.printStackTrace();
                numberInString = "0";
            }
        return numberInString;

    } // End getTrackNumber(target)


    /**
     * Writes the parsed track number; text such as "7/12" is not a plain int, so 0 is written for
     * it.
     */
    public String setTrackNumber (File target, String string) throws Exception {

        String error = null;

        try {
            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag == null) {
                currentTag = new ID3V2_3_0Tag();
            }

            int number = 0;
            try {
                number = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                // Keeps 0 when the input is not a number
            }
            currentTag.setTrackNumber(number);
            mediaFile.setID3Tag(currentTag);
            mediaFile.sync();

        } catch (ID3Exception|OutOfMemoryError e) {
            e.printStackTrace();
            error = e.getMessage();
        }
        return error;
    } // End setTrackNumber(target)


    /**
     * Returns an empty string when there is no ID3v2 tag.
     */
    public String getGenre (File target)
    throws OutOfMemoryError, ID3Exception {


            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag != null) {
                return currentTag.getGenre();
            }
        return "";
    } // End getGenre(target)



    /**
     * Like the setters above, this creates a new ID3v2.3.0 tag when the file has none, so the
     * genre is always written unless an error occurs.
     */
    public String setGenre (File target, String string) throws Exception {

            String error = null;

            try {
                MP3File mediaFile = new MP3File(target);
                ID3V2Tag currentTag = mediaFile.getID3V2Tag();
                if (currentTag != null) {
                    currentTag.setGenre(string);
                    mediaFile.setID3Tag(currentTag);
                    mediaFile.sync();
                } else {
                    ID3V2Tag newTag = new ID3V2_3_0Tag();
                    newTag.setGenre(string);
                    mediaFile.setID3Tag(newTag);
                    mediaFile.sync();
                }
            } catch (ID3Exception | OutOfMemoryError e) {
                e.printStackTrace();
                // Unlike the earlier setters, the returned message ends with a newline and the
                // file's path, so the caller can show which file failed.
                error = e.getMessage() + "\n" + target.toString();
            }
            return error;
    } // End setGenre(target)


    /**
     * Returns null when there is no ID3v2 tag.
     */
    public String getComment(File target) throws OutOfMemoryError, ID3Exception {

            MP3File mediaFile = new MP3File(target);
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag != null) {
                return currentTag.getComment();
            }
        return null;
    } // End getComment(target)




    /**
     * Behaves like setGenre, and the error text is also written to the log under logTag.
     */
    public String setComment(File target, String string) throws Exception {


            String error = null;

            try {
                MP3File mediaFile = new MP3File(target);
                ID3V2Tag currentTag = mediaFile.getID3V2Tag();
                if (currentTag != null) {
                    currentTag.setComment(string);
                    mediaFile.setID3Tag(currentTag);
                    mediaFile.sync();
                } else {
                    ID3V2Tag newTag = new ID3V2_3_0Tag();
                    newTag.setComment(string);
                    mediaFile.setID3Tag(newTag);
                    mediaFile.sync();
                }
            } catch (ID3Exception|OutOfMemoryError e) {
                e.printStackTrace();
                error = e.getMessage() + "\n" + target.toString();
                Log.i(logTag, error);
            }
        return error;

    } // End setComment(target)



    /**
     * Joins the names of the first TCOM frame with ", ": for ["A", "B", "C"] a separator is added
     * only while i + 1 < 3, giving "A, B, C". With no tag, no TCOM frame or a null name array it
     * returns an empty string.
     */
    public String getComposers(File target) throws OutOfMemoryError, ID3Exception {


            String composers = "";
            MP3File mediaFile = new MP3File(target);
            // These fields must be set before findFrame runs, because findFrame reads the frames
            // field instead of taking the tag as an argument.
            currentTag = mediaFile.getID3V2Tag();
            frames = (currentTag != null) ? currentTag.getFrames() : null;

            // findFrame returns the first frame that is an instance of the given class, so this
            // cast matches the object it gets.
            TCOMTextInformationID3V2Frame frame = (TCOMTextInformationID3V2Frame) findFrame(TCOMTextInformationID3V2Frame.class);

            if (frame != null) {
                StringBuffer buffer = new StringBuffer();
                String[] values = frame.getComposers();

                if (values != null) {
                    for (int i = 0; i < values.length; i++) {
                        buffer.append(values[i]);
                        if (i + 1 < values.length)
                        {
                            buffer.append(", ");
                        }
                    }
                }
                composers = buffer.toString();
            }

        return composers;
    } // End getComposers(target)



    /**
     * Builds a TCOM frame from the given names, sets it on the file's tag (a new v2.3.0 tag when
     * there is none) and writes the file; errors come back as the message plus the file path.
     */
    public String setComposers(File target, String[] composers) throws Exception {

        String error = null;

        try {
            MP3File mediaFile = new MP3File(target);
            ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();

            if (tag == null) { tag = new ID3V2_3_0Tag(); }


            TCOMTextInformationID3V2Frame frame = new TCOMTextInformationID3V2Frame(composers);

            if (frame != null) {
                frame.setComposers(composers);
                tag.setTCOMTextInformationFrame(frame);
                mediaFile.setID3Tag(tag);
                mediaFile.sync();
            }
        } catch (ID3Exception |OutOfMemoryError e) {
            e.printStackTrace();
            error = e.getMessage() + "\n" + target.toString();
        }
        return error;

    } // End setComposers(target)



    /**
     * Returns an empty string when the file has no ID3v2 tag, but "0" when the tag exists without
     * a BPM frame.
     */
    public String getBeatsPerMinute2(File target)
        throws OutOfMemoryError, ID3Exception {


            MP3File mediaFile = new MP3File(target);
            ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();


        int bpm = 0;

        if(tag != null) {
            if(tag.getTBPMTextInformationFrame() != null) {
                bpm = tag.getTBPMTextInformationFrame().getBeatsPerMinute();
            }
        } else {
            return "";
        }
        String numberInString;
        try {
        numberInString = Integer.toString(bpm);
    } catch (Exception e) {
        e.printStackTrace();
        numberInString = "";
    }
        return numberInString;
    }





    /**
     * Text that is not an int leaves bpm at 0, and that 0 is then written as the BPM frame.
     */
    public String setBeatsPerMinute(File target, String string)
            throws Exception {

        String error = null;

        try {
            MP3File mediaFile = new MP3File(target);
            int bpm = 0;

            try {
                bpm= Integer.parseInt(string);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();
            TBPMTextInformationID3V2Frame frame = new TBPMTextInformationID3V2Frame(bpm);

            if (frame != null) {
                frame.setBeatsPerMinute(bpm);
                if(tag == null) {tag = new ID3V2_3_0Tag();}
                tag.setTBPMTextInformationFrame(frame);
                mediaFile.setID3Tag(tag);
                mediaFile.sync();
            }
        } catch (ID3Exception |OutOfMemoryError e) {
            e.printStackTrace();
            error = e.getMessage() + "\n" + target.toString();
        }
        return error;
    }



    /**
     * Returns the TPE2 band or orchestra text, or an empty string when there is no tag or no TPE2
     * frame.
     */
    public String getBandOrchestraAccompaniment2(File target)
            throws OutOfMemoryError, ID3Exception {


        MP3File mediaFile = new MP3File(target);
        ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();

        if (tag != null) {
            if(tag.getTPE2TextInformationFrame() != null) {
                return tag.getTPE2TextInformationFrame().getBandOrchestraAccompaniment();
            }
        } else {
            return "";
        }
        return "";
    }




    /**
     * Only files that already have an ID3v2 tag are changed; otherwise nothing is written. It
     * returns null in both cases, and errors reach the caller as exceptions instead of returned
     * text.
     */
    public String setBandOrchestraAccompaniment(File target, String string)
            throws OutOfMemoryError, ID3Exception {


        MP3File mediaFile = new MP3File(target);
        ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();

        if (tag != null) {
            TPE2TextInformationID3V2Frame frame = new
                    TPE2TextInformationID3V2Frame(string);

            if (frame != null) {
                frame.setBandOrchestraAccompaniment(string);
                tag.setTPE2TextInformationFrame(frame);
                mediaFile.setID3Tag(tag);
                mediaFile.sync();
            }
        }
        return null;
    }





    /**
     * Returns the popularity of the first non-null POPM frame, or 0 when there is no tag or no
     * such frame.
     */
    public Integer getPopularity2(File target)
            throws ID3Exception, OutOfMemoryError, EOFException {

            MP3File mediaFile = new MP3File(target);
            ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();
            int popularity = 0;

            if(tag != null) {
                POPMID3V2Frame[] popm = tag.getPOPMFrames();
                if(popm != null && popm.length > 0) {
                    for (int i = 0; i < popm.length; i++) {
                        if (popm[i] != null) {
                            popularity = tag.getPOPMFrames()[i].getPopularity();
                            // Setting i to the length ends the loop after the first match.
                            i = popm.length;
                        }
                    }
                }
            }
          return popularity;
    }


    /**
     * Stores one POPM frame under the given email after removing any frame already stored under
     * that email. A negative play count is raised to 0, so -3 is written as 0.
     */
    public String setPopularityFrame(File target, String email, int popularity, int playCount)
    throws Exception {

        String error = null;

        try {
            if (playCount < 0) {
                playCount = 0;
            }
            MP3File mediaFile = new MP3File(target);
            ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();
            POPMID3V2Frame popularityFrame =
                    new POPMID3V2Frame(email, popularity, playCount);

            popularityFrame.setPopularity(email, popularity, playCount);

            if(tag != null) {
                // Removing first means a repeated call for the same email replaces its frame
                // rather than adding another.
                tag.removePOPMFrame(email);
            } else {
                tag = new ID3V2_3_0Tag();
            }

            tag.addPOPMFrame(popularityFrame);
            mediaFile.setID3Tag(tag);
            mediaFile.sync();
        } catch (ID3Exception|OutOfMemoryError e) {
            e.printStackTrace();
            error = e.getMessage();
        }
        return error;
    }


     /**
      * Returns the play count of the last non-null POPM frame, because this loop does not stop at
      * the first match as getPopularity2 does; errors are caught and leave 0.
      */
     public int getPlayCount2(File target)
            throws Exception {

            int playCount = 0;

            try {
                MP3File mediaFile = new MP3File(target);
                ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();

                if(tag != null) {
                    POPMID3V2Frame[] popm = tag.getPOPMFrames();

                    for (int i = 0; i < tag.getPOPMFrames().length; i++){
                        if (popm[i] != null) {
                            playCount = tag.getPOPMFrames()[i].getPlayCount();
                        }
                    }
                }

            } catch (ID3Exception|OutOfMemoryError e) {
                e.printStackTrace();
            }

        return playCount;
    }




    /**
     * Decodes the bytes cached by loadAlbumArt into a Bitmap; returns null when the file has no
     * picture frame or when decoding fails or runs out of memory.
     */
    public Bitmap getAlbumArt(File target)
            throws Exception {

        loadAlbumArt(target);
        Bitmap bitmap = null;
        if (pictureData != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
            } catch (Exception |OutOfMemoryError e) {
                e.printStackTrace();
            }
        }


        return bitmap;

    }


    /**
     * Clears pictureData, then copies into it the data of the first non-null APIC frame of the
     * file's tag; getAlbumArt relies on this call to fill the field.
     */
    public void loadAlbumArt(File target) throws Exception {

        pictureData = null;
        APICID3V2Frame[] pictureFrame = null;

        MP3File mediaFile = new MP3File(target);

        try {
            ID3V2Tag currentTag = mediaFile.getID3V2Tag();
            if (currentTag != null) {
                tag = (ID3V2_3_0Tag) currentTag;
                // pictureData was cleared at the start of this method, so the second test holds on
                // this path.
                if (tag != null && pictureData == null) {

                    if ((tag.getAPICFrames() != null) && (tag.getAPICFrames().length > 0)) {

                        pictureFrame = tag.getAPICFrames();

                        for (int i = 0; i < tag.getAPICFrames().length; i++) {

                            if (pictureFrame[i] != null) {
                                pictureData = pictureFrame[i].getPictureData();
                                // Ends the loop after the first frame that has data.
                                i = tag.getAPICFrames().length;
                            }
                        }
                    }
                }
            }
        } catch (ID3Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }







    /**
     * With no picture frames, adds a front-cover frame that carries the bytes and a fixed
     * description. Otherwise it overwrites the bytes of the first non-null frame and keeps that
     * frame's type and description. A null pictureData with existing frames writes nothing and
     * still returns null.
     */
    public String setAlbumArt(File target, byte[] pictureData)
            throws Exception {

            String error = null;
            String pictureDescription = null;

            MP3File mediaFile = new MP3File(target);
            ID3V2_3_0Tag tag = (ID3V2_3_0Tag) mediaFile.getID3V2Tag();

        try {
            // A newly created tag has no picture frames, so the branch that adds a front cover
            // runs for it.
            if (tag == null) { tag = new ID3V2_3_0Tag(); }
            APICID3V2Frame[] pictureFrame = tag.getAPICFrames();


            if (pictureFrame.length == 0  && pictureFrame != null) {

                pictureDescription = "Set by New Playlist Manager";
                APICID3V2Frame picture = new APICID3V2Frame(null,
                        APICID3V2Frame.PictureType.FrontCover, pictureDescription,
                        pictureData);
                picture.setPictureData(pictureData);
                tag.addAPICFrame(picture);
                mediaFile.setID3Tag(tag);
                mediaFile.sync();

            } else if (pictureData != null) { /* In this case picture data has been sent in, but there is already a picture frame.*/
                if (pictureFrame != null && pictureFrame.length > 0) {
                    for (int i = 0; i < pictureFrame.length; i++) {
                        if (pictureFrame[i] != null) {
                            pictureFrame[i].setPictureData(pictureData);
                            mediaFile.setID3Tag(tag);
                            mediaFile.sync();
                            i = pictureFrame.length;
                        }
                    }
                }
            }


        } catch (ID3Exception|OutOfMemoryError e) {
            error = e.getMessage();
            e.printStackTrace();
        }
        return error;
    }




    /**
     * Linear search of frames for the first element that is an instance of frameType; returns null
     * when frames is null or nothing matches, and isInstance is false for null elements.
     */
    private ID3V2Frame findFrame(Class frameType)
    {
        if (frames != null)
        {
            for (int i=0; i<frames.length; i++)
            {
                ID3V2Frame value = frames[i];

                if (frameType.isInstance(value)) { return value; }
            }
         }
            return null;
    }

} // End class Mp3TagEditor
