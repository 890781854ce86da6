/*
 * Reads and writes a music player's library through its content provider. It queries files,
 * playlists and playlist entries using table-qualified column expressions with aliases, copies
 * each file's rating, play count and last-played value to and from a text file, and writes ratings
 * into audio file tags. Files are matched by bare file name: most lookups strip the directory from
 * a path and pass the name as the argument for a "folder_files.name =?" selection.
 * resolveRatingsFile sets the shared playlistDir and ratingsFile fields, and both exportRatings
 * and importRatings call it first so they act on that file. Most methods that take a Context
 * return null, zero or false when it is null.
 */
package com.weldelix.newplaylistmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PowerampDataManager {

	/**
	 * Folder below the external storage root, used when no ratings directory is given;
	 * exportRatings also passes it to ensureFolder before writing.
	 */
	final String appDirectory = "/playlist_manager/";
	
	/**
	 * Converts star levels to tag rating values and gives exportFile the format code that picks a
	 * tag writer.
	 */
	private final MediaStoreHelper formatResolver = new MediaStoreHelper();
	
	private final Mp3TagEditor mp3Writer = new Mp3TagEditor();
	private final Mp4TagEditor mp4Writer = new Mp4TagEditor();
	private final FlacTagEditor flacWriter = new FlacTagEditor();
	final PlaylistFileManager storageChecker = new PlaylistFileManager();
		
	/**
	 * Written only by resolveRatingsFile and then read by the export and import methods; they keep
	 * their values between calls.
	 */
	File playlistDir, ratingsFile;	
	/**
	 * Projection strings pair a qualified column with an alias. getColumnIndex must be given the
	 * matching ...Alias constant, because the cursor exposes the alias and not the qualified name.
	 */
	final String pathColumn = "folders.path as pamppath";
    final String pathAlias = "pamppath";
	final String fileIdColumn = "folder_files._id as pampid";
	final String fileIdAlias = "pampid";
	final String trackNumberColumn = "folder_files.track_number";
	final String nameColumn = "folder_files.name as pampname";
	final String nameAlias = "pampname";
	final String nameWithoutNumberColumn = "folder_files.name_without_number as pampnamewithoutnumber";
	final String nameWithoutNumberAlias = "pampnamewithoutnumber";
	final String titleTagColumn = "folder_files.title_tag as pamptitletag";
	final String titleTagAlias = "pamptitletag";
	/**
	 * Has no alias so it can appear in a WHERE clause; every lookup by file name compares against
	 * this column.
	 */
	final String fileNameColumn = "folder_files.name";
	final String durationColumn = "folder_files.duration as pampduration";
	final String durationAlias = "pampduration";
	final String yearColumn = "folder_files.year as pampyear";
	final String yearAlias = "pampyear";
	final String ratingColumn = "folder_files.rating as pamprating";
	final String ratingAlias = "pamprating";
	final String playedTimesColumn = "folder_files.played_times as times_played";
	final String playedTimesAlias = "times_played";
	final String playedAtColumn = "folder_files.played_at as played_at";
	final String playedAtAlias = "played_at";
	final String updatedAtColumn = "folder_files.updated_at";
	/**
	 * Used without an alias in selections, and with the alias in projections, where
	 * playlistIdAlias is needed to read it back.
	 */
	final String playlistIdColumn = "folder_playlists._id";
	final String playlistIdAliasColumn = "folder_playlists._id as folderplaylist_id";
	final String playlistIdAlias = "folderplaylist_id";
	final String playlistNameColumn = "folder_playlists.name";
	final String playlistNameAliasColumn = "folder_playlists.name as folderplaylistsname";
	final String playlistNameAlias = "folderplaylistsname";
	final String entrySortColumn = "folder_playlist_entries.sort";
	final String entryPlaylistNameColumn = "folder_playlist_entries.playlist_name";
	final String entryFileIdColumn = "folder_playlist_entries.folder_file_id";
	final String artistColumn = "artists.artist as pampartist";
	final String artistAlias = "pampartist";
	final String albumIdColumn = "albums._id as pampalbumid";
	final String albumIdAlias = "pampalbumid";
	final String albumColumn = "albums.album as pampalbum";
	final String albumAlias = "pampalbum";

	/**
	 * Provider URIs for all library files, for playlist entries joined with their files, and for
	 * playlists.
	 */
	final Uri filesUri = Uri.parse("content://com.maxmpz.audioplayer.data/files");
	final Uri playlistFilesUri = Uri.parse("content://com.maxmpz.audioplayer.data/playlists/files");
	final Uri playlistsUri = Uri.parse("content://com.maxmpz.audioplayer.data/playlists");

	/**
	 * A non-empty directory is used only if it exists; if it does not, ratingsFile keeps the value
	 * it had from an earlier call. An empty string falls back to external storage plus
	 * appDirectory without any existence check. directory must not be null.
	 */
	public File resolveRatingsFile(String directory){
		if (directory.length() > 0){
			playlistDir = new File(directory);
			if (playlistDir.exists()){
				ratingsFile = new File(playlistDir + "/poweramp_ratings.txt");
			}
		}else{
			playlistDir = (new File(Environment.getExternalStorageDirectory() + appDirectory));
			ratingsFile = new File(playlistDir + "/poweramp_ratings.txt");
		}							
		return ratingsFile;
	}

    /**
     * Here fileName is a raw selection clause with no arguments, not a file name; the caller owns
     * and must close the returned cursor.
     */
    public Cursor queryFilesByName(Context m, String fileName, String sortBy){
        String[] columns = new String[] {fileIdColumn, nameColumn, ratingColumn};
        ContentResolver resolver = m.getContentResolver();
        Cursor ryFiles = resolver.query(filesUri, columns, fileName, null, sortBy);
        return ryFiles;
    }

    /**
     * Selects every file with no filter, projecting the four aliases that exportRatings reads.
     */
    public Cursor queryRatedFiles(Context m){
        Cursor ryFiles = null;
        if (m != null){
            ContentResolver resolver = m.getContentResolver();

            String[] columns = new String[] {fileIdColumn, nameColumn, ratingColumn,
                    playedTimesColumn, playedAtColumn};

            ryFiles = resolver.query(filesUri, columns, null, null, null);
        }
        return ryFiles;
    }

    /**
     * fileName is the WHERE clause and nameofCurrentSong supplies its arguments. Callers in this
     * class pass "folder_files.name =?" with a bare file name, so every file sharing that name
     * matches.
     */
    public Cursor queryFilesWithSelection(Context m, String fileName, String[] nameofCurrentSong){
        Cursor ryFiles = null;
        if (m != null){
            ContentResolver resolver = m.getContentResolver();

            String[] columns = new String[] {fileIdColumn, nameColumn, fileNameColumn, ratingColumn, playedTimesColumn, playedAtColumn};

            ryFiles = resolver.query(filesUri, columns, fileName, nameofCurrentSong, null);
        }
        return ryFiles;
    }
	
	/**
	 * Returns the number of matching rows, or 0 when the cursor is null or empty; it closes the
	 * cursor itself.
	 */
	public int countFiles(Context m, String fileName, String[] nameofCurrentSong){
		int songnumb = 0;

		if (m != null){
			ContentResolver resolver = m.getContentResolver();

			String[] columns = new String[] {fileIdColumn};

			Cursor ryFiles = resolver.query(filesUri, columns, fileName, nameofCurrentSong, null);

			if (ryFiles!=null && ryFiles.moveToFirst()) {

				songnumb = ryFiles.getCount();
			}
			if (ryFiles != null) {
				ryFiles.close();
			}	
		}
    	return songnumb;
    }
    	
    /**
     * Playlists are sorted by name, ascending; the caller closes the cursor.
     */
    public Cursor queryPlaylists(Context m) {
        Cursor cursor = null;
        if (m != null){
	        ContentResolver resolver = m.getContentResolver();

	 		String[] columns = new  String[] {BaseColumns._ID, playlistNameAliasColumn};

	 		cursor = resolver.query(playlistsUri, columns, null, null, "name ASC");
        }
        return cursor;
    }
    
    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so powerampInstalled
     * stays false in that case.
     */
    public boolean isPowerampInstalled(Context m){
    	
    	boolean powerampInstalled = false;
    	if (m != null){
    		String packageName = m.getResources().getString(R.string.poweramp_name);
	    	try {
	    		m.getPackageManager().getPackageInfo(packageName, 0);
	    	    powerampInstalled = true;
	    	} catch (PackageManager.NameNotFoundException e) {
	    	    e.printStackTrace();
	    	}
    	}
    	return powerampInstalled;
    }
    
    /**
     * Returns null on success, or a message. A null or empty cursor writes nothing and also
     * returns null. Each row becomes one line; for example, name a.mp3, rating 4, 2 plays and
     * played_at 100 gives "a.mp3"##"4"##"2"##"100".
     */
    public String exportRatings(Cursor fileRatings, String ratingsDirectory) throws IOException{
		String problem = null;
        resolveRatingsFile(ratingsDirectory);
		
		if(fileRatings!=null) {
		    if (fileRatings.moveToFirst())
		    {	    	    
			    // These aliases exist only when the cursor came from queryRatedFiles or
			    // queryFilesWithSelection. With any other projection an index is -1 and getString
			    // fails.
			    int fileNameColIndex = fileRatings.getColumnIndex(nameAlias);
			    int ratingColIndex = fileRatings.getColumnIndex(ratingAlias);
			    int playedTimesColIndex = fileRatings.getColumnIndex(playedTimesAlias);
			    int playedAtColIndex = fileRatings.getColumnIndex(playedAtAlias);
			    
			    //make new directory (if doesn't exist already)
			    boolean directoryExists = storageChecker.ensureFolder(appDirectory);
			    if (directoryExists){			    
					try {
						// createNewFile returns false when the file already exists. That is not
						// treated as an error, because the stream below replaces the file's
						// content anyway.
						ratingsFile.createNewFile();		        
					} catch(Exception e) {
						// Nulling the field tells the next block that creation failed, and it
						// leaves ratingsFile null for any later reader until it is resolved again.
						ratingsFile = null;
						problem = e.getMessage();
					}
					if (ratingsFile != null){
						// Opening the stream truncates an existing file, so each export replaces
						// the previous one rather than appending to it.
						FileOutputStream fOut = new FileOutputStream(ratingsFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
						try {
						//write name, rating, times played and last played, each quoted and separated by ##
						fileRatings.moveToFirst();
						// This cursor is closed only on this path, once writing ends.
						while (!fileRatings.isAfterLast()) {
							String fNamePre = fileRatings.getString(fileNameColIndex);
							String currentRating = fileRatings.getString(ratingColIndex);
							String playedTimes = fileRatings.getString(playedTimesColIndex);
							String playedAt = fileRatings.getString(playedAtColIndex);
							// A null column value comes back as null from getString and is written
							// as the text null inside the quotes.
							String writeMe = "\"" + fNamePre + "\"##\"" + currentRating + "\"##\"" + playedTimes
									+ "\"##\"" + playedAt + "\"\n";
							myOutWriter.append(writeMe);	
							fileRatings.moveToNext();
						}
						
						} finally {
						// The three resources are closed in sequence. If one close throws, the
						// remaining ones are skipped and the exception message becomes the
						// returned problem.
						try {
							fileRatings.close();
							myOutWriter.close();
							fOut.close();
						}
				    	catch (Exception e){
				    		problem = e.getMessage();
				    	}	
						}
					}else{
						problem = "problem exporting details";
					}
			    }else{
			    	problem = "problem exporting details";
			    }
		    }   
		}
		return problem;
    }

	/**
	 * Reads the file written by exportRatings and updates the library for each line. Each line
	 * must hold at least four ##-separated fields. For "a.mp3"##"4"##"2"##"100", split gives four
	 * quoted parts, and stripping the quotes leaves a.mp3, 4, 2 and 100. Returns null on success,
	 * or a message built from string resources.
	 */
	public String importRatings(Context m, String ratingsDirectory) throws IOException{

		String problem = null;
		if (m != null){
			resolveRatingsFile(ratingsDirectory);
			// content://authority/files
			Uri uri = com.c.a.player.PlayerContract.contentUri.buildUpon().appendEncodedPath("files").build();

       	 	// A missing directory or file skips all reading and reports the not-found message.
       	 	if (ratingsFile != null && ratingsFile.exists()){

				ContentResolver resolver = m.getContentResolver();
				// One ContentValues is reused for every line; each pass puts the same three keys,
				// so no value from an earlier line survives.
				ContentValues values = new ContentValues();
				BufferedReader br = new BufferedReader(new FileReader(String.valueOf(ratingsFile)));
				String line;
				problem = null;
				try {
			        while ((line = br.readLine()) != null) {
				    	String delimiter = "##";
				        String[] fileSplit = null;
				        fileSplit = line.split(delimiter);

				        String fileName = fileSplit[0];
				        fileName = fileName.replace("\"","");
				        String ratingNumber = fileSplit[1];
				        ratingNumber = ratingNumber.replace("\"","");
				        String playedTimesNumber = fileSplit[2];
				        playedTimesNumber = playedTimesNumber.replace("\"","");
				        String lastPlayedNumber = fileSplit[3];
				        lastPlayedNumber = lastPlayedNumber.replace("\"","");

				    	String[] nameofCurrentSong = {fileName};
				    	// Runs one provider query per line of the file, matching on the bare file
				    	// name.
				    	Cursor justTrack = queryFilesWithSelection(m, fileNameColumn+" =?", nameofCurrentSong);

						if (justTrack!=null && justTrack.moveToFirst()) {

							justTrack.moveToFirst();
							// Each update already targets every row with that name. With two
							// matching rows, both rows are therefore written twice with the same
							// values.
							while (!justTrack.isAfterLast()){
								// The values are stored as the strings read from the file, quotes
								// removed.
								values.put("rating", ratingNumber);
								values.put("played_times", playedTimesNumber);
								values.put("played_at", lastPlayedNumber);

								resolver.update(uri, values, fileNameColumn+" =?", nameofCurrentSong);
								justTrack.moveToNext();
							}
						}
						if (justTrack != null) {
							justTrack.close();
						}
			        }
			    }
		        catch (IOException x) {
			        // Only read errors from the file are turned into a message; the reader is
			        // closed in the finally block either way.
			        problem = m.getString(R.string.importfile_error)+"\n"+x.toString();
			    }
			    finally {
			        br.close();
			    }
		    }else{		
		    	problem = m.getString(R.string.importfile_not_found);
	        }	        	
		}       
		return problem;
	}

	/**
	 * Keeps only the text after the last slash: "/music/a/b.mp3" gives "b.mp3", and a path with no
	 * slash is used whole. The rating is stored as given, with no star conversion. Returns null,
	 * or the text of any exception.
	 */
	public String setFileRating(Context m, String filePath, int rating){
		String result = null;
		if (m != null){
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
			Uri uri = com.c.a.player.PlayerContract.contentUri.buildUpon().appendEncodedPath("files").build();
			//look for file name
			ContentResolver resolver = m.getContentResolver();
			ContentValues values = new ContentValues();
			String[] nameofCurrentSong = {fileName};
			try{
				Cursor justTrack = queryFilesWithSelection(m, fileNameColumn+" =?", nameofCurrentSong);
				if (justTrack.moveToFirst() && justTrack != null){

					justTrack.moveToFirst();
					while (!justTrack.isAfterLast()){
						//then write the rating value
						values.put("rating", Integer.valueOf(rating));

						resolver.update(uri, values, fileNameColumn+" =?", nameofCurrentSong);
						justTrack.moveToNext();
					}

				}
				if (justTrack != null) {
					justTrack.close();
				}
			}catch (Exception e){
				e.printStackTrace();
				result = e.toString();
			}
		}
		return result;
	}
	
	/**
	 * playlistName is compared against folder_playlists._id, so the value passed must be an id.
	 * Any exception is printed and the method returns 0.
	 */
	public int countPlaylist(Context m, String playlistName){
		int songnumb = 0;
		if (m != null){
			String[] columns = {playlistIdColumn};

			String[] nameofPlaylist = {playlistName};


			try{

				Cursor found = m.getContentResolver().query(playlistFilesUri, columns, playlistIdColumn+" =?", nameofPlaylist, null);

				if (found!=null && found.moveToFirst()) {

					found.moveToFirst();
					songnumb = found.getCount();

				}
				if (found != null) {
					found.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}	
		return songnumb;
    	
    }
    
    /**
     * Matches by playlist name on the entries URI and returns the id from the first row. It
     * returns 0 when no row matches or an exception occurs.
     */
    public long getPlaylistId(Context m, String playlistName){
        //this method needs to find the playlist id number for a name
    	long plId = 0;
    	if (m != null){
			com.c.a.player.PlayerContract.contentUri.buildUpon().appendEncodedPath("playlists").appendEncodedPath(playlistName).build();
			String[] columns = {playlistIdAliasColumn, playlistNameColumn};

			String[] nameofPlaylist = {playlistName};

			try {

				Cursor found = m.getContentResolver().query(playlistFilesUri, columns, playlistNameColumn + " =?", nameofPlaylist, null);

				found.getCount();

				if (found != null && found.moveToFirst()) {

					found.moveToFirst();
					int playlistColIndex = found.getColumnIndex(playlistIdAlias);
					plId = found.getLong(playlistColIndex);
				}
				if (found != null) {
					found.close();
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
    	return plId;
    }
    
    /**
     * Reverse of getPlaylistId: matches by id and returns the first row's name, or null when there
     * is no match.
     */
    public String getPlaylistName(Context m, String playlistId){
        //this method needs to find the playlist name for an id
    	String playlistName = null;
    	if (m != null){
    		//query the list
			String[] columns = {playlistIdColumn, playlistNameAliasColumn};

			String[] nameofPlaylist = {playlistId};

			try {
				Cursor found = m.getContentResolver().query(playlistFilesUri, columns, playlistIdColumn + " =?", nameofPlaylist, null);

				if (found != null && found.moveToFirst()) {

					found.moveToFirst();
					int playlistColIndex = found.getColumnIndex(playlistNameAlias);
					playlistName = found.getString(playlistColIndex);
				}
				if (found != null) {
					found.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return playlistName;
    }
    
    /**
     * The caller must close the cursor; rows come back in the playlist's stored entry order.
     */
    public Cursor queryPlaylistEntries(Context m, String playlistId){
    	//retrieves the entries of one playlist in their sort order
        Cursor cursor = null;
        if (m != null){
	        ContentResolver resolver = m.getContentResolver();
	
	 		String[] columns = new  String[] {playlistIdColumn, playlistNameAliasColumn, fileIdColumn,
					nameWithoutNumberColumn, artistColumn, durationColumn, albumColumn, nameColumn,
					pathColumn, playedTimesColumn, yearColumn, ratingColumn, titleTagColumn, nameColumn};

			String[] currentPlaylistId = {playlistId};

	 		cursor = resolver.query(playlistFilesUri, columns, playlistIdColumn+" =?", currentPlaylistId, entrySortColumn);
        }
		return cursor;
    }

	/**
	 * Writes the library's rating into the tag of the file at securePath, and for format code 1
	 * also the play count. Nothing is written unless the library has a row with that file name.
	 * Returns null, a tag writer's message, or exception text.
	 */
	public String exportFile(Context m, String securePath, int rating, int plays, String filename){
		String badBits = null;
		if (m != null){
			String path = securePath;
			String fileName = securePath.substring(path.lastIndexOf("/") + 1, path.length());

			//look for file name
			String[] nameofCurrentSong = {fileName};

			Cursor justTrack = queryFilesWithSelection(m, fileNameColumn+" =?", nameofCurrentSong);

			if (justTrack != null && justTrack.moveToFirst()){

				justTrack.moveToFirst();
				justTrack.moveToFirst();
				// rating arrives as a star level and is converted once to the tag scale, however
				// many rows share the name.
				rating = formatResolver.fromStarLevel(rating);

				while (!justTrack.isAfterLast()){
					if (path != null){

                        File outFile = new File(path);

    					// The format code is taken from the separate filename argument, not from
    					// path. Codes 1, 2 and 3 pick the MP3, MP4 and FLAC writers; any other
    					// code writes nothing and leaves badBits unchanged.
    					int formatCode = formatResolver.getAudioFormatCode(m, filename);
    					try{
    				        // The plays argument is replaced by the library's play count for the
    				        // same file name.
    				        plays = getPlayedTimes(m, path);
							switch(formatCode) {
                                case 1:
                                    badBits = mp3Writer.setPopularityFrame(outFile, m.getString(R.string.dummy_email), rating, plays);

                                    break;

                                case 2:
                                    badBits = mp4Writer.setRating(outFile, rating);

                                    break;

                                case 3:
                                    badBits = flacWriter.setRating(outFile, rating);

                                    break;

                                default:
                                    break;

                            }


    					}catch(Exception e){
                            badBits = e.toString();
    						e.printStackTrace();
    					}
                    }
			 		justTrack.moveToNext();
				}
				justTrack.close();
			}
		}
		return badBits;
    }


    /**
     * Reads the rating from the first row with this file name; returns 0 when there is no such
     * row.
     */
    public int getRating(Context m, String securePath){
        int rating = 0;
        if (m != null){
        	String path = securePath;
			String fileName = securePath.substring(path.lastIndexOf("/") + 1, path.length());

			String[] nameofCurrentSong = {fileName};

			Cursor justTrack = queryFilesWithSelection(m, fileNameColumn+" =?", nameofCurrentSong);
			if (justTrack != null && justTrack.getCount() > 0){
				justTrack.moveToFirst();
				//get the rating
				int ratingIndex = justTrack.getColumnIndex(ratingAlias);
				rating = justTrack.getInt(ratingIndex);
			}
			if (justTrack != null) {
				justTrack.close();
			}
        }
		return rating;
    }

	/**
	 * Same lookup as getRating, but reads the played-times alias; returns 0 when the name is not
	 * in the library.
	 */
	public int getPlayedTimes(Context m, String securePath){
		int plays = 0;
		if (m != null){
			String path = securePath;
			String fileName = securePath.substring(path.lastIndexOf("/") + 1, path.length());

			String[] nameofCurrentSong = {fileName};

			Cursor justTrack = queryFilesWithSelection(m, fileNameColumn+" =?", nameofCurrentSong);

			if (justTrack != null && justTrack.getCount() > 0){

				justTrack.moveToFirst();
				//get the play count
				int ratingIndex = justTrack.getColumnIndex(playedTimesAlias);
				plays = justTrack.getInt(ratingIndex);
			}
			if (justTrack != null) {
				justTrack.close();

			}
		}
		return plays;
	}

	/**
	 * playlistId is compared against folder_playlists.name, so this deletes every playlist whose
	 * name equals the argument.
	 */
	public void deletePlaylist(Context m, String playlistId){
		if (m != null){
			String[] nameofPlaylist = {playlistId};
			m.getContentResolver().delete(playlistsUri, playlistNameColumn + " =?", nameofPlaylist);
		}
	}

}
