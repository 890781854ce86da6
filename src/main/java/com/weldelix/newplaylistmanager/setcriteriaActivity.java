/*
 * Lets the user build a media-store query from rule spinners and free text, then adds the matching
 * tracks to a playlist. addRule turns each rule into an SQL fragment with "?" placeholders and
 * bind values in searchValues, while genre rules become genre ids and an OR list in
 * genreSelection. createPlaylist fixes the arguments and sort order and starts loader 0, whose
 * cursor goes to processCursor. processCursor narrows the rows by genre membership, shows a picker
 * dialog and clears the rules. The dialog's callback onPlaylistPicked then runs
 * GeneratePlaylistTask on the kept matchedTracks, which appends the tracks and may export an M3U
 * file.
 */
package com.weldelix.newplaylistmanager;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.design.widget.Snackbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class setcriteriaActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks,
		DetailDialogFragment.OnPlaylistPickedListener {

	/**
	 * Carries the chosen playlist name from the background generate step to showResult on the UI
	 * thread.
	 */
	public class PlaylistResult {
		public String name;
		public String error;
	}

	private FirebaseAnalytics analytics;
	private PlaylistFileManager playlistManager = new PlaylistFileManager();
	private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
	/**
	 * Ids picked by processCursor; clearRules leaves it alone, so onPlaylistPicked and
	 * GeneratePlaylistTask can still read it after the dialog closes.
	 */
	private MatrixCursor matchedTracks;
	private final MediaStoreHelper mediaStore = new MediaStoreHelper();
	private final Context context = this;

	RelativeLayout layout;
	Spinner criteriaSpinner;
	Spinner operatorSpinner;
	Spinner andOrSpinner;
	Spinner sortSpinner;
	TextView ruleText;
	EditText freeText;
	TextView sortText;
	ImageButton tickButton;

	/**
	 * Handed to the picker dialog; processCursor empties it first, so the dialog gets an empty
	 * list beside the selectioncount.
	 */
	ArrayList<String> audioIds = new ArrayList<>();

	/**
	 * Bind values for the "?" placeholders in selection, in the order the rules were added;
	 * buildSelectionArgs copies them into selectionArgs.
	 */
	private final ArrayList<String> searchValues = new ArrayList<>();
	/**
	 * Genre ids found by genre rules; each one pairs with one "genre_id =?" term in
	 * genreSelection, in the same order, and both are used together when processCursor queries
	 * genre members.
	 */
	private final ArrayList<String> genreIds = new ArrayList<>();
	/**
	 * Audio ids of members of the matched genres; when not empty they filter the rows of the main
	 * query.
	 */
	private final ArrayList<String> matchedAudioIds = new ArrayList<>();

	/**
	 * Read by onCreateLoader when loader 0 is created; selection stays null until a non-genre rule
	 * is added.
	 */
	String sortOrder = null;
	String[] selectionArgs = null;
	String selection = null;
	String genreSelection =  "";

	/**
	 * Set only by onUserInteraction, so sort-spinner selection events that fire before the first
	 * touch or key input add no sort column.
	 */
	private boolean userInteracted;
	private final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

	private GeneratePlaylistTask playlistTask;

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
        // Loader 0 delivers the audio-id cursor built from selection, selectionArgs and sortOrder.
        this.processCursor(loader, (Cursor) cursor);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.set_criteria);

		analytics = FirebaseAnalytics.getInstance(getApplicationContext());
		analytics.setCurrentScreen(this, "setcriteriaActivity", null);

		Bundle bundle = new Bundle();
		bundle.putString("setcriteriaActivity", "setcriteriaActivity");
		analytics.logEvent("setcriteriaActivity", bundle);

		layout = (RelativeLayout) findViewById(R.id.layout);
		final ArrayAdapter<String> criteriaAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.criteria_spinner));
		criteriaSpinner = (Spinner) findViewById(R.id.criteria);

		// Each spinner takes its entries from a string-array resource; if setting an adapter
		// fails, the exception is only printed and onCreate goes on.
		try {
			criteriaSpinner.setAdapter(criteriaAdapter);
		} catch(Exception e) {
			e.printStackTrace();
		}

		final ArrayAdapter<String> operatorAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.operators));
		operatorSpinner = (Spinner) findViewById(R.id.operator);

		try {
			operatorSpinner.setAdapter(operatorAdapter);
		} catch(Exception e) {
			e.printStackTrace();
		}

		final ArrayAdapter<String> sortAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.sort_spinner));
		sortSpinner = (Spinner) findViewById(R.id.sort);

		try {
			sortSpinner.setAdapter(sortAdapter);
		} catch(Exception e) {
			e.printStackTrace();
		}

		final ArrayAdapter<String> andOrAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, getResources().getStringArray(R.array.andor));
		andOrSpinner = (Spinner) findViewById(R.id.andor);

		try {
			andOrSpinner.setAdapter(andOrAdapter);
		} catch(Exception e) {
			e.printStackTrace();
		}

		ruleText = (TextView) findViewById(R.id.rule_text);
		freeText = (EditText) findViewById(R.id.freetext);
		sortText = (TextView) findViewById(R.id.sort_text);
		tickButton = (ImageButton) findViewById(R.id.tick);
		
		// The tick button clears the search text, including any prompt the criteria listener
		// placed there.
		tickButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						freeText.setText("");
					}
		});

		// Picks a prompt and keyboard to match the criterion: numeric input for duration, track
		// number and year, text otherwise; selectAll lets the first keystroke replace the prompt.
		criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View view, int arg2, long arg3) {
				if (criteriaSpinner.getSelectedItem().toString().equals(getString(R.string.Duration))) {
					freeText.setText(getString(R.string.duration_search_string));
					freeText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else if (criteriaSpinner.getSelectedItem().toString().equals(getString(R.string.Track_Number)) ||
						criteriaSpinner.getSelectedItem().toString().equals(getString(R.string.Year))) {
					freeText.setText(getString(R.string.trackno_search_string));
					freeText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else {
					freeText.setInputType(InputType.TYPE_CLASS_TEXT);
					freeText.setText(getString(R.string.enter_search_string));
				}
				freeText.selectAll();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> clickedSpinner, View view, int arg2, long arg3) {
				if (userInteracted) {
					String sort = sortSpinner.getSelectedItem().toString();
					if (sort.equals(getString(R.string.no_sort))) {
						sortText.setText("");
					}
					else {
						// Maps the shown label to its media-store column name; a label not listed
						// here is appended as shown.
						if (sort.equals(getString(R.string.Artist)))
							sort = "artist";
						if (sort.equals(getString(R.string.Album_Artist)))
							sort = "album_artist";
						if (sort.equals(getString(R.string.Album)))
							sort = "album";
						if (sort.equals(getString(R.string.Composer)))
							sort = "composer";
						if (sort.equals(getString(R.string.Duration)))
							sort = "duration";
						if (sort.equals(getString(R.string.Track_Number)))
							sort = "track";
						if (sort.equals(getString(R.string.Track_Title)))
							sort = "title";
						if (sort.equals(getString(R.string.Year)))
							sort = "year";

						// Each column is added once; the check matches whole ", "-separated entries.
						if (!(", " + sortText.getText()).contains(", " + sort + ", ")) {
							// Example: with sort text "artist, album, ", picking Year checks ",
							// artist, album, " for ", year, ", finds none and appends "year, ".
							sortText.append(sort + ", ");
						}
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		Button button = (Button) findViewById(R.id.add_rule);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ruleText.setEnabled(false);
				
				// A rule is accepted only when text was entered, except for the null checks, which
				// take no value.
				if (freeText.getText().length() > 0 || operatorSpinner.getSelectedItem().toString().equals(getString(R.string.is_not_null))
						|| operatorSpinner.getSelectedItem().toString().equals(getString(R.string.is_null)))
					addRule();
			}
		});

		Button playlistButton = (Button) findViewById(R.id.create_playlist);
		playlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createPlaylist();
			}
		});

		Button clearButton = (Button) findViewById(R.id.clear_rules);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearRules();
				ruleText.setEnabled(false);
			}
		});

		// When the new-background preference is on, the stored large-text value is parsed as a
		// colour integer and applied to the rule and search text.
		if (selectionPrefs.isBackgroundNewSelected(this)) {
			String r = selectionPrefs.getTextViewLarge(this);
			int color = Integer.parseInt(r);
			ruleText.setTextColor(color);
			freeText.setTextColor(color);
		}

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
	/**
	 * Help opens the query help page and Up closes the activity; both then reach the superclass
	 * call, while any other item returns false unhandled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
  	  int id = item.getItemId();
  	  switch(id) {
  	  	case R.id.help:
  	  		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.customquery_url))));
  	  		break;
  	  	case android.R.id.home:
  	  		finish();
  	  		break;
  	  	default:
  	  		return false;
  	  }
  	  
  		return super.onOptionsItemSelected(item);
    }

	/**
	 * Records real input so the sort listener starts acting on selections.
	 */
	public void onUserInteraction(){
		super.onUserInteraction();
		userInteracted = true;
	}
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.customquerymenu, menu);
		return true;
	}

	/**
	 * Reads the spinners and text and turns them into one rule: the rule text shown to the user is
	 * extended, and either selection plus a bind value or, for genres, the genre id list grows.
	 * sqlWildcard and placeholderIs are the placeholders put after the operator.
	 */
	public void addRule() {
		String criteria;
		String operator;
		String value;
		String andOr;
		String ruleTextValue;
		String sqlWildcard = "?";
		String placeholderIs = "=?";

		andOrSpinner.setVisibility(View.VISIBLE);
		ruleText.setEnabled(false);

		criteria = criteriaSpinner.getSelectedItem().toString();
		operator = operatorSpinner.getSelectedItem().toString();
		andOr = andOrSpinner.getSelectedItem().toString();
		value = freeText.getText().toString().toLowerCase();
		ruleTextValue = ruleText.getText().toString();

		// For the null checks both placeholders and the value are blanked, so the rule adds no
		// bind value.
		if (operator.equals(getString(R.string.is_null)) || operator.equals(getString(R.string.is_not_null))) {
			sqlWildcard = "";
			placeholderIs = "";
			freeText.setText("");
			value = "";
		}

		// Example: "3" gives 180000; text that is not an integer, such as the blank value of a
		// null check, leaves "0".
		if (criteria.equals(getString(R.string.Duration))) {
			int ms = 0;	// Default to 0 ms
			try {
				ms = Integer.parseInt(value);
				ms = ms * 60 * 1000;	// Convert minutes to milliseconds

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			value = String.valueOf(ms);
		}

		// For the like operator the value is wrapped in % wildcards, so "rock" becomes "%rock%"
		// and matches anywhere in the column.
		if (operator.equals(getString(R.string.like))) {
			value = "%" + value + "%";
		}

		// Text columns are wrapped in lower() so the lowercased value matches case-insensitively;
		// track number, year and duration are compared as they are.
		if (criteria.equals(getString(R.string.Artist)))
			criteria = "lower(artist)";
		if (criteria.equals(getString(R.string.Album_Artist)))
			criteria = "lower(album_artist)";
		if (criteria.equals(getString(R.string.Album)))
			criteria = "lower(album)";
		if (criteria.equals(getString(R.string.Composer)))
			criteria = "lower(composer)";
		if (criteria.equals(getString(R.string.Track_Number)))
			criteria = "track";
		if (criteria.equals(getString(R.string.Track_Title)))
			criteria = "lower(title)";
		if (criteria.equals(getString(R.string.Year)))
			criteria = "year";
		if (criteria.equals(getString(R.string.Duration)))
			criteria = "duration";
		if (criteria.equals(getString(R.string.Genre)))
			criteria = "genre";

		// A rule counts as the first while the rule text is empty or still shows the prompt
		// string.
		if (ruleTextValue.equals(getString(R.string.resulting_search_string))|| ruleTextValue.length() == 0) {
			// First rule: start a new selection
			ruleText.setText("");
			ruleTextValue = criteria + " " + operator + value;
			ruleText.setText(ruleTextValue);

			// Genre rules leave selection untouched: genres are looked up by lowercased name with
			// the same operator and value, and each id found adds one " OR genre_id =?" term; two
			// matches give " OR genre_id =? OR genre_id =?" and two genreIds entries.
			if (criteria.equals("genre")) {
				String genreSearchSelection = "lower(name) " + operator + sqlWildcard;
				Cursor genres = mediaStore.findGenreCursor(context, genreSearchSelection, value);
				if (genres != null) {
					if (genres.moveToFirst()) {
						genres.moveToFirst();
						while (!genres.isAfterLast()) {
							String genreId = genres.getString(genres.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
							if (genreId != null) {
								genreIds.add(genreId);
								genreSelection = genreSelection + " OR " + MediaStore.Audio.Genres.Members.GENRE_ID + " " + placeholderIs;
							}
							genres.moveToNext();
						}
					}
					genres.close();
				}
			}
			else {
				// Assigned, not appended, because this is the first rule. A null check has no
				// placeholder, so it binds no value.
				selection = criteria + " " + operator + sqlWildcard;
				if (sqlWildcard.length() > 0) searchValues.add(value);
			}
		}
		else {
			// Further rule: append it to the existing selection
			ruleTextValue = ruleText.getText().toString() + " " + andOr + " " + criteria + " " + operator + " " + value;
			ruleText.setText(ruleTextValue);

			// Same genre lookup as for the first rule; the new ids join genreIds and
			// genreSelection.
			if (criteria.equals("genre")) {
				String genreSearchSelection = "lower(name) " + operator + sqlWildcard;
				Cursor genres = mediaStore.findGenreCursor(context, genreSearchSelection, value);
				if (genres != null) {
					if (genres.moveToFirst()) {
						genres.moveToFirst();
						while (!genres.isAfterLast()) {
							String genreId = genres.getString(genres.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
							if (genreId != null) {
								genreIds.add(genreId);
								genreSelection = genreSelection + " OR " + MediaStore.Audio.Genres.Members.GENRE_ID + " " + placeholderIs;
							}
							genres.moveToNext();
						}
					}
					genres.close();
				}
			}
			else {
				// Joined with the chosen AND/OR, or started after a first genre rule; the shown rule
				// text carries the value, the selection only its placeholder.
				selection = (selection == null ? "" : selection + " " + andOr + " ") + criteria + " " + operator + sqlWildcard;
				if (sqlWildcard.length() > 0) searchValues.add(value);
			}
		}
	}

	/**
	 * Snapshots the bind values into selectionArgs, turns the sort text into an ORDER BY list and
	 * starts loader 0, whose onCreateLoader reads these fields.
	 */
	public void createPlaylist() {

		buildSelectionArgs();
		sortOrder = sortText.getText().toString();
		// Drops the trailing ", " left by the sort listener: "artist, year, " becomes "artist,
		// year"; empty text gives null, the provider's default order.
		if (sortOrder.length() > 0)
			sortOrder = sortOrder.substring(0, sortOrder.lastIndexOf(","));
		else
			sortOrder = null;

		// initLoader reuses an existing loader 0; processCursor destroys it after each run, so the
		// next call builds its query from the current fields.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Resets the shown rules, sort text and all query state, and hides the AND/OR spinner until
	 * addRule shows it again; matchedTracks is kept because the picker callback still reads it.
	 */
	public void clearRules() {
		ruleText.setText("");
		sortText.setText("");
		selection = null;
		genreSelection = "";
		searchValues.clear();
		genreIds.clear();
		matchedAudioIds.clear();
		andOrSpinner.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override    
	public void onResume() {    
	 super.onResume();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Only id 0 is known and any other id returns null; the query asks for the audio id column
	 * alone.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;

		switch (id) {
			case 0:
			cl = new CursorLoader(this, audioUri, new String[] {
				AudioColumns._ID}, selection, selectionArgs, sortOrder);
			break;
		}

		return cl;
	}

	/**
	 * Turns the query result into matchedTracks, offers the picker dialog or a no-tracks message,
	 * then resets the rules and drops the loader.
	 */
	public void processCursor(Loader<Cursor> loader, Cursor cursor) {

		// Collect the ids of all tracks belonging to the matched genres
		if (genreIds.size() > 0) {
			matchedAudioIds.clear();
			final String trimString1 = " AND";
			final String trimString2 = " OR";
			// Strips the joiner in front of the first term: " OR genre_id =? OR genre_id =?" loses
			// 3 characters, leaving two placeholders for the two genreIds.
			if (genreSelection.startsWith(trimString1)) {
				genreSelection = genreSelection.substring(4, genreSelection.length());
			}
			if (genreSelection.startsWith(trimString2)) {
				genreSelection = genreSelection.substring(3, genreSelection.length());
			}
			// One query fetches the members of all matched genres at once.
			Cursor genreMembers = mediaStore.getGenreMembershipCursor(context, genreSelection, genreIds.toArray(new String[0]));
			if (genreMembers != null) {
				if (genreMembers.moveToFirst()) {
					genreMembers.moveToFirst();
					while (!genreMembers.isAfterLast()) {
						String audioId = genreMembers.getString(genreMembers.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.AUDIO_ID));
						matchedAudioIds.add(audioId);
						genreMembers.moveToNext();
					}
				}
				genreMembers.close();
			}
		}

		matchedTracks = new MatrixCursor(new String[] {AudioColumns._ID});
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String audio_id = cursor.getString(cursor.getColumnIndex(AudioColumns._ID));

					// With genre members found, a row is kept only if its id is among them;
					// otherwise rows are kept only when a non-genre rule set selection, so no
					// rules, or genre rules without members, yield nothing.
					if (matchedAudioIds.size() > 0) {
						if (matchedAudioIds.contains(audio_id))
							matchedTracks.newRow().add(audio_id);
					}
					else
						if (selection != null)
							matchedTracks.newRow().add(audio_id);
					cursor.moveToNext();
				}
			}
		}

		if (matchedTracks.getCount() > 0) {
			
			audioIds.clear();	// Make sure audioIds is empty
			
			// The dialog gets the match count and answers through onPlaylistPicked.
			Bundle b = new Bundle();
			b.putStringArrayList("audioIds", audioIds);
			b.putInt("selectioncount", matchedTracks.getCount());

			DetailDialogFragment detailDialog = new DetailDialogFragment();

			android.support.v4.app.FragmentManager manager = this.getSupportFragmentManager();
			detailDialog.setTargetFragment(detailDialog, 300);
			detailDialog.setArguments(b);
			detailDialog.show(manager, "detailDiag");
			ruleText.setEnabled(false);
		}
		else
			showMessageBox(getString(R.string.attention), getString(R.string.no_tracks));

		clearRules();
		
		getLoaderManager().destroyLoader(0);
	}

	public void onLoaderReset(Loader loader) {
		// The loader's cursor is not kept, so there is nothing to release here.
	}
	
	public void buildSelectionArgs() {
		selectionArgs = searchValues.toArray(new String[searchValues.size()]);
	}

	/**
	 * Shows a MessageBoxDialogFragment with its text under the "Title" and "Message" keys.
	 */
	void showMessageBox(String title, String message) {
		Bundle messageBundle = new Bundle();
		messageBundle.putString("Title", title);
		messageBundle.putString("Message", message);

		android.support.v4.app.FragmentManager manager = this.getSupportFragmentManager();
		MessageBoxDialogFragment mbFragment = new MessageBoxDialogFragment();
		mbFragment.setArguments(messageBundle);
		mbFragment.show(manager, "messageBox");
	}

	/**
	 * Shows a snackbar in onPreExecute, runs generate off the UI thread, then passes its result to
	 * showResult on the UI thread.
	 */
	private class GeneratePlaylistTask extends AsyncTask<String, Integer, PlaylistResult> {

		// Taken on the UI thread when the task is created, so a later query does not replace it.
		private final MatrixCursor tracks = matchedTracks;

		@Override
		protected PlaylistResult doInBackground(String... params) {
			return generate(params);
		}

		@Override
		protected void onPostExecute(PlaylistResult result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showSnackbar(getString(R.string.generate_playlist));
		}

		/**
		 * Looks the playlist up by name and appends every track after its current entries: with 5
		 * tracks there and 3 matched, they go to positions 5, 6 and 7. The do-while reads row 0
		 * before testing count, so it needs at least one track, which onPlaylistPicked checks; the
		 * cursor is closed at the end.
		 */
		protected PlaylistResult generate(String... params) {
			PlaylistResult result = new PlaylistResult();
			int count = tracks.getCount();
			String playlistName = params[0];
			String id;
			long playlist_id;
			int i = 0;

			result.name = playlistName;
			result.error = null;
			playlist_id = playlistManager.getPlaylistIdByName(context, playlistName);
			int pos = playlistManager.getTrackCount(context, playlist_id);

			// Add tracks to playlist
			int audioId = tracks.getColumnIndex(AudioColumns._ID);

			do {
				tracks.moveToPosition(i);
				id = tracks.getString(audioId);

				playlistManager.addTrackToPlaylist(context, id, playlist_id, pos + i);
				i++;
			} while (i < count);

			tracks.close();
			return result;
		}

		/**
		 * Looks the playlist id up again by name and, if M3U export is enabled in the preferences,
		 * exports it, showing the returned text or the exception message in a snackbar.
		 */
		protected void showResult(PlaylistResult result) {
			boolean notify = selectionPrefs.isM3uExportEnabled(context);
			long playlistId = playlistManager.getPlaylistIdByName(context, result.name);

			if (notify) {
				try {
					String exportResult = playlistManager.exportM3u(context, playlistId, getString(R.string.android));
					if(exportResult!=null) {
						showSnackbar(exportResult);
					}
				} catch (Exception e) {
					showSnackbar(e.getMessage());
					e.printStackTrace();
				}
			}
		}

	}

	private void showSnackbar(String string) {
		Snackbar.make(findViewById(android.R.id.content), string, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * A null id or "0" is rejected; otherwise the task runs when matchedTracks holds rows. If
	 * matchedTracks is still null, getCount throws, the exception is printed and count stays 0.
	 * With no tracks, the playlist is deleted by name when it holds none.
	 */
	@Override
	public void onPlaylistPicked(String name, String id, ArrayList<String> selectedIds, boolean newPlaylist) {
		int count=0;
		
		if(id!=null && !"0".equals(id)) {
			try {
				count = matchedTracks.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(count>0) {
				playlistTask = new GeneratePlaylistTask();
				playlistTask.execute(name);
			}
			else {
				showMessageBox(getString(R.string.attention), getString(R.string.no_tracks));
				try {
					long playlistId = Long.parseLong(id);
					// If playlist is empty, remove it from the database
					if (playlistManager.getTrackCount(context, playlistId) == 0)
						playlistManager.deletePlaylistByName(context, name);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
				}
			}
		}
		else
			showSnackbar(getString(R.string.invalid));
	}
}
