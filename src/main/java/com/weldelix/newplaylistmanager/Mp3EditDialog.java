/*
 * Edits the tags of one or more audio tracks, picked by MediaStore audio id and shown one at a
 * time in a dialog. The ids arrive in the "audioIds" argument. onViewCreated wires the views and
 * the left and right buttons. onResume, or a move to another track, calls refreshCurrentSong,
 * which resolves the track's file, picks a loader by format code, fills the fields and records
 * every shown value in originalTags. OK either writes back only the fields whose text differs from
 * originalTags for the current track, or puts the ticked fields into changedTags for a background
 * task that applies them to all selected tracks or to the current track's whole album. A separate
 * background lookup can fill the BPM field from a web page.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;

public class Mp3EditDialog extends android.support.v4.app.DialogFragment {
	
	/**
	 * Set in onCreate and used only there, to record that this dialog was shown.
	 */
	private FirebaseAnalytics analytics;
	/**
	 * Used in onCreate as the screen name, the event name, and both key and value of the event's
	 * bundle.
	 */
	static private String screenName = "editMp3TagsDialog";
		
    CheckBox albumArtCheckBox;
    CheckBox albumCheckBox;
    CheckBox artistCheckBox;
    CheckBox yearCheckBox;
    CheckBox genreCheckBox;
    CheckBox commentCheckBox;
    CheckBox pamratingCheckBox;
    CheckBox composerCheckBox;
    CheckBox albumArtistCheckBox;
    /**
     * The two batch-mode boxes. When either is ticked, OK applies the ticked fields to many tracks
     * instead of saving the current one. Their click listeners keep at most one of them ticked.
     */
    CheckBox updateAlbumCheckBox;
    CheckBox updateSelectionCheckBox;
    /**
     * Ticking it starts the BPM lookup for the current track; unticking does nothing.
     */
    CheckBox getBpmCheckBox; 
    
    EditText artistText;
    EditText trackTitleText;
    EditText albumText;
    EditText yearText;
    EditText trackNoText;
	EditText genreText;
	EditText commentText;
	EditText ratingText;
	EditText pamratingText;
	EditText composerText;
	EditText bpmText;
	EditText albumArtistText;
	EditText sourceFileText;    
	TextView counterText;
	TextView pamratingLabel;
	ImageView albumCover;
	ImageButton goLeftButton;
	ImageButton goRightButton;
	View rootView;
	
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Resolves MediaStore rows, audio format codes and album ids, and converts between star levels
	 * and stored popularity values.
	 */
	private final MediaStoreHelper mp3TagHelper = new MediaStoreHelper();
	private final TrackQueries trackQueries = new TrackQueries();
	 
	/**
	 * Kept as fields so that Cancel can check whether either batch task is still running.
	 */
	private UpdateAllTagsTask allTagsTask;
	private UpdateAlbumTagsTask albumTask;

	/**
	 * Ids of the tracks being edited, replaced by the "audioIds" argument in onViewCreated. The
	 * track shown is at position currentIndex - 1.
	 */
	ArrayList<String> audioIds = new ArrayList<String>();
	
   /**
    * Checks whether Poweramp is installed, and reads and writes the separate rating that the
    * pamprating field shows.
    */
   private PowerampDataManager pamratingHelper = new PowerampDataManager();
   private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
    /**
     * One tag editor per format code: id3v2Handler for 1, mp4Handler for 2 and flacHandler for 3.
     * Both the loaders and the writers pick among them with that code.
     */
    private final Mp3TagEditor id3v2Handler = new Mp3TagEditor();
    private final AudioTagHolder id3v1Handler = new AudioTagHolder();
    private final Mp4TagEditor mp4Handler = new Mp4TagEditor(); 
    private final FlacTagEditor flacHandler = new FlacTagEditor();
    
    /**
     * Positions are 1-based. With five ids, currentIndex runs from firstIndex 1 to songCount 5,
     * and currentIndex 3 shows audioIds.get(2).
     */
    int songCount;
    int currentIndex;
    int firstIndex;
    
    /**
     * Holds the values last loaded for the shown track, under the keys album, artist, track (the
     * title), year, trackno, genre, comment, rating, pamprating, composer, bpm and albumartist.
     * saveChangedTags writes a field only when its key is present here and the field's text
     * differs from the stored value.
     */
    HashMap<String,String> originalTags = new HashMap<String,String>();
    /**
     * Filled by the OK handler from the ticked fields and emptied by each batch task's
     * onPostExecute. The "albumart" key holds only the marker "clicked", which means the current
     * track's art is copied to the other tracks.
     */
    HashMap<String,String> changedTags = new HashMap<String,String>();
    
    /**
     * File of the shown track. refreshCurrentSong sets it, and so does each batch task. The OK
     * handler stays inert while it is null.
     */
    File currentFile = null;
    /**
     * Shared by the BPM lookup and both batch tasks, and cancelled by onDismiss and onDestroyView.
     * Only the most recently created dialog is reachable through it.
     */
    private ProgressDialog progressDialog;

 	@Override
	public void onCreate(Bundle savedInstanceState) {
 		// allows network access on the UI thread
   	 	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
   	 	StrictMode.setThreadPolicy(policy);
		// The instance is taken from the fragment's context, so this needs the fragment to be
		// attached already, which holds by the time onCreate runs.
		analytics = FirebaseAnalytics.getInstance(getContext());
		analytics.setCurrentScreen(getActivity(), screenName, null);
		// The bundle carries the screen name under its own key, so the logged event names this
		// dialog twice.
		Bundle bundle = new Bundle();
		bundle.putString(screenName, screenName);
		analytics.logEvent(screenName, bundle);
		super.onCreate(savedInstanceState);
	}        
       
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {

	// The root is kept in rootView because showSnackbar anchors its messages to it.
	rootView = inflater.inflate(
		R.layout.showmp3tags, container);
	getDialog().setTitle(getString(R.string.edit_mp3));
	
	okButton = (Button) rootView.findViewById(R.id.okbutton);
	cancelButton= (Button)rootView.findViewById(R.id.cancelbutton);
  	     
 	// Runs on the main thread. Single-track saves write directly here; batch saves are handed to
 	// an AsyncTask.
 	okButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// refreshCurrentSong leaves currentFile null when the shown id has no MediaStore row;
			// in that case OK does nothing.
			if (currentFile == null) return;
			// With neither batch box ticked, only the shown track is saved, field by field,
			// against originalTags. The per-field checkboxes, including the album art one, play no
			// part in this path.
			if (updateAlbumCheckBox.isChecked() == false && updateSelectionCheckBox.isChecked() == false)
			{ 
				// The file is resolved again from the current id instead of reusing currentFile.
				// The format code decides which editor saveChangedTags calls.
				int audioFormatCode = mp3TagHelper.getAudioFormatCode(getActivity(), currentAudioId());
 				saveChangedTags(fileForAudioId(currentAudioId()),audioFormatCode);
 				showSnackbar(getString(R.string.mp3TagupdateFinished));
				return;
			}
			 
			// Only the ticked fields are collected, each with its text as it stands, so an empty
			// text field clears that tag on every target track. Title, track number, rating and
			// BPM have no box and are never written in batch mode.
			Boolean albumArtChanged = false;
			if (albumArtCheckBox.isChecked()) {
				albumArtChanged = true;
				changedTags.put("albumart", "clicked");
			}
			if (albumCheckBox.isChecked()) {
				changedTags.put("album", albumText.getText().toString());
			}
			if (artistCheckBox.isChecked()) {
				changedTags.put("artist", artistText.getText().toString());
			}
			if (yearCheckBox.isChecked()) {
				changedTags.put("year", yearText.getText().toString());
			}
			if (genreCheckBox.isChecked()) {
				changedTags.put("genre", genreText.getText().toString());
			}
			if (commentCheckBox.isChecked()) {
				changedTags.put("comment", commentText.getText().toString());
			}
			if (composerCheckBox.isChecked()) {
				changedTags.put("composer", composerText.getText().toString());
			}
			if (albumArtistCheckBox.isChecked()) {
				changedTags.put("albumartist", albumArtistText.getText().toString());
			}					      	
		  	
  			// The two batch boxes are exclusive, so exactly one of the two tasks is started. The
  			// Boolean argument tells the task whether to read the shown track's art and copy it.
  			if (updateAlbumCheckBox.isChecked()) {
  				albumTask = new UpdateAlbumTagsTask();
 				albumTask.execute(albumArtChanged);			
 			}
 			else {
 				allTagsTask = new UpdateAllTagsTask();
  				allTagsTask.execute(albumArtChanged);			
 			}
 		}
	   	
 	}); // okButton.setOnClickListener
         
	cancelButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// While either batch task is still running, Cancel only shows a snackbar. The dialog
			// stays open until the task finishes.
			if (albumTask != null)
		  	if (albumTask.getStatus() == AsyncTask.Status.RUNNING) {
		   			showSnackbar(getString(R.string.mp3TagupdatenotFinished));
		   			return;
		   		}
		   	if (allTagsTask != null)
		  	if (allTagsTask.getStatus() == AsyncTask.Status.RUNNING) {
		   			showSnackbar(getString(R.string.mp3TagupdatenotFinished));
		   			return;
		   		}
		 	getDialog().dismiss();
		}
	}); // cancelButton.setOnClickListener
        
	// Makes onCreateOptionsMenu and onOptionsItemSelected take part in the host's menu.
	setHasOptionsMenu(true);
 	
	return rootView;
    	}
    
    /**
     * Binds every view, wires navigation and the BPM lookup, and reads the id list from the
     * arguments. It shows the first track's file name and the counter, but loads no tags itself;
     * onResume runs right after and does that through refreshCurrentSong.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      if (selectionPrefs.isPreferenceEnabled(getActivity()))
      {
    	  
       }

      // Although it is an EditText, this field is also the input for the Poweramp rating lookup.
      // Each loader reads the file name back out of it, so it must be filled before any tags are
      // loaded.
      sourceFileText = (EditText) view.findViewById(R.id.sourcefiletext);
      albumCover = (ImageView) view.findViewById(R.id.albumcover);
      artistText = (EditText) view.findViewById(R.id.artist);
      trackTitleText = (EditText) view
		.findViewById(R.id.tracktitle);
      albumText = (EditText) view
		.findViewById(R.id.album);
      yearText = (EditText) view.findViewById(R.id.year);
      trackNoText = (EditText) view.findViewById(R.id.trackno);
      genreText = (EditText) view.findViewById(R.id.genre);
      commentText = (EditText) view.findViewById(R.id.comment);
      ratingText = (EditText) view.findViewById(R.id.rating);
      composerText = (EditText) view.findViewById(R.id.composer);
      bpmText = (EditText) view.findViewById(R.id.bpm);
      pamratingText = (EditText) view.findViewById(R.id.pamprating);
      albumArtCheckBox = (CheckBox) view.findViewById(R.id.albumartcheckBox);
      albumCheckBox = (CheckBox) view.findViewById(R.id.albumtextcheckBox);
      artistCheckBox = (CheckBox) view.findViewById(R.id.artistcheckBox);
      yearCheckBox = (CheckBox) view.findViewById(R.id.yearcheckbox);
      genreCheckBox = (CheckBox) view.findViewById(R.id.genrecheckbox);
      commentCheckBox = (CheckBox) view.findViewById(R.id.commentcheckbox);
      composerCheckBox = (CheckBox) view.findViewById(R.id.composercheckbox);
      albumArtistCheckBox = (CheckBox) view.findViewById(R.id.albumartistcheckbox);
      updateAlbumCheckBox = (CheckBox) view.findViewById(R.id.updatealbumcheckbox);
      updateSelectionCheckBox = (CheckBox) view.findViewById(R.id.updateselectioncheckbox);
      pamratingCheckBox = (CheckBox) view.findViewById(R.id.pampratingcheckbox);
      getBpmCheckBox = (CheckBox) view.findViewById(R.id.getbpm);
      albumArtistText = (EditText) view.findViewById(R.id.albumartist);
      goLeftButton = (ImageButton) view.findViewById(R.id.goleft);
      goRightButton = (ImageButton) view.findViewById(R.id.goright);
      counterText = (TextView) view.findViewById(R.id.countertext);
      pamratingLabel =  (TextView) view.findViewById(R.id.pampratingtext);

      // With Poweramp installed, the extra rating field and its label are shown and the pamprating
      // checkbox is hidden. Otherwise their visibility stays as the layout sets it, and the
      // loaders skip the Poweramp rating.
      if (pamratingHelper.isPowerampInstalled(getActivity())) {
    	  pamratingText.setVisibility(View.VISIBLE);
    	  pamratingLabel.setVisibility(View.VISIBLE);
    	  pamratingCheckBox.setVisibility(View.INVISIBLE);
	}

      // Starts at the first id. firstIndex is set to the same value further down.
      currentIndex = 1;
      
      // Opens showGalleryActivity with the shown track's path under "strSourcefile". When the user
      // returns, onResume reloads the track, so a new cover set there appears at once.
      albumCover.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("strSourcefile", pathForAudioId(currentAudioId()));

		Intent intent = new Intent(getActivity(), showGalleryActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);

		}// onClick
	});
		
      

       
        getBpmCheckBox.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Unticking does nothing. The lookup runs in the background behind a spinner, and a
    			// null result leaves the field as it is.
    			if (getBpmCheckBox.isChecked())
    			{
    				// Runs on a worker thread with the shown track's file as its only argument.
    				// lookupBpm does network work and must not run on the main thread here.
    				new AsyncTask<File, Void, String>() {
    					@Override
    					protected void onPreExecute() {
    						// Not cancellable, so the track can't change while its value is looked up.
    						progressDialog = new ProgressDialog(getActivity());
    						progressDialog.setCancelable(false);
    						progressDialog.setMessage(getActivity().getString(R.string.wait));
    						progressDialog.show();
    					}

    					@Override
    					protected String doInBackground(File... files) {
    						try {
    							return lookupBpm(files[0]);
    						} catch (IOException e) {
    							// A network or read failure becomes a null result, so
    							// onPostExecute leaves the BPM field as it is.
    							e.printStackTrace();
    							return null;
    						}
    					}

    					@Override
    					protected void onPostExecute(String tempBpm) {
    						// A spinner that is no longer showing was cancelled by a dismiss.
    						if (progressDialog.isShowing()) {
    							progressDialog.cancel();
    							if (tempBpm != null)
    							{
    								bpmText.setText(tempBpm);
    							}
    						}
    					}
    				}.execute(fileForAudioId(currentAudioId()));
    			}//if
     		}
		});
                
        // Ticking "update album" unticks "update selection", and the next listener does the
        // reverse, so OK sees at most one batch mode.
        updateAlbumCheckBox.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (updateAlbumCheckBox.isChecked())
    			{
    				updateSelectionCheckBox.setChecked(false);
    			}//if
     		}//onClick	
		});
        
        updateSelectionCheckBox.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (updateSelectionCheckBox.isChecked())
    			{
    				updateAlbumCheckBox.setChecked(false);
    			}//if
     		}//onClick	
		});
        
        // Moves to the previous id when there is one. At the first id it only shows a toast,
        // because both conditions are checked independently and at most one can hold.
        goLeftButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			
    			if (currentIndex==firstIndex)
    			{
    				Toast.makeText(getActivity(), getString(R.string.atstart), Toast.LENGTH_SHORT).show();
    			}
    			
    			if (currentIndex > firstIndex)
    			{
        			// The fields are cleared before the index changes, so nothing from the old
        			// track stays on screen if the new one cannot be loaded.
        			clearFields();
        			currentIndex--;
        			
        					// This local variable hides the field of the same name; the field
        					// itself is updated by refreshCurrentSong.
        					File currentFile = null;
        					try {
        						currentFile = fileForAudioId(currentAudioId());
        					} catch (Exception e) {
        						e.printStackTrace();
        						}
        					// A track whose row or file is missing leaves the fields empty and
        					// skips loading, but the counter still moves. OK then acts on whatever
        					// currentFile was last set to.
        					if (currentFile != null)
        					{
        						if (currentFile.exists())
                				{
                   					String strPath = null;
                   					strPath = pathForAudioId(currentAudioId());
                   					if (strPath != null)
                    				{
                   						// The file name is cut from the last slash and keeps it:
                   						// "/sdcard/Music/a.mp3" becomes "/a.mp3". The Poweramp
                   						// code strips the slash again.
                   						String tempStr = strPath.substring(strPath.lastIndexOf("/", strPath.length()), strPath.length());
                    					sourceFileText.setText(tempStr);
                    				}
                    				refreshCurrentSong();
                   				}
        					}
            				// Shows the position as, for example, "3 of 7", with the "of" text
            				// taken from resources.
            				counterText.setText(String.valueOf(currentIndex + " " + getString(R.string.of) + " " + songCount));
            				}//if
     		}//onclick
		});//goLeftButton
        
        // Mirrors the left button. With 7 tracks, index 7 only shows the "at end" toast, and index
        // 6 moves to 7.
        goRightButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			if (currentIndex == songCount)
    			{
    				Toast.makeText(getActivity(), getString(R.string.atend), Toast.LENGTH_SHORT).show();
    			}

    			
    			if (currentIndex < songCount)
    			{
        			clearFields();
        			currentIndex++;
        			
         					// Local again, hiding the field; refreshCurrentSong below updates the
         					// field.
         					File currentFile = null;
         					try {
         						currentFile = fileForAudioId(currentAudioId());
         					} catch (Exception e) {
         						e.printStackTrace();
         						}
         					
         					if (currentFile != null)
         					{
         						if (currentFile.exists())
                  				{
                     					String strPath = null;
                     					strPath = pathForAudioId(currentAudioId());
                     					if (strPath != null)
                      				{
                     						String tempStr = strPath.substring(strPath.lastIndexOf("/", strPath.length()), strPath.length());
                      					sourceFileText.setText(tempStr);
                      				}
                      				refreshCurrentSong();
                     				}
         					}
        		// The counter text is set only when the index actually moved.
        		counterText.setText(String.valueOf(currentIndex + " " + getString(R.string.of) + " " + songCount));
 
     		}//if			
 			}
		});//goRightButton
        
 		
        // The caller must supply the id list under "audioIds". The list's size bounds the right
        // button.
        Bundle b = getArguments();
        audioIds = b.getStringArrayList("audioIds");
        
        songCount = audioIds.size();
        firstIndex = 1;
        
        // With a single track, both arrows and the counter are hidden, since there is nowhere to
        // move.
        if (firstIndex == songCount)
        {
         goLeftButton.setVisibility(View.GONE);
        goRightButton.setVisibility(View.GONE);
        counterText.setVisibility(View.INVISIBLE);
        }

          // The returned id is not used. The path below looks it up again.
          currentAudioId();
             String strPath = null;
            strPath = pathForAudioId(currentAudioId());
             // The name is shown only for a non-empty path. The Poweramp rating lookup in each
             // loader depends on this text.
             if (strPath != null && strPath.length()>0)
             {
             	String tempStr = strPath.substring(strPath.lastIndexOf("/", strPath.length()), strPath.length());
            	sourceFileText.setText(tempStr);
             }
         // Sets the initial counter, for example "1 of 4". It is hidden anyway when there is only
         // one track.
         counterText.setText(String.valueOf(currentIndex + " " + getString(R.string.of) + " " + songCount));
        
        super.onViewCreated(view, savedInstanceState);
    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Adds the help item to the host's options menu. onOptionsItemSelected handles it.
		inflater.inflate(R.menu.id3v32menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Opens the help page, whose address comes from a string resource, in whatever app handles
		// VIEW for that URI.
		case R.id.help:
		    	startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(getString(R.string.id3v32_url))));

			break;

		// Up finishes the whole host activity, not just this dialog.
		case android.R.id.home:
			getActivity().finish();
			break;

		}
		// The superclass is still called for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Reloads the shown track's tags on every resume. This is the first load after onViewCreated,
     * and it also picks up art changed in the gallery activity.
     */
    @Override
       public void onResume() {
          refreshCurrentSong();
           super.onResume();
      }
    
   // audioFormat selects the tag editor: 1 = id3v2Handler, 2 = mp4Handler, 3 = flacHandler
   public void saveChangedTags(File currentFile,int audioFormat)
    {

        // Every field below follows the same steps: read the text, compare it with originalTags,
        // call the editor for the format code, and show any non-null returned text or exception
        // message in a message box. Each field has its own try, so a failed write does not stop
        // the later fields.
        String displayMessage = null;
    
     	//ALBUM
    	String albumTag = albumText.getText().toString();
    	Boolean isTagChanged = false;
    	
        // A field counts as changed only when a value was loaded for it and the text differs. For
        // example, a loaded album "Abbey Road" edited to "Abbey Road (Remaster)" is written, while
        // an untouched field is skipped.
        if (originalTags.get("album") != null && albumTag != null)
    	{
    		isTagChanged = !originalTags.get("album").equals(albumTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		// A format code other than 1, 2 or 3 matches no case, so nothing is written for this
    		// field.
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setAlbum(currentFile, albumTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setAlbum(currentFile, albumTag);
    			
    		break;	
    		case 3:
    			displayMessage = flacHandler.setAlbum(currentFile, albumTag);
    			
    		break;

    		}//switch
    		
    		// The editors report problems by returning text instead of throwing; that text, when
    		// there is any, is shown in a message box.
    		if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	//ARTIST
    	String artistTag = artistText.getText().toString();
    	isTagChanged = false;
    	
        if ((originalTags.get("artist") != null)  && (artistTag != null))
    	{
    		isTagChanged = ! originalTags.get("artist").equals(artistTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setArtist(currentFile, artistTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setArtist(currentFile, artistTag);
    			
    		break;	
    		case 3:
    			displayMessage = flacHandler.setArtist(currentFile, artistTag);
    			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}
    	
     	//TITLE
    	String titleTag = trackTitleText.getText().toString();
    	isTagChanged = false;
    	
        // The title is stored under "track", while the track number uses "trackno".
        if ((originalTags.get("track") != null)  && (titleTag != null))
    	{
    		isTagChanged = ! originalTags.get("track").equals(titleTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setTitle(currentFile, titleTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setTitle(currentFile, titleTag);
    			
    		break;	
    		case 3:
     			displayMessage = flacHandler.setTitle(currentFile, titleTag);
    			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	//YEAR
    	String yearTag = yearText.getText().toString();
    	isTagChanged = false;
    	
        if (originalTags.get("year") != null && yearTag != null)
    	{
    		isTagChanged = !originalTags.get("year").equals(yearTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setYear(currentFile, yearTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setYear(currentFile, yearTag);
    			
    		break;	
    		case 3:
    			displayMessage = flacHandler.setYear(currentFile, yearTag);
    			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	//TRACK
    	String trackTag = trackNoText.getText().toString();
    	isTagChanged = false;
    	
        // The track number is written as text. Each editor parses or stores it in its own way.
        if (trackTag != null && originalTags.get("trackno") != null)
    	{
    		isTagChanged = !originalTags.get("trackno").equals(trackTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setTrackNumber(currentFile, trackTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setTrack(currentFile, trackTag);
    			
    		break;	
    		case 3:
    			displayMessage = flacHandler.setTrack(currentFile, trackTag);
    			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	//GENRE
    	String genreTag = genreText.getText().toString();
    	isTagChanged = false;
    	
        if (originalTags.get("genre") != null && genreTag != null)
    	{
    		isTagChanged = !originalTags.get("genre").equals(genreTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setGenre(currentFile, genreTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setGenre(currentFile, genreTag);
    			
    		break;	
    		case 3:
    			displayMessage = flacHandler.setGenre(currentFile, genreTag);
    			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	//COMMENT
    	String commentTag = commentText.getText().toString();
    	isTagChanged = false;
    	
        if (originalTags.get("comment") != null && commentTag != null)
    	{
    		isTagChanged = !originalTags.get("comment").equals(commentTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setComment(currentFile, commentTag);
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setComment(currentFile, commentTag);
    			
    		break;	
    		case 3:
    			displayMessage = flacHandler.setComment(currentFile, commentTag);
    			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	
       //RATING
    	String ratingTag = ratingText.getText().toString();
    	isTagChanged = false;
    	
        if ((originalTags.get("rating") != null) && (ratingTag != null))
    	{
    		isTagChanged = ! originalTags.get("rating").equals(ratingTag);
    	}
    	
    	if (isTagChanged)
    	{
    		// Non-numeric input falls back to 0 stars, and anything above 5 is capped. For
    		// example, "4" stays 4, "9" becomes 5 and "x" becomes 0.
    		int ratingValue = 0; 
    		try
    		{
    		    ratingValue = Integer.parseInt(ratingTag);
    		}
    		catch (NumberFormatException nfe)
    		{
 			   nfe.printStackTrace();
    		}
            if (ratingValue > 5) ratingValue = 5;

    		try {
    		switch (audioFormat) {
    		
    		case 1:
    			// For ID3 files the play count is read first and written back in the same
    			// popularity frame, so changing the rating keeps the count.
    			int storedPlayCount = id3v2Handler.getPlayCount2(currentFile);
    			
    			// The star level is turned back into the stored popularity value, the reverse of
    			// toStarLevel in the loaders.
    			int storedPopularity = mp3TagHelper.fromStarLevel(ratingValue);
    			
    			// The owner field of the popularity frame is filled from a string resource.
    			displayMessage = id3v2Handler.setPopularityFrame(currentFile, getString(R.string.dummy_email), storedPopularity, storedPlayCount);
    			break;
    		case 2:
    			storedPopularity = mp3TagHelper.fromStarLevel(ratingValue);
     			
    			displayMessage = mp4Handler.setRating(currentFile, storedPopularity);
     			
    		break;	
    		case 3:
    			storedPopularity = mp3TagHelper.fromStarLevel(ratingValue);
     			
    			displayMessage = flacHandler.setRating(currentFile, storedPopularity);
     			
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}//try
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}
    	
       //PAMPRATING
    	String pampratingTag = pamratingText.getText().toString();
    	isTagChanged = false;

        if ((originalTags.get("pamprating") != null) && (pampratingTag != null))
    	{
    		isTagChanged = ! originalTags.get("pamprating").equals(pampratingTag);
    	}
    	
        // This rating lives in Poweramp's data, not in the file. It is written through
        // pamratingHelper by file name, and only when a value was loaded for it, which needs
        // Poweramp to be installed.
        if (isTagChanged)
    	{
    		
    		int ratingValue =0;
    		try
    		{
    		    ratingValue = Integer.parseInt(pampratingTag);
    		}
    		catch (NumberFormatException nfe)
    		{
 			   nfe.printStackTrace();
    		}
    		
            // The same rules as the file rating apply: unparsable text becomes 0 and values above
            // 5 become 5.
            if (ratingValue > 5) ratingValue = 5;
 
        	try {
 
        			String strPath = sourceFileText.getText().toString();
        			
        			if (strPath != null && strPath.length()>0)
            		{
            		// Strips the slash the file name field keeps: "/a.mp3" becomes "a.mp3". With
            		// no slash, lastIndexOf gives -1, so the whole text is used.
            		String tempStr = strPath.substring(strPath.lastIndexOf("/")+1, strPath.length());
 
            		displayMessage = pamratingHelper.setFileRating(getActivity(), tempStr, ratingValue);
             		}
        		
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}//try
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}

    	}
    	
    	//COMPOSER
    	String composerTag = composerText.getText().toString();
    	isTagChanged = false;
    	
        if ((originalTags.get("composer") != null) && composerTag != null)
    	{
    		isTagChanged = !originalTags.get("composer").equals(composerTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
    			String tempComposer = composerTag;
     			// Commas and semicolons both separate composers. "Lennon, McCartney" becomes
     			// "Lennon; McCartney" and splits into "Lennon" and " McCartney", keeping the
     			// leading space.
     			tempComposer = tempComposer.replace(",", ";");
    			String[] tempComposerArray = tempComposer.split(";");
    	 		
    	 		switch (audioFormat) {
    		case 1:
    			
    			displayMessage = id3v2Handler.setComposers(currentFile, tempComposerArray);

    			
    			break;
    		case 2:
     			 // MP4 and FLAC take the joined semicolon string, while ID3 gets the split array.
     			 displayMessage = mp4Handler.setComposer(currentFile, tempComposer);

    		break;	
    		case 3:
   			 	displayMessage = flacHandler.setComposer(currentFile, tempComposer);

    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

    	//BPM
     	String bpmTag = bpmText.getText().toString();
      	isTagChanged = false;
    	
        if ((originalTags.get("bpm") != null) && (bpmTag != null))
    	{
    		isTagChanged = ! originalTags.get("bpm").equals(bpmTag);
    	}
    	
    	if (isTagChanged)
    	{
    		
    		try {
     	    		
    	 		switch (audioFormat) {
    		case 1:
    			displayMessage = id3v2Handler.setBeatsPerMinute(currentFile, bpmTag);
  
    			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setBpm(currentFile, bpmTag);
 
    		break;	
    		case 3:
    			displayMessage = flacHandler.setBpm(currentFile, bpmTag);
  
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}//try
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

     //ALBUMARTIST
    	String albumArtistTag = albumArtistText.getText().toString();
    	isTagChanged = false;
    	
        if ((originalTags.get("albumartist") != null) && (albumArtistTag != null))
    	{
    		isTagChanged = ! originalTags.get("albumartist").equals(albumArtistTag);
    	}
    	
    	if (isTagChanged)
    	{
    		try {
     	    		
    	 		switch (audioFormat) {
    		case 1:
    			// OutOfMemoryError is an Error, not an Exception, so the outer catch would not
    			// stop it. Catching it here turns it, like an ID3Exception, into message text
    			// shown below.
    			try
				{
    				displayMessage = id3v2Handler.setBandOrchestraAccompaniment(currentFile, albumArtistTag);
    			}
    			catch (ID3Exception ex)
    			{
        			displayMessage = ex.toString();
  				  ex.printStackTrace();	
    			}
     			
    			catch (OutOfMemoryError ooe)
    			{
        			displayMessage = ooe.toString();
  				  ooe.printStackTrace();	
    			}
     			
    			break;
    		case 2:
    			displayMessage = mp4Handler.setAlbumArtist(currentFile, albumArtistTag);
 
    		break;	
    		case 3:
    			displayMessage = flacHandler.setAlbumArtist(currentFile, albumArtistTag);
  
    		break;
    		}
        	
        	if (displayMessage != null)
    		{
    			showMessageBox(getString(R.string.attention), displayMessage);
    		}
    		
    		}//try
    		catch (Exception ex)
    		{
    			showMessageBox(getString(R.string.attention), ex.getMessage());
    			ex.printStackTrace();
    		}
    		
    	}

  	    // Reloads the saved tags, so originalTags holds them for another OK press.
  	    refreshCurrentSong();
  	    
    }

    /**
     * Reads the shown track again. It resolves the file, asks for the format code and fills every
     * field and originalTags with the loader for that code. onResume, the navigation buttons and
     * saveChangedTags call it.
     */
    public void refreshCurrentSong()
    {
		 
			try {
				// fileForAudioId returns null when the id has no MediaStore row, and OK then stays
				// inert.
				currentFile = fileForAudioId(currentAudioId());
			} catch (Exception e) {
				e.printStackTrace();
			}
  
 		int audioFormatCode = mp3TagHelper.getAudioFormatCode(getActivity(), currentAudioId());
        
		// The loader names do not match the handlers they use: code 2 loads through mp4Handler and
		// code 3 through flacHandler, matching the editors the writers use. Any other code loads
		// nothing, so the fields and originalTags keep their previous contents.
		switch (audioFormatCode) {
		case 1:
			loadTagsId3v2(currentFile);
			break;
		case 2:
			loadTagsJAudiotagger(currentFile);
			break;
		case 3:
			loadTagsMp4(currentFile);
			break;
		}// switch
 
     }
    
    private void showSnackbar(String message)
    {
    	// The snackbar is anchored to the inflated root, so it works only after onCreateView has
    	// run.
    	Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();

    }
    
	/**
	 * Maps the 1-based currentIndex to an id: index 1 gives audioIds.get(0). An index out of
	 * range, or a list that is not set yet, is printed and gives "0".
	 */
	public String currentAudioId()
	{
		String curAudioId = "0";

		try {
			curAudioId = audioIds.get(currentIndex - 1);
		} catch (Exception ex) {

			ex.printStackTrace();
		}
		return curAudioId;

	} // currentAudioId

	
	/**
	 * Looks the id up in MediaStore and builds a File from its DATA path. With no row the path
	 * stays null, new File(null) throws NullPointerException, and the catch turns that into a null
	 * result. The file may not exist even when a File is returned.
	 */
	public File fileForAudioId(String audioId)
	{
		
		Cursor cursor = null;
		try {
			cursor = mp3TagHelper.getTrackById(getActivity(), audioId);
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		String path = null;
		
		if (cursor != null)
	     {
		// Only the first row is read; one id matches at most one track.
		if(cursor.moveToFirst()) {
							
		    cursor.moveToFirst();
			 path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		    
		}
		cursor.close();
	
	     }
		
		File tempFile = null;
		
		try {
			tempFile = new File(path);
		} catch (Exception e) {
			e.printStackTrace();
			}
		
		return tempFile;
	}
	
	/**
	 * Same lookup as fileForAudioId, but returns the DATA path as text, or null when the query
	 * fails or finds no row.
	 */
	public String pathForAudioId(String audioId)
	{

		Cursor cursor = null;
		try {
			cursor = mp3TagHelper.getTrackById(getActivity(), audioId);
		} catch (Exception ex) {

			ex.printStackTrace();
		}

		String path = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

			}
			cursor.close();

		}
		return path;
	}
	
	
	
	/**
	 * Fills the fields from an ID3 file through id3v2Handler and records each loaded value in
	 * originalTags. The art comes first, with a bundled placeholder when none can be read.
	 */
	public void loadTagsId3v2(File currentFile)
	{
 		Bitmap albumArtBitmap = null;
 		String pamratingPath = null;
 
 		//ALBUMART
	 		try {
			albumArtBitmap = id3v2Handler.getAlbumArt(currentFile);

		} catch (Exception ex) {
			ex.printStackTrace();

		}
        
		if (albumArtBitmap != null) {
 			
			albumCover.setImageBitmap(albumArtBitmap);
		} else {
 			// The placeholder drawable is found by its resource name "noalbumart" in the app's own
 			// package.
 			int noArtId = getActivity().getResources().getIdentifier("noalbumart", "drawable", getActivity().getPackageName());
     		Bitmap image = BitmapFactory.decodeResource(getResources(), noArtId);
    		albumCover.setImageDrawable (new BitmapDrawable (getActivity().getResources(), image));
    	 		
		}
		 
		
    	//ARTIST
    	String tempTag = "";
    	// A read error is shown in the field and stored as the original value. If the text is left
    	// as it is, saveChangedTags sees no change and writes nothing back.
    	try {
        tempTag = id3v2Handler.getArtist(currentFile);
        }
    	catch (OutOfMemoryError | ID3Exception ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
			}
		if (tempTag != null)
		{
			artistText.setText(tempTag);
		}
		else
		{
		// A missing tag is stored as "", so later typing into the empty field counts as a change.
		// The field itself is not touched here and keeps whatever text it had.
		tempTag = "";
		}
    	originalTags.put("artist",tempTag);

			 
		//TITLE
    	tempTag = ""; 
    	try {
        tempTag = id3v2Handler.getTitle(currentFile);
    	}
    	 catch (OutOfMemoryError | ID3Exception ex) {
  		      tempTag = ex.toString();
  		      ex.printStackTrace();
   			}
		if (tempTag != null)
		{
			trackTitleText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("track",tempTag);

 
    	//ALBUM
    	tempTag = "";
    	try {
        tempTag = id3v2Handler.getAlbum(currentFile);
    	}
    	 catch (OutOfMemoryError | ID3Exception ex) {
  		      tempTag = ex.toString();
 		      ex.printStackTrace();
   			}
		if (tempTag != null)
		{
			albumText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("album",tempTag);

 
    	//YEAR
    	tempTag=null;
		// Unlike the fields above, a year or track number read error leaves the value null. The
		// field keeps its text and "" is stored.
		try {
			tempTag = id3v2Handler.getYear(currentFile);
		} catch (OutOfMemoryError | ID3Exception e) {
			e.printStackTrace();
		}

		if (tempTag != null) {
			yearText.setText(tempTag);
		} else {
			tempTag = "";
		}
		originalTags.put("year", tempTag);
    	//TRACK
		tempTag=null;
 			try {
			tempTag = id3v2Handler.getTrackNumber(currentFile);
		} catch (OutOfMemoryError | ID3Exception e) {
			e.printStackTrace();
		}

		if (tempTag != null) {
			trackNoText.setText(tempTag);
		} else {
			tempTag = "";
		}

		originalTags.put("trackno", tempTag);

    	//GENRE
    	tempTag="";
    	try {
        tempTag = id3v2Handler.getGenre(currentFile);
    	}
    	catch (OutOfMemoryError | ID3Exception ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
			}
		if (tempTag != null)
		{
			genreText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("genre",tempTag);

 		
    	//COMMENT
    	tempTag="";
    	try {
        tempTag = id3v2Handler.getComment(currentFile);
    	}
    	catch (OutOfMemoryError | ID3Exception ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
			}
		if (tempTag != null)
		{
			commentText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	
    	originalTags.put("comment",tempTag);

    	//RATING
    	tempTag="";
    	try {
     	// The stored popularity is shown as a star level by toStarLevel. An EOFException, for
     	// example from a truncated frame, is shown as text like the other errors.
     	int tempPopularity = id3v2Handler.getPopularity2(currentFile);
     	tempTag = Integer.toString(mp3TagHelper.toStarLevel(tempPopularity));
 		}
    	  catch (ID3Exception | OutOfMemoryError | EOFException ex) {
   		      tempTag = ex.toString();
  		      ex.printStackTrace();
 			}		
		if (tempTag != null)
		{
			ratingText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("rating",tempTag);

    	//PAMPRATING
    	if (pamratingHelper.isPowerampInstalled(getActivity()))
       	{
 		
    	
     	try {
        	
        			// The file name comes from sourceFileText, so that field must already show the
        			// current track; onViewCreated and the navigation buttons set it before
        			// loading.
        			String strPath = sourceFileText.getText().toString();
        			if (strPath != null && strPath.length()>0)
            		{
            		String tempStr = strPath.substring(strPath.lastIndexOf("/")+1, strPath.length());
         			 // The lookup matches on the bare file name. If files in different folders
         			 // share a name, they all match, and only the first row's rating is used.
         			 Cursor filesCursor = pamratingHelper.queryFilesWithSelection(getActivity(), "folder_files.name" + " =?", new String[]{ tempStr});
            		 if (filesCursor != null && filesCursor.moveToFirst()) {
                 		 pamratingPath = filesCursor.getString(filesCursor.getColumnIndex("pamprating"));
    	   				}
            		 else
            			 pamratingPath = null;
            		 // The cursor is closed whether or not a row was found.
            		 if (filesCursor != null) filesCursor.close();
            		}
            		else
            			pamratingPath = null;
        			
       	}
     	catch (Exception ex)
     	{
  		      ex.printStackTrace();
 			}		
		if (pamratingPath != null)
		{
			pamratingText.setText(pamratingPath);
		}
		else
		{
		pamratingPath = "";
		}
    	originalTags.put("pamprating",pamratingPath);

      	}

        //COMPOSER
    	tempTag="";
    	try {
        tempTag = id3v2Handler.getComposers(currentFile);
    	}
    	catch (ID3Exception | OutOfMemoryError ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
			}
		
    	if (tempTag != null)
		{
			composerText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("composer",tempTag);

		
    	//BPM
    	tempTag="";
    	try {
        tempTag = id3v2Handler.getBeatsPerMinute2(currentFile);
    	}
    	catch (OutOfMemoryError | ID3Exception ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
			}
	 
    	if (tempTag != null)
		{
			bpmText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("bpm",tempTag);

   	//ALBUMARTIST
     	tempTag="";
    	try {
        tempTag = id3v2Handler.getBandOrchestraAccompaniment2(currentFile);
    	}
    	catch (OutOfMemoryError | ID3Exception ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
			}
 		
    	if (tempTag != null)
		{
			albumArtistText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("albumartist",tempTag);

 	}

	/**
	 * Fills the fields through mp4Handler for format code 2, in the same way as loadTagsId3v2.
	 * tempTag is reused from field to field, so each catch or null check decides what the field
	 * and originalTags get.
	 */
	public void loadTagsJAudiotagger(File currentFile)
	{
 		Bitmap albumArtBitmap = null;
		String tempTag=null;
 
 		//ALBUMART
	 		try {
			albumArtBitmap = mp4Handler.getArtwork(currentFile);

		} catch (Exception ex) {
			ex.printStackTrace();

		}
        
		if (albumArtBitmap != null) {
 			
			albumCover.setImageBitmap(albumArtBitmap);
		} else {
 			int noArtId = getActivity().getResources().getIdentifier("noalbumart", "drawable", getActivity().getPackageName());
     		Bitmap image = BitmapFactory.decodeResource(getResources(), noArtId);
    		albumCover.setImageDrawable (new BitmapDrawable (getActivity().getResources(), image));
    	 		
		}
		 
		
    	//ARTIST
    	try {
    	// Failures while reading the file or tag put the exception text into the field and into
    	// originalTags.
    	tempTag = mp4Handler.getArtist(currentFile);
     	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		
		if (tempTag != null)
		{
			artistText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("artist",tempTag);

			 
		//TITLE
    	try {
    	tempTag = mp4Handler.getTitle(currentFile);
     	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			trackTitleText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("track",tempTag);

 
    	//ALBUM
    	try {
    	tempTag = mp4Handler.getAlbum(currentFile);
     	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			albumText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("album",tempTag);

 
    	//YEAR
    	tempTag=null;
		try {
			tempTag = mp4Handler.getYear(currentFile);
		} catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
			e.printStackTrace();
		}

		if (tempTag != null) {
			yearText.setText(tempTag);
		} else {
			tempTag = "";
		}
		originalTags.put("year", tempTag);

    	//TRACK
		tempTag=null;
 		
		try {
			tempTag = mp4Handler.getTrack(currentFile);
		} catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
			e.printStackTrace();
		}

		if (tempTag != null) {
			trackNoText.setText(tempTag);
		} else {
			tempTag = "";
		}

		originalTags.put("trackno", tempTag);

 
    	//GENRE
    	try {
    	tempTag = mp4Handler.getGenre(currentFile);
     	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			genreText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("genre",tempTag);

    	//COMMENT
    	try {
    	tempTag = mp4Handler.getComment(currentFile);
     	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			commentText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("comment",tempTag);

    	//RATING
     	try {
     	int tempPopularity = mp4Handler.getRating(currentFile);
     	// The stored rating is turned into a star level, as in the ID3 loader.
     	tempTag = Integer.toString(mp3TagHelper.toStarLevel(tempPopularity));
 		}
    	  catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
   		      tempTag = ex.toString();
  		      ex.printStackTrace();
 			}		
		if (tempTag != null)
		{
			ratingText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("rating",tempTag);

    	//PAMPRATING
    	if (pamratingHelper.isPowerampInstalled(getActivity()))
       	{
     	String pamratingPath = null;
    	
     	try {
        	
        			String strPath = sourceFileText.getText().toString();
        			// Only null is checked here, so an empty name field leads to a lookup for the
        			// file name "".
        			if (strPath != null)
            		{
            		String tempStr = strPath.substring(strPath.lastIndexOf("/")+1, strPath.length());
         			 Cursor filesCursor = pamratingHelper.queryFilesWithSelection(getActivity(), "folder_files.name" + " =?", new String[]{ tempStr});
            		 if (filesCursor != null && filesCursor.moveToFirst()) {
                 		 pamratingPath = filesCursor.getString(filesCursor.getColumnIndex("pamprating"));
    	   		    		}
            		 if (filesCursor != null) filesCursor.close();
            		}
       	}
     	catch (Exception ex)
     	{
  		      ex.printStackTrace();
 			}		
		if (pamratingPath != null)
		{
			pamratingText.setText(pamratingPath);
		}
		else
		{
		pamratingPath = "";
		}
    	originalTags.put("pamprating",pamratingPath);
      	}

        //COMPOSER
        try
         {
        	 // For composer, BPM and album artist, any exception is turned into null, so the field
        	 // is left as it is and "" is stored instead of error text.
        	 tempTag = mp4Handler.getComposer(currentFile);
         }
        		catch (Exception ex) {
        			ex.printStackTrace();
        			tempTag = null;
        		}
    	if (tempTag != null)
		{
			composerText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("composer",tempTag);

		
    	//BPM
        try {
			tempTag = mp4Handler.getBpm(currentFile);

		} catch (Exception ex) {
			ex.printStackTrace();
			tempTag = null;
		}

		if (tempTag != null)
		{
			bpmText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("bpm",tempTag);

    	//ALBUMARTIST
        try
        {
             tempTag = mp4Handler.getAlbumArtist(currentFile);
        	}
		catch (Exception ex) {
			ex.printStackTrace();
			tempTag = null;
		}
        
        if (tempTag != null)
		{
			albumArtistText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("albumartist",tempTag);
        
 	}

	/**
	 * Fills the fields through flacHandler for format code 3, with the same pattern as the other
	 * two loaders.
	 */
	public void loadTagsMp4(File currentFile)
	{
 		Bitmap albumArtBitmap = null;

 		//ALBUMART
	 		try {
			// The art is read with loadArtwork. When it is missing or unreadable, the same
			// placeholder is shown.
			albumArtBitmap = flacHandler.loadArtwork(currentFile);

		} catch (Exception ex) {
			ex.printStackTrace();

		}
        
		if (albumArtBitmap != null) {
 			
			albumCover.setImageBitmap(albumArtBitmap);
		} else {
 			int noArtId = getActivity().getResources().getIdentifier("noalbumart", "drawable", getActivity().getPackageName());
     		Bitmap image = BitmapFactory.decodeResource(getResources(), noArtId);
    		albumCover.setImageDrawable (new BitmapDrawable (getActivity().getResources(), image));
    	 		
		}
		 
		String tempTag = null;
		
    	//ARTIST
    	try {
        tempTag = flacHandler.getArtist(currentFile);
    	}
    	catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		    	 tempTag = ex.toString();
		    	  ex.printStackTrace();
 			}
		
    	if (tempTag != null)
		{
			artistText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("artist",tempTag);

 		
		//TITLE
    	try {
        tempTag = flacHandler.getTitle(currentFile);
    	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			trackTitleText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("track",tempTag);

 
    	//ALBUM
    	try {
        tempTag = flacHandler.getAlbum(currentFile);
    	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			albumText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("album",tempTag);


    	//YEAR
    	tempTag=null;
		try
		{
			// A year read failure leaves tempTag null, so "" is stored and the field is not set.
			tempTag = flacHandler.getYear(currentFile);
		} 
		catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) 
		{
			ex.printStackTrace();
		}

		if (tempTag != null)
		{
			yearText.setText(tempTag);
		} 
		else 
		{
			tempTag = "";
		}
		
		originalTags.put("year", tempTag);
		
	  	//TRACK
		tempTag=null;

 		try {
			tempTag = flacHandler.getTrack(currentFile);
		} catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
			e.printStackTrace();
		}
		
		if (tempTag != null) {
			trackNoText.setText(tempTag);
		} else {
			tempTag = "";
		}

		originalTags.put("trackno", tempTag);


    	//GENRE
    	try {
        tempTag = flacHandler.getGenre(currentFile);
    	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			genreText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("genre",tempTag);

    	//COMMENT
    	try {
        tempTag = flacHandler.getComment(currentFile);
    	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		      tempTag = ex.toString();
		      ex.printStackTrace();
  			}
		if (tempTag != null)
		{
			commentText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("comment",tempTag);

    	
    	//RATING
     	try {
     	int tempPopularity = flacHandler.getRating(currentFile);
     	tempTag = Integer.toString(mp3TagHelper.toStarLevel(tempPopularity));
 		}
    	  catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
   		      tempTag = ex.toString();
  		      ex.printStackTrace();
 			}		
		if (tempTag != null)
		{
			ratingText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("rating",tempTag);

    	//PAMPRATING
    	if (pamratingHelper.isPowerampInstalled(getActivity()))
       	{
     	String pamratingPath = null;
    	
     	try {
        	
        			String strPath = sourceFileText.getText().toString();
        			if (strPath != null && strPath.length()>0)
            		{
            		String tempStr = strPath.substring(strPath.lastIndexOf("/")+1, strPath.length());
         			 Cursor filesCursor = pamratingHelper.queryFilesWithSelection(getActivity(), "folder_files.name" + " =?", new String[]{ tempStr});
            		 if (filesCursor != null && filesCursor.moveToFirst()) {
                 		 pamratingPath = filesCursor.getString(filesCursor.getColumnIndex("pamprating"));
    	   				}
            		 if (filesCursor != null) filesCursor.close();
            		 
            		}
       	}
     	catch (Exception ex)
     	{
  		      ex.printStackTrace();
 			}		
		if (pamratingPath != null)
		{
			pamratingText.setText(pamratingPath);
		}
		else
		{
		pamratingPath = "";
		}
    	originalTags.put("pamprating",pamratingPath);
      	}

        //COMPOSER
    	tempTag="";
    	try {
        tempTag = flacHandler.getComposer(currentFile);
    	}
    	 catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
		 	      tempTag = ex.toString();
		 	      ex.printStackTrace();
	  			}
		
    	if (tempTag != null)
		{
			composerText.setText(tempTag);
		}
		else
		{
		tempTag = "";
		}
    	originalTags.put("composer",tempTag);

		
    	//BPM
    	try {
			// Here a BPM or album artist read error becomes the field text, as with the first
			// fields, unlike the catch-all version in loadTagsJAudiotagger.
			tempTag = flacHandler.getBpm(currentFile);

		} catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
			e.printStackTrace();
			tempTag = e.toString();
		}

		if (tempTag != null) {
			bpmText.setText(tempTag);
		} else {
			tempTag = "";
		}

		originalTags.put("bpm", tempTag);

    	//ALBUMARTIST
        try {
			tempTag = flacHandler.getAlbumArtist(currentFile);

		} catch (CannotReadException| IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
			ex.printStackTrace();
			tempTag = ex.toString();
		}
        
        if (tempTag != null) {
			albumArtistText.setText(tempTag);
		} else {
			tempTag = "";
		}
        
		originalTags.put("albumartist", tempTag);

 	}


    /**
     * Cancelling the shared spinner makes a pending BPM lookup skip its write in onPostExecute,
     * since that checks isShowing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (progressDialog != null)
    	{
    		progressDialog.cancel();
    	}
        
    	super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
    	
    	// Does the same when only the view is torn down, so no spinner outlives the views it
    	// belongs to.
    	if (progressDialog != null)
    	{
    		progressDialog.cancel();
    	}
    	
     	super.onDestroyView();
    }
    
    @Override
    public void onAttach(Activity a) {
        
    	super.onAttach(a);
    }
   
    /**
     * Empties every text field, including the file name. The cover, the checkboxes and
     * originalTags stay until the next load replaces them.
     */
    public void clearFields()
    {
    	sourceFileText.setText("");
    	albumText.setText("");
    	artistText.setText("");
    	trackTitleText.setText("");
    	yearText.setText("");
    	trackNoText.setText("");
    	genreText.setText("");
    	commentText.setText("");
    	ratingText.setText("");
    	pamratingText.setText("");
    	composerText.setText("");
    	bpmText.setText("");
    	albumArtistText.setText("");
      }
    
    /**
     * Shows a MessageBoxDialogFragment with "Title" and "Message" arguments under the tag
     * "messageBox". It uses the host's fragment manager, so it must run while the fragment is
     * attached and on the main thread.
     */
    void showMessageBox(String title, String message)
    {
	    Bundle bundle = new Bundle();
	    bundle.putString("Title", title);
	    bundle.putString("Message", message);
	     android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
 
	     MessageBoxDialogFragment messageBox = new MessageBoxDialogFragment();
	     messageBox.setArguments(bundle);
	     messageBox.show(fm, "messageBox");
   }

    /**
     * Fetches a BPM value from a web page for the file's artist and title. It returns null when
     * the file has no tag or its tag cannot be read, or when the page has no value. Network errors
     * are thrown as IOException for the caller to handle.
     */
    public String lookupBpm(File sourceFile) throws IOException 
    {
    	String title;
    	String artist;
    	String bpm_value=null;
    	
    	// The title comes from the file name, not from the title tag.
    	title = sourceFile.getName();
   		
    	try {
			title = title.replace(".mp3", "");
			title = title.toLowerCase();
			title = title.replace(".m4a", "");
			title = title.toLowerCase();
 			// Removes a leading number, separators and an optional "artist - " prefix. For
 			// example, "01 - artist - song" becomes "song". The possessive and atomic parts keep
 			// the match from backtracking.
 			title = title.replaceFirst("^\\d*+\\W*+\\b(?>[^-]++-\\s++(?=\\w))?", "");
  			// The artist, unlike the title, comes from the file's tag.
  			org.jaudiotagger.tag.Tag tag = AudioFileIO.read(sourceFile).getTag();
  			// An untagged file has no artist to look up.
  			if (tag == null) return null;
  			artist = tag.getFirst(FieldKey.ARTIST).toLowerCase();

    		// The two placeholders are swapped for the lower-cased artist and title, as written,
    		// to build the page address.
    		String url = "http://songbpm.com/#A#/#S#";
    		url = url.replace("#A#", artist);
    		url = url.replace("#S#", title);
    		// make a request, get the document
    		org.jsoup.nodes.Document doc = Jsoup.connect(url).get();
    		// print the results
    		if (doc!=null)
     		{
    	    		// Prints the page's title, artist and number fields to standard output. These
    	    		// lines do not affect the result.
    	    		System.out.println("Song: " + doc.select("#title").attr("value"));
    	    		System.out.println("Artist: " + doc.select("#artist").attr("value"));
    	    		System.out.println("BPM: " + doc.select("#number").attr("value"));
 
    			// text of the first element with the class "number"
    			try {
    				// The value is the text of the first element with class "number". If there is
    				// none, get(0) throws, the catch prints it, and the result stays null.
    				bpm_value = doc.select(".number").get(0).text();

    			} catch (Exception ex) {
    				ex.printStackTrace();

    			}
    		
    		}//if doc
    		
 
    	     } catch (CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException e1) {
     	    	 // Failures to read the tag give null, while IOException from reading the file or
     	    	 // fetching the page leaves the method.
     	    	 bpm_value=null;
     	}
		return bpm_value;
		}	
	
	/**
	 * Applies changedTags to every id in audioIds, the current track included. It can optionally
	 * copy the current track's art, taken once at the start.
	 */
	private class UpdateAllTagsTask extends AsyncTask<Boolean,Void,Void>{
     
        @Override
        protected void onPreExecute() {

			// The spinner cannot be cancelled by the user, so it stays up until onPostExecute.
			// Cancel also refuses to close the dialog while this task runs.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getActivity().getString(R.string.mp3Tagupdate) + "\n "
					+ getActivity().getString(R.string.wait));

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);

			progressDialog.show();
			
        	// Both batch boxes are unticked, so the next OK defaults to saving just the current
        	// track.
        	updateSelectionCheckBox.setChecked(false);
        	updateAlbumCheckBox.setChecked(false);
			// Locks the orientation while the task runs, so a rotation cannot recreate the
			// activity that the task and its spinner use.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            super.onPreExecute();
        	
    	}

		@Override
		protected Void doInBackground(Boolean... arg0) {

			Boolean albumArtChanged = arg0[0];
 			byte[] rawBitmapToSave = null;
 			Bitmap localBitmap = null;
			Bitmap scaledBitmap = null;
			
			// The art source is the track shown when OK was pressed.
			String tempAudioId = currentAudioId();

			currentFile = fileForAudioId(tempAudioId);
			
 			// The art is read only when the art box was ticked. Any failure here leaves
 			// rawBitmapToSave null, and then saveAlbumArtAndTags writes no art.
 			if (albumArtChanged) {
				try {

					Resources tempResources = getActivity().getResources();

					int audioFormatCode = mp3TagHelper
							.getAudioFormatCode(getActivity(), tempAudioId);

					switch (audioFormatCode) {
 						case 1:
							localBitmap = id3v2Handler
									.getAlbumArt(currentFile);
					
						
							break;
						case 2:
							localBitmap = mp4Handler
									.getArtwork(currentFile);

							break;
						case 3:
							localBitmap = flacHandler
									.loadArtwork(currentFile);

							break;
					}// switch

					// The art is scaled to the size given by the album art dimension resources
					// before it is stored.
					scaledBitmap = Bitmap
							.createScaledBitmap(
									localBitmap,
									tempResources
											.getDimensionPixelSize(R.dimen.albumart_image_width),
									tempResources
											.getDimensionPixelSize(R.dimen.albumart_image_height),
									false);

					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument of 100 does not change the output.
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							localByteArrayOutputStream);
					rawBitmapToSave = localByteArrayOutputStream.toByteArray();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			 
				// Each selected id is resolved and written with its own format code. Mixed formats
				// in one selection each get the right editor.
				for (String uri : audioIds) {
					String audioId = null;
					File tempFile = null;
					int audioFormat;

					audioId = uri;

					tempFile = fileForAudioId(audioId);
 
					// Ids with no MediaStore row give a null file and are skipped.
					if (tempFile != null) {
						
						audioFormat = mp3TagHelper.getAudioFormatCode(getActivity(),
								audioId);

						saveAlbumArtAndTags(tempFile, rawBitmapToSave, audioFormat);

					}

				}
				
			return null;
		}
    	
		 @Override
	     protected void onPostExecute(Void result) {
			 	// The finished snackbar is shown only if the spinner was still up; a spinner
			 	// already cancelled by a dismiss suppresses it.
			 	if (progressDialog!=null){
			 	   if (progressDialog.isShowing()) {
		 	            progressDialog.cancel();
		 	            showSnackbar(getString(R.string.mp3TagupdateFinished));
			 	   }
			 	 }
          		 // Emptied after every run, so the next OK starts with only the boxes ticked then.
          		 changedTags.clear();
   		          
	    	    	// Releases the lock taken in onPreExecute.
	    	    	getActivity().setRequestedOrientation(
	    					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				 super.onPostExecute(result);
		 
	     }//onPostExecute 
	}
	
	/**
	 * Applies changedTags to every track on the current track's album, found through MediaStore,
	 * not to the selection.
	 */
	private class UpdateAlbumTagsTask extends AsyncTask<Boolean,Void,Void>{
	     
        @Override
        protected void onPreExecute() {
        	// The boxes are unticked before the spinner appears; the other task does this in the
        	// opposite order, with the same effect.
        	updateSelectionCheckBox.setChecked(false);
        	updateAlbumCheckBox.setChecked(false);

			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getActivity().getString(R.string.mp3Tagupdate) + "\n "
					+ getActivity().getString(R.string.wait));

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setProgress(0);
			progressDialog.setMax(100);

			progressDialog.show();
			
			// The orientation is locked while the album is rewritten. It is released in
			// onPostExecute only while the spinner is still showing.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

            super.onPreExecute();
        	
    	}

		@Override
		protected Void doInBackground(Boolean... arg0) {

			Boolean albumArtChanged = arg0[0];
 			byte[] rawBitmapToSave = null;
 			Bitmap localBitmap = null;
			Bitmap scaledBitmap = null;
			
			String tempAudioId = currentAudioId();

			currentFile = fileForAudioId(tempAudioId);
			
			// The album id is read as a Long and turned into text for the track query.
			String tempAlbumId = String.valueOf(mp3TagHelper.getAlbumIdForTrack(getActivity(), tempAudioId).longValue());

			Cursor cursor = null;
 
				// This cursor lists the album's track ids, in whatever order TrackQueries returns
				// them. It is closed after the loop below.
				cursor = trackQueries.queryTrackIds(getActivity(), tempAlbumId);

			// The art is read from the current track, exactly as in UpdateAllTagsTask.
			if (albumArtChanged) {
				try {
 			
					int audioFormatCode = mp3TagHelper
							.getAudioFormatCode(getActivity(), tempAudioId);

					switch (audioFormatCode) {
 						case 1:
							localBitmap = id3v2Handler
									.getAlbumArt(currentFile);
					
						
							break;
						case 2:
							localBitmap = mp4Handler
									.getArtwork(currentFile);

							break;
						case 3:
							localBitmap = flacHandler
									.loadArtwork(currentFile);

							break;
					}// switch

					Resources tempResources = getActivity().getResources();

					scaledBitmap = Bitmap
							.createScaledBitmap(
									localBitmap,
									tempResources
											.getDimensionPixelSize(R.dimen.albumart_image_width),
									tempResources
											.getDimensionPixelSize(R.dimen.albumart_image_height),
									false);

					ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100,
							localByteArrayOutputStream);
					rawBitmapToSave = localByteArrayOutputStream.toByteArray();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			 
			// Each album track is resolved by its _ID and written with its own format code. Ids
			// with no file are skipped.
			if (cursor != null && cursor.moveToFirst()) {

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String audioId = null;
					File tempFile = null;
					int audioFormat;

					audioId = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media._ID));

					tempFile = fileForAudioId(audioId);
 
					if (tempFile != null) {
						
						audioFormat = mp3TagHelper.getAudioFormatCode(getActivity(),
								audioId);

						saveAlbumArtAndTags(tempFile, rawBitmapToSave, audioFormat);

					}

					cursor.moveToNext();
				}
				cursor.close();
			}
			return null;
		}
    	
		 @Override
	     protected void onPostExecute(Void result) {
			 	if (progressDialog!=null){
			 	   if (progressDialog.isShowing()) {
		 	        progressDialog.cancel();
 			 	    showSnackbar(getString(R.string.mp3TagupdateFinished));
	    	    	getActivity().setRequestedOrientation(
	    					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	  			 }
			 	 }
			 	// Always emptied, even when no spinner was showing.
			 	changedTags.clear();
  		          
	    	     super.onPostExecute(result);
		 
	     }//onPostExecute 
	}

	/**
	 * Writes each key present in changedTags to one file with the editor for its format code. Each
	 * field has its own try, so one failed write leaves the rest to run. It runs on a worker
	 * thread, so errors are only printed and no message box is shown.
	 */
	public void saveAlbumArtAndTags(File currentFile,byte[] rawBitmapToSave,int audioFormat)
	    {
	
	    	//ALBUMART
	    	if (changedTags.get("albumart") == "clicked")
	    	{
	    	
	    		// The art is written only when the art box was ticked and the task managed to
	    		// encode the source art.
	    		if (rawBitmapToSave != null) {
	    		
	    			try {
	
	    				switch (audioFormat) {
	    				case 1:
	    					id3v2Handler.setAlbumArt(currentFile, rawBitmapToSave);
	
	    					break;
	    				case 2:
	    					mp4Handler.setArtwork(currentFile, rawBitmapToSave);
	    					break;
	    				case 3:
	    					flacHandler.setArtwork(currentFile, rawBitmapToSave);
	    					break;
	    				}// switch
	 
	    			} catch (Exception ex) {
	    				
	    				 ex.printStackTrace();
	    			}
	    		}//if
	    	}
	
	
	    	
	    	//ALBUM
	    	if (changedTags.get("album") != null )
	    	{
 	    		
	    		try {
	    		switch (audioFormat) {
	    		case 1:
	    			id3v2Handler.setAlbum(currentFile, changedTags.get("album"));
	    			
	    			break;
	    		case 2:
	    			mp4Handler.setAlbum(currentFile, changedTags.get("album"));
	 	    		break;
	    		case 3:
	    			flacHandler.setAlbum(currentFile, changedTags.get("album"));
	    			
 	    		break;	
 	    		}
	 	    	}
	    		catch (Exception ex)
	    		{
 	    			ex.printStackTrace();
	    		}
	    	}
	
	    	//ARTIST
	    	if (changedTags.get("artist") != null)
	    	{
 	   
	    		try {
	    		switch (audioFormat) {
	    		case 1:
	    			id3v2Handler.setArtist(currentFile, changedTags.get("artist"));
	    			
 	    			break;
	    		case 2:
	    			mp4Handler.setArtist(currentFile, changedTags.get("artist"));
 	    		break;
	    		case 3:
	    			flacHandler.setArtist(currentFile, changedTags.get("artist"));

	    		break;	
	    		}
	    		}
	    		catch (Exception ex)
	    		{
 	    			ex.printStackTrace();
	    		}
	    	}
 
	    	//YEAR
	    	if (changedTags.get("year") != null)
	    	{
 	    		
	    		try {
	    		switch (audioFormat) {
	    		case 1:
	    			id3v2Handler.setYear(currentFile, changedTags.get("year"));

	    			break;
	    		case 2:
	    			mp4Handler.setYear(currentFile, changedTags.get("year"));
       	    		break;	
	    		case 3:
	    			flacHandler.setYear(currentFile, changedTags.get("year"));

	    		break;
	    		}
	    		}
	    		catch (Exception ex)
	    		{
 	    			ex.printStackTrace();
	    		}
	    	}

	    	//GENRE
 	    	if (changedTags.get("genre") != null)
	    	{
 	    		
	    		try {
	    		switch (audioFormat) {
	    		case 1:
	    			id3v2Handler.setGenre(currentFile, changedTags.get("genre"));

	    			break;
	    		case 2:
	    			mp4Handler.setGenre(currentFile, changedTags.get("genre"));
 	    		break;	
	    		case 3:
	    			flacHandler.setGenre(currentFile, changedTags.get("genre"));
  	    		break;	

	    		}
	    		}
	    		catch (Exception ex)
	    		{
	    			ex.printStackTrace();
	    		}
	    	}

	    	//COMMENT
  	    	if (changedTags.get("comment") != null)
	    	{
 	    		
	    		try {
	    		switch (audioFormat) {
	    		case 1:
	    			id3v2Handler.setComment(currentFile, changedTags.get("comment"));
	    			break;
	    		case 2:
	    			mp4Handler.setComment(currentFile, changedTags.get("comment"));
  	    		break;	
	    		case 3:
	    			flacHandler.setComment(currentFile, changedTags.get("comment"));
  	    		break;	
  	    		}
	    		}
	    		catch (Exception ex)
	    		{
 	    			ex.printStackTrace();
	    		}
	    	}
 	
	    	    	//COMPOSER
 	    	if (changedTags.get("composer") != null)
	    	{
 	    		String tempComposer;
	    		
	    		try {
 
	    			// The composer string is split on commas and semicolons, as in
	    			// saveChangedTags. ID3 gets the parts, and the other formats get the joined
	    			// string.
	    			tempComposer = changedTags.get("composer");
	    			tempComposer = tempComposer.replace(",", ";");
	    			String[] tempComposerArray = tempComposer.split(";");

	    			switch (audioFormat) {
	    			case 1:
	    				id3v2Handler.setComposers(currentFile, tempComposerArray);
	    				break;
	    			case 2:
	    				mp4Handler.setComposer(currentFile, tempComposer);
	    				break;	
 	    			case 3:
	    				flacHandler.setComposer(currentFile, tempComposer);
	    				break;	

	    			}
	    		}
	    		catch (Exception ex)
	    		{
 	    			ex.printStackTrace();
	    		}
	    	}

  
	    	//ALBUMARTIST
   	    	if (changedTags.get("albumartist") != null)
	    	{
	    		
 	    		try {
	    		switch (audioFormat) {
	    		case 1:
	    			// For ID3 the album artist goes into the band/orchestra/accompaniment frame;
	    			// the other formats use their own album artist field.
	    			id3v2Handler.setBandOrchestraAccompaniment(currentFile, changedTags.get("albumartist"));
	     	    	 break;
	    		case 2:
	    			mp4Handler.setAlbumArtist(currentFile, changedTags.get("albumartist"));
    	    		break;	
	    		case 3:
	    			flacHandler.setAlbumArtist(currentFile, changedTags.get("albumartist"));
   	    	 		break;

	    		}
	    		}
 	    		catch (Exception ex)
	    		{
 	    			ex.printStackTrace();
	    		}
	    	}
	    	
	    }
  }
