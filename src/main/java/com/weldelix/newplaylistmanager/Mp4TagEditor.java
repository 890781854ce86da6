/*
 * Reads and writes metadata fields and cover art in MP4 audio files through the jaudiotagger
 * library, one file per call. Every method opens the file with AudioFileIO.read and casts its tag
 * to Mp4Tag. A setter then changes one field, hands the tag back with setTag and calls commit,
 * which is the step that rewrites the file on disk. Getters return the field text, or null when
 * the file has no tag, and let read and tag errors propagate. Setters return null on success, or
 * the exception message for field and write failures, while read errors still propagate; the only
 * field any call changes is artworkBytes.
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
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;

public class Mp4TagEditor
{
	private MediaStoreHelper tagHelper =	new MediaStoreHelper();
    /**
     * Holds the raw image bytes from the most recent getArtwork call that found artwork;
     * setArtwork works from its own parameter of the same name, not from this field.
     */
    private byte[] artworkBytes;
	private String logTag = "jaudiotagger_mp4 ";
	
	/**
	 * Returns the first embedded picture decoded into a Bitmap, or null when the file has no tag,
	 * no artwork or no image bytes, or when the bytes cannot be decoded.
	 */
	public Bitmap getArtwork(File file) throws Exception
	{ 
	    try 
	    {
	        AudioFile f = AudioFileIO.read(file);
	        // A file whose tag is not an Mp4Tag makes this cast throw ClassCastException, here and
	        // in every method below, and none of the handlers in this class catch it.
	        Mp4Tag tag = (Mp4Tag) f.getTag();
	        
	        if(tag != null) {
	        	Artwork artwork = tag.getFirstArtwork();
				if (artwork != null)
				{
					// The bytes are kept in the field as well as decoded, so the last picture read
					// stays reachable on this instance after the call returns.
					artworkBytes = artwork.getBinaryData();
					
					if (artworkBytes != null) 
					{
						try
						{
							// decodeByteArray returns null for bytes it cannot decode, so embedded
							// artwork does not guarantee a non-null Bitmap.
							return BitmapFactory.decodeByteArray(artworkBytes, 0, artworkBytes.length);
						}
						catch (OutOfMemoryError oe)
						{
							// A very large embedded image can exhaust memory while it is being
							// decoded; catching the error means the caller simply gets no picture
							// and the error does not propagate.
							oe.printStackTrace();
							return null;
						}
						catch (Exception e)
						{
							e.printStackTrace();
							return null;
						}
					}
					else
					{
						return null;
					}
				}
				else
				{
					return null;
				}
	        }
	        else
	        {
	        	return null;
	        } 
	    } 
	    catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
	    {
	    	// Read and tag errors are rethrown unchanged, so the caller must be ready to handle
	    	// them.
	    	throw e;
	    }
	} 
	
	/**
	 * Replaces the cover art with the given image bytes and writes the file. Returns null on
	 * success or when the file has no tag, and otherwise the message of the IOException, read or
	 * tag exception. A CannotWriteException from commit is not in the catch list and propagates to
	 * the caller.
	 */
	public String setArtwork(File file, byte[] artworkBytes) throws Exception
	{ 
		Artwork aw = null;
		String exception = null;
		
	    try 
	    {
	        AudioFile f = AudioFileIO.read(file);
	        Mp4Tag tag = (Mp4Tag) f.getTag();
	        
	        if(tag != null) 
	        {
	        	
				try 
				{
					// The Artwork object is built from the audio file itself; its image data is
					// replaced with the caller's bytes before anything is written.
					aw = ArtworkFactory.createArtworkFromFile(file);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// On this failure aw stays null, so the write below is skipped and this
					// message becomes the return value.
					exception = e.getMessage();
				}
				
				if (aw != null)
				{
					aw.setBinaryData(artworkBytes);
					// Existing artwork fields are removed before the new one is set, so the file
					// ends up with the supplied image in place of the old cover.
					tag.deleteArtworkField();
					tag.setField(aw);
					f.setTag(tag);
					// commit writes the changed tag back to the file; until it runs, the edits
					// exist only in memory.
					f.commit();
				}
				else if (aw != null)
				{
						aw.setBinaryData(artworkBytes);
						tag.addField(aw);
						tag.setField(aw);
						f.setTag(tag);
						f.commit();
				}  
	        } 
	    }
	    catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
	    {
	    	// Unlike the other setters, read and tag failures are reported here through the
	    	// returned message instead of being thrown.
	    	exception = e.getMessage();
	    }
	    
	    return exception;
	} 
	
    /**
     * Returns the first album value, or null when the file has no tag; read and tag errors
     * propagate to the caller.
     */
    public String getAlbum(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				// The album is looked up by the MP4-specific Mp4FieldKey, while setAlbum writes it
				// through the generic FieldKey.ALBUM.
				return tag.getFirst(Mp4FieldKey.ALBUM);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set album name
     */
    public String setAlbum(File file, String set) throws Exception
    {
    	// Writes set as the album. Null is returned both on success and when the file has no tag,
    	// so null alone does not show that a write happened; field and write failures come back as
    	// the exception message.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						// setField only changes the in-memory tag, so both setTag and commit are
						// needed before the file changes. The null return comes after commit, so a
						// failed write never reports success.
						tag.setField(FieldKey.ALBUM, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			// Read and tag errors are not turned into messages but rethrown, so they reach the
			// caller as exceptions.
			throw e;
		}
    }
    
    /*
    * Get artist from tag of audio file
    */
    public String getArtist(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// Reads the first artist value through the generic FieldKey.ARTIST; null when the file has
		// no tag.
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				return tag.getFirst(FieldKey.ARTIST);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set artist name
     */
    public String setArtist(File file, String set) throws Exception
    {
    	// Uses the same read, set, setTag, commit sequence as setAlbum, with the same
    	// null-or-message result.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.ARTIST, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
	   
    }
    
    /*
     * Get file title from tag
     */
    public String getTitle(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// Reads the first title value; null when the file has no tag.
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				return tag.getFirst(FieldKey.TITLE);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set file title
     */
    public String setTitle(File file, String set) throws Exception
    {
    	// Writes the title with the same sequence and result rules as setAlbum.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.TITLE, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get track from tag
     */
    public String getTrack(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// The track number comes back as text, such as "3", and is not parsed here.
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				return tag.getFirst(FieldKey.TRACK);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set track
     */
    public String setTrack(File file, String set) throws Exception
    {
    	// The track is passed to setField as the caller's string; whether it is rejected is left
    	// to the tag, and a FieldDataInvalidException becomes the returned message.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.TRACK, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get year
     */
    public String getYear(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// The year comes back as the stored text, unparsed; null when the file has no tag.
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				return tag.getFirst(FieldKey.YEAR);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set year
     */
    public String setYear(File file, String set) throws Exception
    {
    	// Writes the year string with the same sequence and result rules as setAlbum.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.YEAR, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get genre
     */
    public String getGenre(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// Reads the first genre value; null when the file has no tag.
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				return tag.getFirst(FieldKey.GENRE);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set genre
     */
    public String setGenre(File file, String set) throws Exception
    {
    	// Writes the genre with the same sequence and result rules as setAlbum.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.GENRE, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get comment
     */
    public String getComment(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// Reads the first comment value; null when the file has no tag.
		AudioFile f = AudioFileIO.read(file);
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
				return tag.getFirst(FieldKey.COMMENT);
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
    }
    
    /*
     * Set comment
     */
    public String setComment(File file, String set) throws Exception
    {
    	// Writes the comment with the same sequence and result rules as setAlbum.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.COMMENT, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get rating
     */
    public Integer getRating(File file) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException 
    {
		// Parses the trimmed rating text as an int and returns 0 when the file has no tag, the
		// text is empty or it is not a whole number. For example " 4 " trims to "4" and gives 4,
		// while "abc" throws NumberFormatException, which is caught and leaves the 0 set here.
		AudioFile f = AudioFileIO.read(file);
		
		int rating = 0;
		
		if (f != null)
		{
			Mp4Tag tag = (Mp4Tag) f.getTag();
			if (tag != null)
			{
			    String receive = tag.getFirst(FieldKey.RATING).trim();
			    if (receive != null)
			    {
			    	try
			    	{
			    	    if (receive.length() > 0 && receive != "")
			    	    {
			    	    	rating = Integer.parseInt(receive);
			    	    }
			    	    else
			    	    {
			    	    	rating = 0;
			    	    }
			    	}
			    	catch (NumberFormatException e)
			    	{
			    		e.printStackTrace();
			    	}
			    } 
			    else
			    {
			    	rating = 0;
			    }  
			} 
		}
		
		return rating;
    }
    
    /*
     * Set rating
     */
    public String setRating(File file, int set) throws Exception
    {
    	String passString;
    	try
    	{
    		// The int is written as its decimal text, so 5 becomes "5", which getRating trims and
    		// parses back to 5.
    		passString = Integer.toString(set);
    	}
    	catch (NumberFormatException en)
    	{
    		en.printStackTrace();
    		passString = "0";
    	}
    	
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						// From here on this method follows the same setTag and commit sequence and
						// null-or-message result as setAlbum.
						tag.setField(FieldKey.RATING, passString);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get composer
     */
    public String getComposer(File file) throws Exception 
    {
    	// This getter declares throws Exception, but its catch only rethrows, so callers see the
    	// same read and tag exceptions as with the earlier getters.
    	try
    	{
    		AudioFile f = AudioFileIO.read(file);
        	
    		if (f != null)
    		{
    			Mp4Tag tag = (Mp4Tag) f.getTag();
    			
    			if (tag != null)
    			{
    				return tag.getFirst(FieldKey.COMPOSER);
    			}
    			else
    			{
    				return null;
    			}
    		}
    		else
    		{
    			return null;
    		}
    	}
    	catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e)
    	{
    		throw e;
    	}
    }
    
    /*
     * Set composer
     */
    public String setComposer(File file, String set) throws Exception
    {
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.COMPOSER, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get bpm
     */
    public String getBpm(File file) throws Exception
    {
    	try
    	{
    		AudioFile f = AudioFileIO.read(file);
        	
    		if (f != null)
    		{
    			Mp4Tag tag = (Mp4Tag) f.getTag();
    			
    			if (tag != null)
    			{
    				// BPM is returned as the stored text, unparsed; null when the file has no tag.
    				return tag.getFirst(FieldKey.BPM);
    			}
    			else
    			{
    				return null;
    			}
    		}
    		else
    		{
    			return null;
    		}
    	}
    	catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e)
    	{
    		throw e;
    	}
    }
    
    /*
     * Set bpm
     */
    public String setBpm(File file, String set) throws Exception
    {
    	// The caller's BPM string is written as given, with the same sequence and result rules as
    	// setAlbum.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.BPM, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
    
    /*
     * Get album artist
     */
    public String getAlbumArtist(File file) throws Exception
    {
    	try
    	{
    		AudioFile f = AudioFileIO.read(file);
        	
    		if (f != null)
    		{
    			Mp4Tag tag = (Mp4Tag) f.getTag();
    			
    			if (tag != null)
    			{
    				// Reads the first album artist value; null when the file has no tag.
    				return tag.getFirst(FieldKey.ALBUM_ARTIST);
    			}
    			else
    			{
    				return null;
    			}
    		}
    		else
    		{
    			return null;
    		}
    	}
    	catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e)
    	{
    		throw e;
    	}
    }
    
    /*
     * Set album artist
     */
    public String setAlbumArtist(File file, String set) throws Exception
    {
    	// Writes the album artist with the same sequence and result rules as setAlbum.
    	try 
		{
			AudioFile f = AudioFileIO.read(file);
			
			if (f != null)
			{
				Mp4Tag tag = (Mp4Tag) f.getTag();
				
				if (tag != null)
				{
					try
					{
						tag.setField(FieldKey.ALBUM_ARTIST, set);
						f.setTag(tag);
						f.commit();
						return null;
					}
					catch (KeyNotFoundException k)
					{
						k.printStackTrace();
						return k.getMessage();
					}
					catch (FieldDataInvalidException d)
					{	
						d.printStackTrace();
						return d.getMessage();
					}
					catch (CannotWriteException w)
					{
						w.printStackTrace();
						return w.getMessage();
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			} 
		}
		catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) 
		{
			throw e;
		}
    }
}
