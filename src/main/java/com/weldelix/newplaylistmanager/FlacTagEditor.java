/*
 * Reads and writes the tag of a FLAC file through jaudiotagger, with a getter and usually a setter
 * per field. Every method starts with AudioFileIO.read on the given File and casts the tag to
 * FlacTag, so a file that does not parse as FLAC fails with a ClassCastException. The text-field
 * setters change one field, call commit to write the file back, and return null on success or when
 * the file has no tag. They return the exception message when the field or the write is rejected,
 * while read errors are thrown. Nothing is kept between calls except the last artwork bytes.
 */
package com.weldelix.newplaylistmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.PictureTypes;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentFieldKey;

public class FlacTagEditor {
    /**
     * Holds the raw picture bytes of the most recent artwork found by loadArtwork. It is
     * overwritten on each call that finds artwork and left unchanged when a file has none.
     */
    private byte[] artworkBytes;
    private MediaStoreHelper tagHelper = new MediaStoreHelper();
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

    public FlacTagEditor() {

    }

    /**
     * Returns the first embedded picture decoded as a Bitmap, or null when the file has no tag, no
     * artwork, no picture data or data that cannot be decoded. Read and tag errors are rethrown
     * unchanged, while decoding failures are only printed.
     */
    public Bitmap loadArtwork(File params) throws Exception {
        AudioFile audioFile;

        try {
            // Reading parses the whole file, and the cast needs the tag that jaudiotagger builds
            // for a FLAC file.
            audioFile = AudioFileIO.read(params);
            FlacTag tag = (FlacTag) audioFile.getTag();

            if (tag != null) {
                final Artwork artwork = tag.getFirstArtwork();

                if (artwork != null) {
                    artworkBytes = artwork.getBinaryData();
                    if (artworkBytes != null) {
                        try {
                            // decodeByteArray gives null rather than throwing for bytes it does
                            // not recognise as an image, and that null is returned as is.
                            return BitmapFactory.decodeByteArray(artworkBytes, 0, artworkBytes.length);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } catch (java.lang.OutOfMemoryError ee) {
                            ee.printStackTrace();
                        }
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            // The multi-catch only rethrows, so these exceptions reach the caller exactly as
            // jaudiotagger raised them.
            throw ex;
        }
    }

    /**
     * Embeds data as the picture of the file's tag and writes the file, returning null on success
     * and throwing any failure. The file must already carry a tag, since getFirstArtwork is called
     * on it before anything else.
     */
    public String setArtwork(File params, byte[] data) throws Exception {
        AudioFile audioFile;

        try {
            audioFile = AudioFileIO.read(params);
            FlacTag tag = (FlacTag) audioFile.getTag();

            if (tag.getFirstArtwork() != null) {
                // The field is built with the default picture type, MIME type image/png, an empty
                // description and a fixed header of 200 by 200 pixels, 24-bit depth and no indexed
                // colours, whatever the bytes actually contain.
                audioFile.getTag().setField(tag.createArtworkField(data, PictureTypes.DEFAULT_ID, "image/png", "", 200, 200, 24, 0));
            } else {
                audioFile.getTag().setField(tag.createArtworkField(data, PictureTypes.DEFAULT_ID, "image/png", "", 200, 200, 24, 0));
            }

            // setTag hands the modified tag back to the AudioFile, and commit rewrites the file on
            // disk. Without commit the change stays in memory only.
            audioFile.setTag(tag);
            audioFile.commit();
            return null;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Reads ALBUM straight from the Vorbis comment block of the FLAC tag, not through the generic
     * FieldKey mapping the other getters use. Returns null if the file has no tag.
     */
    public String getAlbum(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getVorbisCommentTag().getFirst(VorbisCommentFieldKey.ALBUM);
            }
        }
        return null;
    }

    /**
     * Replaces the ALBUM field and writes the file. Returns null on success, or when the file has
     * no tag and nothing is written. Returns the exception's message when the key is rejected, the
     * value is invalid or the write fails, and throws on read failures.
     */
    public String setAlbum(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.ALBUM, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            // Reached only when the file or its tag is null. Nothing is written, and the result is
            // null just as on success.
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

    /**
     * Returns the first ARTIST value through the generic field mapping, or null when the file has
     * no tag.
     */
    public String getArtist(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.ARTIST);
            }
        }
        return null;
    }

    /**
     * Applies the same read, set and commit sequence as setAlbum to ARTIST. The whole file is
     * parsed and rewritten for this single field.
     */
    public String setArtist(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.ARTIST, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

    /**
     * Returns the first TITLE value, or null for a file without a tag.
     */
    public String getTitle(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.TITLE);
            }
        }
        return null;
    }

    /**
     * Writes TITLE with the same null-or-message result as the other text setters.
     */
    public String setTitle(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.TITLE, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

    /**
     * Returns TRACK as the stored text, without parsing it into a number. Returns null without a
     * tag.
     */
    public String getTrack(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file;
        FlacTag tag;
        file = AudioFileIO.read(params);

        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.TRACK);
            }
        }
        return null;
    }

    /**
     * Stores key as TRACK text. Any format check is left to jaudiotagger, and a rejection comes
     * back as the exception message.
     */
    public String setTrack(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.TRACK, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

    /**
     * Returns YEAR as stored text, or null when there is no tag.
     */
    public String getYear(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.YEAR);
            }
        }
        return null;
    }

    /**
     * Writes YEAR. A failed set or commit returns its message, and a failed read throws.
     */
    public String setYear(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.YEAR, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

    /**
     * Returns the first GENRE value as text, or null when there is no tag.
     */
    public String getGenre(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.GENRE);
            }
        }
        return null;
    }

    /**
     * Writes GENRE through the generic mapping and commits the file.
     */
    public String setGenre(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.GENRE, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

    /**
     * Returns the first COMMENT value, or null when there is no tag.
     */
    public String getComment(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.COMMENT);
            }
        }
        return null;
    }

    /**
     * Writes COMMENT and commits, following the same null-or-message result as the other setters.
     */
    public String setComment(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.COMMENT, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }


    //rating
    public int getRating(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        // Returns RATING parsed as an int, or 0 when the file has no tag, the field is empty or
        // the text is not a whole number. For example, "80" gives 80, while "4.5" raises
        // NumberFormatException inside and gives 0.
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        String value;
        int rating = 0;

        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                // Surrounding whitespace is trimmed first, so " 3 " parses as 3.
                value = tag.getFirst(FieldKey.RATING).trim();
                try {
                    if (value != null && value.length() > 0 && value != "") {
                        rating = Integer.parseInt(value);
                    } else {
                        rating = 0;
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return rating;
                }
            }
        }
        return rating;
    }

    /**
     * Stores key in RATING as decimal text and commits, with the same result as the text setters.
     */
    public String setRating(File params, int key) throws Exception {
        AudioFile file;
        FlacTag tag;
        String value;

        // The conversion happens before the file is read, so 5 becomes "5" and -1 becomes "-1".
        // getRating parses these back to the same ints.
        value = Integer.toString(key);

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.RATING, value);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }


    /**
     * Returns the first COMPOSER value, or null when there is no tag.
     */
    public String getComposer(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.COMPOSER);
            }
        }
        return null;
    }

    /**
     * Writes COMPOSER and commits the file.
     */
    public String setComposer(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.COMPOSER, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }


    //bpm
    public String getBpm(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        // Returns BPM as stored text. Unlike getRating, it does not parse the value, so
        // non-numeric text passes through unchanged.
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.BPM);
            }
        }
        return null;
    }

    /**
     * Stores key in BPM exactly as given and commits the file.
     */
    public String setBpm(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.BPM, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }


    /**
     * Returns the first ALBUM_ARTIST value, or null when there is no tag.
     */
    public String getAlbumArtist(File params) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException {
        AudioFile file = AudioFileIO.read(params);
        FlacTag tag;
        if (file != null) {
            tag = (FlacTag) file.getTag();
            if (tag != null) {
                return tag.getFirst(FieldKey.ALBUM_ARTIST);
            }
        }
        return null;
    }

    /**
     * Writes ALBUM_ARTIST and commits. Like every text setter here, it reads and rewrites the
     * whole file for one field.
     */
    public String setAlbumArtist(File params, String key) throws Exception {
        AudioFile file;
        FlacTag tag;

        try {
            file = AudioFileIO.read(params);
            if (file != null) {
                tag = (FlacTag) file.getTag();
                if (tag != null) {
                    try {
                        tag.setField(FieldKey.ALBUM_ARTIST, key);
                        file.setTag(tag);
                        file.commit();
                        return null;
                    } catch (KeyNotFoundException | FieldDataInvalidException | CannotWriteException ex) {
                        ex.printStackTrace();
                        return ex.getMessage();
                    }
                }
            }
            return null;
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw ex;
        }
    }

}
