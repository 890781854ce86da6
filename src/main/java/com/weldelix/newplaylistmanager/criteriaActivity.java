/*
 * Lets the user pick one criterion (artist, album artist, composer, genre, year, decade, duration,
 * rating, times played, recently added or custom) and shows its distinct values as a checkable
 * list or grid. handleCriteria queries the media store or powerampData, and the populate methods
 * fill items, which refreshList sorts and hands back to the shared adapter. When the user taps add
 * to playlist, a build*Selection method turns the checked rows into the selection string and a
 * playlist picker dialog opens. onPlaylistPicked then runs SelectionTask, which turns criteriaName
 * plus selection into a WHERE clause, appends the matching tracks to the chosen playlist and
 * reports the result on the UI thread. criteriaName, selection and lastDate are shared fields, so
 * a criterion must be handled before its selection is built, and the selection must be built
 * before a playlist is picked.
 */
package com.weldelix.newplaylistmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;

/**
 * Implements both dialog callbacks: onDateChosen comes from the date picker opened for the
 * recently added criterion, and onPlaylistPicked comes from the playlist picker and starts the
 * background selection.
 */
public class criteriaActivity extends AppCompatActivity implements DatePickerDialogFragment.OnDateChosenListener,
		DetailDialogFragment.OnPlaylistPickedListener {

	/**
	 * Read from preferences in onPostCreate; "grid", "list" or any other value, which is treated
	 * as grid.
	 */
	private String viewMode;
	private View rootView;
	private AlertDialog dialog;
	private FirebaseAnalytics analytics;
	private String screenName = "criteriaActivity";

	/**
	 * Holds the last WHERE clause that SelectionTask built; it is written on the background
	 * thread.
	 */
	private String whereClause = null;
	/**
	 * Set by handleCriteria. The selection builders and SelectionTask compare it with string
	 * resources, or with the literal "pamprating" for ratings, to choose their branch.
	 */
	private String criteriaName = null;
	/**
	 * Reused by each handleCriteria branch for its query and closed once the list has been
	 * populated.
	 */
	private Cursor cursor=null;
	/**
	 * Passed to the adapter at creation. The populate methods clear and refill it, and refreshList
	 * sorts it in place before resetting the adapter.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	private AsyncListView listView;
	private AsyncGridView gridView;
	private CriteriaAdapter adapter;
	/**
	 * The activity itself, used wherever a Context is needed, including from inside SelectionTask.
	 */
	private Context context = this;
	private MediaStoreHelper mediaStore = new MediaStoreHelper();
	private TrackQueries trackQueries = new TrackQueries();
	private PlaylistFileManager playlistManager = new PlaylistFileManager();
	private TimeFormatter timeFormatter = new TimeFormatter();
	private PowerampDataManager powerampData = new PowerampDataManager();
	/**
	 * Created directly rather than started, and used only as a helper to read and write settings:
	 * layout, chosen criterion, background and M3U export.
	 */
	private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

	private ImageButton listMenuButton;
	private ImageButton gridMenuButton;
	private CheckBox mainCheckBox;

	/**
	 * Seconds value parsed from the date picker result in onDateChosen.
	 */
	private long lastDateSeconds = 0;
	/**
	 * The value handed to SelectionTask. Depending on the criterion it is a comma-terminated
	 * quoted list, a comma-terminated number list, an OR-joined duration clause or the date in
	 * seconds.
	 */
	private String selection;
	/**
	 * Date in seconds as text; it is the second task parameter and only the recently added branch
	 * reads it.
	 */
	private String lastDate;
	private SelectionTask selectionTask;
	/**
	 * Cleared in onDateChosen and put in the dialog bundle, so the picker always gets an empty
	 * list from here.
	 */
	ArrayList<String> audioIds = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Created before the views so it can be attached to both; the reset is sized to the item
        // count, which is zero at this point.
        adapter = new CriteriaAdapter(this, items);
        adapter.resetCheckedStates(adapter.getCount());

		setContentView(R.layout.listview_main_activity_grid);

		// Logs a screen event whose name, bundle key and bundle value are all screenName.
		analytics = FirebaseAnalytics.getInstance(context);
		analytics.setCurrentScreen(this, screenName, null);
		Bundle bundle = new Bundle();
		bundle.putString(screenName, screenName);
		analytics.logEvent(screenName, bundle);

		// The content frame; the menu buttons and the master checkbox are looked up from it.
		rootView = findViewById(android.R.id.content);
		listView = (AsyncListView) findViewById(R.id.list);
		gridView = (AsyncGridView) findViewById(R.id.grid);

		// Row clicks do nothing; rows are chosen through the adapter's check states instead.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// nothing
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// nothing
			}
		});

		// Also called from onResume, so a background setting changed elsewhere is picked up on
		// return.
		applyBackground();

		listMenuButton = (ImageButton) rootView.findViewById(R.id.menu_list);
		listMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showListView();
			}
		});

		gridMenuButton = (ImageButton) rootView.findViewById(R.id.menu_grid);
		gridMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGridView();
			}
		});

		// One adapter serves both views; showGridView and showListView keep only one of them
		// visible.
		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);

		registerForContextMenu(listView);
		registerForContextMenu(gridView);

		setTitle(getString(R.string.default_criteria_message));

		// The call is wrapped so that an absent action bar, which makes getSupportActionBar return
		// null, does not stop onCreate.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The criteria dialog opens right away and the list stays empty until an option is picked;
		// the dialog is kept so onDestroy can dismiss it.
		dialog = showCriteriaDialog(getCriteriaMenu());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Wired here rather than in onCreate; the checkbox is found under rootView.
		mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);
		mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// The master checkbox checks or unchecks every row at once, then redraws the rows.
				adapter.setAllChecked(mainCheckBox.isChecked());
				adapter.notifyDataSetChanged();
				if (!mainCheckBox.isChecked()) {
				}
			}
		});

		// Fast-scroll thumb hiding is only set up on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private Handler handler = new Handler();
				private AbsListView view;

				@Override public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
					// When the list goes idle, the thumb is hidden after 2000 ms; any other state
					// shows it and cancels a pending hide. For example, scrolling again one second
					// after stopping removes the queued runnable, so the thumb stays.
					if (scrollState == SCROLL_STATE_IDLE) {
						// Remembers which view to hide the thumb on; the runnable clears it after
						// use.
						this.view = scrollView;
						handler.postDelayed(hideScrollbar, 2000l);
					} else {
						scrollView.setFastScrollAlwaysVisible(true);
						handler.removeCallbacks(hideScrollbar);
					}
				}

				@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

				private Runnable hideScrollbar = new Runnable() {
					@Override
					public void run() {
						view.setFastScrollAlwaysVisible(false);
						view = null;
					}
				};
			});

			// Same thumb handling for the grid, with its own handler and runnable.
			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private Handler handler = new Handler();
				private AbsListView view;

				@Override public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
					if (scrollState == SCROLL_STATE_IDLE) {
						this.view = scrollView;
						handler.postDelayed(hideScrollbar, 2000l);
					} else {
						scrollView.setFastScrollAlwaysVisible(true);
						handler.removeCallbacks(hideScrollbar);
					}
				}

				@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

				private Runnable hideScrollbar = new Runnable() {
					@Override
					public void run() {
						view.setFastScrollAlwaysVisible(false);
						view = null;
					}
				};
			});
		}

		// Restores the saved layout, and the chosen show method writes the value back. An unknown
		// value falls back to grid.
		viewMode = preferences.getCriteriaActivityLayout(context);

		if (viewMode.equals("grid")) {
			showGridView();
		} else if (viewMode.equals("list")) {
			showListView();
		} else {
			showGridView();
		}
	}

	/**
	 * Skips empty strings and values already present; contains is a linear scan. For example,
	 * adding "Rock" twice keeps a single entry. Callers filter out null before calling.
	 */
	public void addItem(String text) {
		if (text.length() > 0 && ! items.contains(text)) {
			items.add(text);
		}
	}

	/**
	 * Sorts the items, reattaches the adapter and resets the check states to the new count, so
	 * checks from an earlier criterion do not carry over to the new values.
	 */
	public void refreshList() {
		sortStrings(items);
		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);
		adapter.resetCheckedStates(adapter.getCount());
		// force listview to repaint itself
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.criteria, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the screen, recycle reopens the criteria dialog, and add_to_playlist builds
		// the selection. Any other item returns false without calling super.
		switch (item.getItemId()) {
			case android.R.id.home :
				finish();
				break;
			case R.id.recycle :
				dialog = showCriteriaDialog(getCriteriaMenu());
				break;
			case R.id.add_to_playlist :

				// Nothing happens unless at least one row is checked.
				if (hasCheckedItems()) {
					// Decade, duration and rating each have their own format; any other criterion
					// uses the quoted list.
					if (criteriaName.equals(getString(R.string.decade))) {
						buildDecadeSelection();
					} else if (criteriaName.equals(getString(R.string.duration))) {
						buildDurationSelection();
					} else if (criteriaName.equals("pamprating")) {
						buildRatingSelection();
					}  else {
						buildQuotedSelection();
					}

					Bundle bundle = new Bundle();
					// The suggested name is criteriaName in upper case, made unique by
					// playlistManager and passed as the "path" argument.
					String playlistName = playlistManager.makeUniquePlaylistName(context, criteriaName.toUpperCase());
					bundle.putString("path", playlistName);
					FragmentManager fm = getSupportFragmentManager();

					DetailDialogFragment msgBox = new DetailDialogFragment();
					msgBox.setTargetFragment(msgBox, 300);
					msgBox.setArguments(bundle);
					// The picked playlist comes back through onPlaylistPicked.
					msgBox.show(fm, "detailDiag");
				}

				break;
			default :
				return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Joins the checked labels as SQL string literals, each followed by a comma, with single
	 * quotes doubled. For example, checking Rock and It's gives 'Rock','It''s', and SelectionTask
	 * drops the last comma and adds parentheses. If nothing is checked, selection stays null.
	 */
	public void buildQuotedSelection() {
		ArrayList<Boolean> criteriaSelection = adapter.getSelection();
		selection = null;
		for (int i = 0; i < criteriaSelection.size(); i++) {
			if (criteriaSelection.get(i)) {
				String item = adapter.getItem(i).replace("'", "''");
				if (selection == null) {
					selection = "'" + item + "',";
				} else {
					selection = selection + "'" + item + "',";
				}
			}
		}
	}

	/**
	 * Turns each checked duration label into a millisecond range joined with OR. For example, the
	 * first two labels give (duration >= 0 AND duration <= 300000) OR (duration >= 300001 AND
	 * duration <= 600000). The labels must match the ones populateDurations produces, string for
	 * string.
	 */
	public void buildDurationSelection() {
		ArrayList<Boolean> criteriaSelection = adapter.getSelection();
		selection="";
		for (int i = 0; i < criteriaSelection.size(); i++) {
			if (criteriaSelection.get(i)) {
				String item = adapter.getItem(i);
				String durationFrom=null;
				String durationTo=null;
				if (item.equals(context.getString(R.string.uptofivemins))) {
					durationFrom="0";
					durationTo="300000";
				}
				if (item.equals(context.getString(R.string.upto10mins))) {
					durationFrom="300001";
					durationTo="600000";
				}
				if (item.equals(context.getString(R.string.uptofifteenmins))) {
					durationFrom="600001";
					durationTo="900000";
				}
				if (item.equals(context.getString(R.string.uptotwentymins))) {
					durationFrom="900001";
					durationTo="1200000";
				}
				if (item.equals(context.getString(R.string.upovertwentymins))) {
					durationFrom="1200001";
					durationTo="999999999";
				}
				String duration;
				duration = "(duration >= " + durationFrom + " AND duration <= " + durationTo + ") OR ";
				selection = selection + duration;
			}
		}
		// Drops the trailing " OR "; if nothing was checked, selection stays empty.
		if (selection.endsWith(" OR ")) {
			selection = selection.substring(0, selection.lastIndexOf(" OR "));
		}
	}

	/**
	 * Expands each checked decade label into its ten years, using the label's first three
	 * characters. For example, "1980 to 1990" adds 1980,1981,…,1989, and SelectionTask turns that
	 * into YEAR IN (1980,…,1989).
	 */
	public void buildDecadeSelection() {
		ArrayList<Boolean> criteriaSelection = adapter.getSelection();
		selection="";
		String leftPart = "";
		String item = "";

		for (int i = 0; i < criteriaSelection.size(); i++) {
			if (criteriaSelection.get(i)) {
				item = adapter.getItem(i);
				if (item.length() > 3) leftPart = adapter.getItem(i).substring(0, 3);
				selection += leftPart + "0,";
				for (int j = 1; j < 10; j++) {
					selection += leftPart + j + ",";
				}
			}
		}
	}

	/**
	 * The not rated label maps to 0; any other label is a run of asterisks from populateRatings,
	 * so its length is the rating. For example, "***" adds 3,.
	 */
	public void buildRatingSelection() {
		ArrayList<Boolean> criteriaSelection = adapter.getSelection();
		selection="";
		for (int i = 0; i < criteriaSelection.size(); i++) {
			if (criteriaSelection.get(i)) {
				String item = adapter.getItem(i);
				if (item.equals(getString(R.string.not_rated))) {
					selection += "0,";
				} else {
					int numStars = item.length();
					selection += Integer.toString(numStars) + ",";
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Reapplies the background before the activity becomes visible again.
	 */
	@Override
	public void onResume(){
		applyBackground();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Dismissing the dialog here keeps it from outliving the activity's window.
		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The options array is captured so a click index maps back to its label; handleCriteria then
	 * compares that label with string resources. The dialog is stored in the field and also
	 * returned.
	 */
	public AlertDialog showCriteriaDialog(final String[] options) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.Criteria_title));
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				handleCriteria(options[item]);
			}
		});
		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Saves the choice so the next launch restores it, and tells the adapter the mode before
	 * switching which view is visible.
	 */
	public void showGridView() {
		adapter.setViewMode("grid");
		preferences.setCriteriaActivityLayout(context, "grid");
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Same as showGridView, for the list.
	 */
	public void showListView() {
		adapter.setViewMode("list");
		preferences.setCriteriaActivityLayout(context, "list");
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
	}

	public boolean hasCheckedItems() {
		boolean hasChecks = false;
		// True when any row's checked state is true; false when the adapter is null or has no
		// rows.
		if (adapter != null) hasChecks = adapter.getCheckedStates().contains(true);
		return hasChecks;
	}

	/**
	 * The if blocks are independent rather than else-if, so an option runs each branch whose label
	 * it equals. Each branch sets criteriaName, saves it, queries, then either populates the list
	 * or shows a no-details message, and closes the cursor.
	 */
	public void handleCriteria(String option) {
		
		if (option.equals(getString(R.string.Artists))) {
			criteriaName = getString(R.string.artist);
			preferences.setCriteriaSelected(context, criteriaName);
			cursor = mediaStore.getAllTracksCursor(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				try {
					int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					populateFromColumn(cursor, artistIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String msg = getString(R.string.no_details) + " " + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}
		
	   	if (option.equals(getString(R.string.Album_Artists))) {
	   		criteriaName = getString(R.string.albumartist);
	   		preferences.setCriteriaSelected(context, criteriaName);
			// Album artist values come from queryAlbumIds and are read from column 1 of that
			// cursor by position.
			cursor = trackQueries.queryAlbumIds(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				populateFromColumn(cursor, 1);
			} else {
				String msg = getString(R.string.no_details) + " " + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}
		
	   	if (option.equals(getString(R.string.Composer))) {
	   		criteriaName = getString(R.string.composer);
	   		preferences.setCriteriaSelected(context, criteriaName);
			cursor = mediaStore.getAllTracksCursor(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				try {
					int composerIndex = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
					populateFromColumn(cursor, composerIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String msg = getString(R.string.no_details) + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}
		
	   	if (option.equals(getString(R.string.Genre))) {
	   		criteriaName = getString(R.string.genre);
	   		preferences.setCriteriaSelected(context, criteriaName);
			// Genres come from a genre cursor rather than the track cursor; populateFromGenre
			// filters out empty genres.
			cursor = mediaStore.getGenresCursor(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				try {
					populateFromGenre(cursor);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String msg = getString(R.string.no_details) + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}
		
	   	if (option.equals(getString(R.string.Year))) {
	   		criteriaName = getString(R.string.year);
	   		preferences.setCriteriaSelected(context, criteriaName);
			cursor = mediaStore.getAllTracksCursor(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				try {
					// The cursor is closed inside both the try and the catch, and again after the
					// branch.
					int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
					populateFromColumn(cursor, columnIndex);
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					cursor.close();
				}
			} else {
				String msg = getString(R.string.no_details) + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}
		
	   	if (option.equals(getString(R.string.Decade))) {
	   		criteriaName = getString(R.string.decade);
	   		preferences.setCriteriaSelected(context, criteriaName);
			cursor = mediaStore.getAllTracksCursor(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				try {
					int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
					populateDecades(cursor, columnIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String msg = getString(R.string.no_details) + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}
		
	   	if (option.equals(getString(R.string.Duration))) {
	   		criteriaName = getString(R.string.duration);
	   		preferences.setCriteriaSelected(context, criteriaName);
			cursor = mediaStore.getAllTracksCursor(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
				populateDurations(cursor, columnIndex);
			} else {
				String msg = getString(R.string.no_details) + " " + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}

		if (option.equals(getString(R.string.Rating))) {
			// The literal "pamprating" serves as the criterion key, the title and the column name
			// read from the rated-files cursor.
			criteriaName = "pamprating";
			preferences.setCriteriaSelected(context, criteriaName);
			cursor = powerampData.queryRatedFiles(context);
			if (cursor != null && cursor.getCount() > 0) {
				setTitle(criteriaName);
				try {
					int columnIndex = cursor.getColumnIndex(criteriaName);
					populateRatings(cursor, columnIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String msg = getString(R.string.no_details) + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}

		if (option.equals(getString(R.string.Played))) {
			criteriaName = getString(R.string.times_played);
			preferences.setCriteriaSelected(context, criteriaName);
			// Play counts use the same queryRatedFiles cursor as ratings, read from the
			// "times_played" column.
			cursor = powerampData.queryRatedFiles(context);
			if (cursor != null && cursor.getCount()>0) {
				setTitle(criteriaName);
				try {
					int columnIndex = cursor.getColumnIndex("times_played");
					populatePlayCounts(cursor, columnIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String msg = getString(R.string.no_details) + criteriaName;
				showMessageBox(getString(R.string.attention), msg);
			}
			if (cursor != null) cursor.close();
		}

		if (option.equals(getString(R.string.Recently_Added))) {
			criteriaName = getString(R.string.recently_added);
	   		preferences.setCriteriaSelected(context, criteriaName);
			// The flow continues in onDateChosen. The picker is shown with the platform fragment
			// manager, not the support one.
			new DatePickerDialogFragment().show(getFragmentManager(), "datePicker");
		}

		if (option.equals(getString(R.string.Custom))) {
			criteriaName = getString(R.string.Custom);
			preferences.setCriteriaSelected(context, criteriaName);
			// Custom criteria are handled by setcriteriaActivity; nothing more happens on this
			// screen.
			Intent intent = new Intent(this, setcriteriaActivity.class);
			startActivity(intent);
		}
	}
	  
  	/**
  	 * Builds a one-column _id cursor with one row per file row whose name matches a media store
  	 * DISPLAY_NAME, holding that track's _ID. It returns null when filesCursor is null or empty, and
  	 * it closes filesCursor only when it had rows.
  	 */
  	public Cursor toPowerampCursor(Cursor filesCursor) {
  		Cursor powerampCursor = null;
	  	//Convert filesCursor to a powerampCursor
  		String[] columNameArray;
  		MatrixCursor matrixCursor;
		if (filesCursor != null && filesCursor.moveToFirst()) {
			columNameArray = new String[] {"_id"};
			matrixCursor = new MatrixCursor(columNameArray);
	    	// "pampname" holds a file name, which is matched exactly against the media store
	    	// DISPLAY_NAME.
	    	int filesIndex = filesCursor.getColumnIndex("pampname");

			// Run through files and create a mediastore cursor
			filesCursor.moveToFirst();
			while ( !filesCursor.isAfterLast() ) {
				String fileName = filesCursor.getString(filesIndex);
				String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
				String[] args = new String[1];
				args[0] = fileName;
				// Runs one media store query per file row; only the first matching track adds a
				// row.
				Cursor mCursor = mediaStore.getTracksCursor(context, selection, args);
				if (mCursor != null) {
					try {
						if (mCursor.moveToFirst()) {
							String powerampId = mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
							MatrixCursor.RowBuilder builder = matrixCursor.newRow();
							builder.add(powerampId);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mCursor.close();
				}
				filesCursor.moveToNext();
			}
			powerampCursor = matrixCursor;
			// The input cursor is closed here once it has been read.
			filesCursor.close();
	  	}
	  	return powerampCursor;
  	}
   
	/**
	 * Collects each distinct non-null value in the column, then refreshes. For example, the
	 * artists A, B, A and null give the list A, B.
	 */
	void populateFromColumn(final Cursor cursor, int columnIndex) {
		int rowCount = cursor.getCount();
		String item = null;
		items.clear();
		
		if (rowCount > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					item = cursor.getString(columnIndex);
					if (item != null) {
						addItem(item);
					}
				} catch (NullPointerException e) {
					System.out.println(e);
				}
				cursor.moveToNext();
			}
		}
		refreshList();
	}
	
	/**
	 * Adds a genre name only when countGenreMembers reports at least one member, which costs one
	 * extra query per genre row. An _ID that does not parse leaves the id at 0.
	 */
	void populateFromGenre(final Cursor cursor) {
		int rowCount = cursor.getCount();
		String item = "";
		items.clear();
		if (rowCount > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					item = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
					String genreId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
					long longGenreID = 0;
					try {
						longGenreID = Long.valueOf(genreId);
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					int numMembers = mediaStore.countGenreMembers(context, longGenreID);
					if (item != null && numMembers > 0) addItem(item);
				} catch (NullPointerException e) {
					System.out.println(e);
				}
				cursor.moveToNext();
			}
		}
		refreshList();
	}

	/**
	 * Buckets each year into its decade label. For example, 1987 gives 1980, so the label is "1980
	 * <to> 1990". A null year is skipped, and text that does not parse counts as 1900.
	 */
	public void populateDecades(final Cursor cursor, int columnIndex) {
		int rowCount = cursor.getCount();
		int year = 1900;
		String item = "";
		String yearString = null;
		items.clear();
		if (rowCount > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					yearString = cursor.getString(columnIndex);
					item = cursor.getString(0);
					
					if (yearString != null) {
						year = 1900;
						
						try {
							year = Integer.parseInt(yearString);
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
						
						int decade = (year / 10) * 10;
						String from = String.valueOf(decade);
						String to = String.valueOf(decade + 10);
						String period = from + " " + getString(R.string.to) + " " + to;
						addItem(period);
					}
					
				} catch (NullPointerException e) {
					System.out.println(e);
				}
				cursor.moveToNext();
			}
		}
		refreshList();
	}
	
	/**
	 * Buckets track lengths in milliseconds. For example, 245000 falls into the up to five minutes
	 * bucket and 420000 into the up to ten minutes bucket. The five ranges cover every int, so
	 * item is never null when it is added.
	 */
	public void populateDurations(Cursor cursor, int columnIndex) {
		int rowCount = cursor.getCount();
		String item = "";
		String durationString = "";
		
		items.clear();
		
		if (rowCount > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					durationString = cursor.getString(columnIndex);
					item = null;
					if (durationString != null) {
						int duration = Integer.parseInt(durationString);

						// 300000 ms is five minutes; each following boundary adds another 300000
						// ms, and anything over 1200000 ms is the last bucket.
						if (duration <= 300000) 							 item = getString(R.string.uptofivemins);
						if (duration >= 300001 && duration <= 600000) 	 item = getString(R.string.upto10mins);
						if (duration >= 600001 && duration <= 900000) 	 item = getString(R.string.uptofifteenmins);
						if (duration >= 900001 && duration <= 1200000) 	 item = getString(R.string.uptotwentymins);
						if (duration > 1200000) 						 item = getString(R.string.upovertwentymins);
						
						addItem(item);
					}
				} catch (NullPointerException e) {
					System.out.println(e);
				}
				cursor.moveToNext();
			}
		}
		refreshList();
	}

	/**
	 * Sorts in place, ignoring case, by comparing each position with every later one and swapping
	 * when the later value is smaller, which takes O(n²) comparisons. For example, b, A, c: i=0
	 * swaps with A, giving A, b, c, and no further swaps follow.
	 */
	public void sortStrings(ArrayList<String> arrStrings) {
		String temp;
		for (int i = 0; i < arrStrings.size(); i++) {
			for (int j = i + 1; j < arrStrings.size(); j++) {
				if (arrStrings.get(j).compareToIgnoreCase(arrStrings.get(i)) < 0) {
					temp = arrStrings.get(i);
					arrStrings.set(i, arrStrings.get(j));
					arrStrings.set(j, temp);
				}
			}
		}
	}

	/**
	 * Turns each rating into a label: 0 becomes the not rated text and n becomes n asterisks, for
	 * example 4 gives "****". For 0 the asterisk loop does not run, so the label stays the not
	 * rated text.
	 */
	public void populateRatings(Cursor cursor, int columnIndex) {
		int rowCount = cursor.getCount();
		int numStars = 0;
		String item = "";
		String ratingString = null;
		items.clear();
		if (rowCount > 0 && cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					ratingString = cursor.getString(columnIndex);
					numStars = Integer.parseInt(ratingString);

					if (ratingString != null) {
						item = "";
						if (numStars == 0)
							item = getString(R.string.not_rated);
						for (int i = 1; i < numStars + 1; i++) {
							item += "*";
						}
						addItem(item);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				cursor.moveToNext();
			}
		}
		refreshList();
	}

	/**
	 * Adds each distinct play count as its raw text, with no bucketing.
	 */
	public void populatePlayCounts(Cursor cursor, int columnIndex) {
		int rowCount = cursor.getCount();
    	String item = null;
		items.clear();
		if (rowCount > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					item = cursor.getString(columnIndex);
					if (item != null) {
						addItem(item);
					}
				} catch (NullPointerException e) {
					System.out.println(e);
				}
				cursor.moveToNext();
			}
		}
		refreshList();
	}



	/**
	 * Uses the criteria_poweramp_menu array when powerampData reports the player is installed,
	 * otherwise criteria_android_menu.
	 */
	public String[] getCriteriaMenu() {
		return powerampData.isPowerampInstalled(context) ? context.getResources().getStringArray(R.array.criteria_poweramp_menu) : context.getResources().getStringArray(R.array.criteria_android_menu);
	}

	public void showMessageBox(String title, String msg) {
		// MessageBoxDialogFragment reads its content from the "Title" and "Message" keys.
		Bundle bundle = new Bundle();
		bundle.putString("Title", title);
		bundle.putString("Message", msg);
		FragmentManager fm = getSupportFragmentManager();

		MessageBoxDialogFragment msgBox = new MessageBoxDialogFragment();
		msgBox.setArguments(bundle);
		msgBox.show(fm, "messageBox");
	}

	private void showSnackbar(String msg) {
		Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
	}

	/**
	 * A non-null name marks success and label is the message to show; error is set when no tracks
	 * matched.
	 */
	public class SelectionResult {
		public String name;
		public String label;
		public String error;
	}

	/**
	 * Raw AsyncTask. The parameters are {name, lastDate, selection}; runSelection runs on the
	 * background thread and showResult runs on the UI thread.
	 */
	class SelectionTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return	runSelection((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((SelectionResult) result);
		}

		protected SelectionResult runSelection(String... params) {
			Cursor cursor = null;
			String name = params[0];
			String dateAdded = params[1];
			String selection = params[2];

			SelectionResult selectionResult = new SelectionResult();
			selectionResult.name = null;
			selectionResult.label = null;

			// For genres, the quoted name list finds the matching genres, and every member _ID of
			// each one is collected into a one-column MatrixCursor.
			if (criteriaName.equals(getString(R.string.genre))) {
				MatrixCursor members = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID});
				// Cuts at the last comma and wraps the rest in parentheses. For example,
				// 'Rock','Jazz', becomes ('Rock','Jazz').
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = MediaStore.Audio.Genres.NAME + " IN " + selection;
				Cursor genreCursor = mediaStore.getGenreCursor(context, whereClause);

				if (genreCursor != null && genreCursor.moveToFirst()) {
					genreCursor.moveToFirst();
					while (!genreCursor.isAfterLast()) {
						try {
							long genreId = Long.valueOf(genreCursor.getString(genreCursor.getColumnIndex(MediaStore.Audio.Genres._ID)));
							Cursor genreMembersCursor = mediaStore.getGenreMembersCursor(context, genreId);

							if (genreMembersCursor != null && genreMembersCursor.moveToFirst()) {
								genreMembersCursor.moveToFirst();

								while (!genreMembersCursor.isAfterLast()) {
									MatrixCursor.RowBuilder builder = members.newRow();
									builder.add(genreMembersCursor.getString(genreMembersCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
									genreMembersCursor.moveToNext();
								}
								genreMembersCursor.close();
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						genreCursor.moveToNext();
					}

					genreCursor.close();
					members.close();

					cursor = members;
				} else if (genreCursor != null) {
					genreCursor.close();
				}
			}

			// Decade years become a numeric IN list on the YEAR column.
			if (criteriaName.equals(getString(R.string.decade))) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = MediaStore.Audio.Media.YEAR + " IN " + selection;
				cursor = mediaStore.getTracksCursorForSelection(context, whereClause);
			}

			if (criteriaName.equals(getString(R.string.duration))) {
				// The duration selection is already a complete WHERE clause, so it is used without
				// arguments.
				whereClause = selection;
				cursor = mediaStore.getTracksCursor(context, whereClause, null);
			}

			if (criteriaName.equals(getString(R.string.artist))) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = MediaStore.Audio.Media.ARTIST + " IN " + selection;
				cursor = mediaStore.getTracksCursorForSelection(context, whereClause);
			}

			if (criteriaName.equals(getString(R.string.albumartist))) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = "album_artist IN " + selection;
				cursor = mediaStore.getTracksCursorForSelection(context, whereClause);
			}

			if (criteriaName.equals(getString(R.string.year))) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = MediaStore.Audio.Media.YEAR + " IN " + selection;
				cursor = mediaStore.getTracksCursorForSelection(context, whereClause);
			}

			if (criteriaName.equals(getString(R.string.composer))) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = MediaStore.Audio.Media.COMPOSER + " IN " + selection;
				cursor = mediaStore.getTracksCursorForSelection(context, whereClause);
			}

			if (criteriaName.equals(getString(R.string.recently_added))) {
				// The date is bound as an argument, so unlike the IN lists it needs no quoting.
				whereClause = MediaStore.Audio.Media.DATE_ADDED + " >= ?";
				String[] args = new String[1];
				args[0] = dateAdded;
				cursor = mediaStore.getTracksCursor(context, whereClause, args);
			}

			// Ratings filter the player's file table, for example rating IN (0,3); the matches are
			// mapped to media store ids by toPowerampCursor.
			if (criteriaName.equals("pamprating")) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				whereClause = "rating IN " + selection;
				Cursor filesCursor = powerampData.queryFilesByName(context, whereClause, null);
				filesCursor.getCount();
				if (filesCursor != null && filesCursor.moveToFirst()) {
					cursor = toPowerampCursor(filesCursor);
					cursor.close();
					filesCursor.close();
				} else {
					showMessageBox(getString(R.string.attention), getString(R.string.no_music));
					if (filesCursor != null) filesCursor.close();
				}
			}

			if (criteriaName.equals(getString(R.string.times_played))) {
				selection = "(" + selection.substring(0, selection.lastIndexOf(",")) + ")";
				// Play counts filter the same file table on played_times.
				whereClause = "played_times IN " + selection;
				Cursor filesCursor = powerampData.queryFilesByName(context, whereClause, null);
				if (filesCursor != null && filesCursor.moveToFirst()) {
					Cursor powerampCursor = toPowerampCursor(filesCursor);
					if (powerampCursor != null) {
						cursor = powerampCursor;
						cursor.close();
					}
					filesCursor.close();
				} else {
					showMessageBox(getString(R.string.attention), getString(R.string.no_music));
					if (filesCursor != null) filesCursor.close();
				}
			}

			// index counts processed rows; rowCount is fixed before the loop.
			int index = 0;
			int rowCount = 0;

			if (cursor != null && cursor.getCount() > 0) {

				rowCount = cursor.getCount();
                selectionResult.name = name;
                // The label reads as: selected, the row count, tracks, for, and the criterion
                // name.
                selectionResult.label = getString(R.string.selected) + " " + rowCount + " " + getString(R.string.Tracks) + " " + getString(R.string.For) + " " + criteriaName;
				String idColumn = MediaStore.Audio.Media._ID;
				String playListId = playlistManager.findPlaylistId(context, name);
				// The playlist id is looked up by name and parsed to an int.
				int playlistId = Integer.parseInt(playListId);
				int idColumn0 = cursor.getColumnIndex(idColumn);

				// Tracks are added after the playlist's current tracks, in cursor order. A row that
				// throws NumberFormatException still advances index, so the loop always ends after
				// rowCount tries.
				int pos = playlistManager.getTrackCount(context, playlistId);
				do {
					try {
						cursor.moveToPosition(index);
						String audioId = cursor.getString(idColumn0);
						playlistManager.addTrackToPlaylist(context, audioId, playlistId, pos + index);
						index++;
					} catch (NumberFormatException e) {
						System.out.println(e);
						index++;
					}
				} while (index < rowCount);
				// The result cursor is closed only after every row has been added.
				cursor.close();
			} else {
				// When there are no matching tracks, the picked playlist is removed only if empty.
				// result.name stays null, which makes showResult show the warning instead of the
				// snackbar.
				if (playlistManager.getTrackCount(context, playlistManager.getPlaylistIdByName(context, name)) == 0)
					playlistManager.deletePlaylistByName(context, name);
				selectionResult.error = context.getString(R.string.no_tracks);
				// cursor is null when no branch produced one, so the close is wrapped.
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return selectionResult;
		}

		/**
		 * On success, shows the label, clears every check including the master box, sets the title
		 * to the label and, when M3U export is on and the playlist id is nonzero, exports it and
		 * shows the returned message or the exception message. Otherwise shows the no tracks
		 * warning.
		 */
		protected void showResult(SelectionResult result) {
			if (result.name != null) {
				showSnackbar(result.label);
			    adapter.setAllChecked(false);
			    mainCheckBox.setChecked(false);
			    adapter.notifyDataSetChanged();
			    setTitle(result.label);
			    long playlistId = playlistManager.getPlaylistIdByName(context, result.name);
				if (playlistId != 0 && preferences.isM3uExportEnabled(context)) {
					try {
						String msg = playlistManager.exportM3u(context, Long.valueOf(playlistId), getString(R.string.android));
						if (msg != null) {
							showSnackbar(msg);
						}
					} catch (Exception e) {
						showSnackbar(e.getMessage());
						e.printStackTrace();
					}
				}
			} else {
				showMessageBox(context.getString(R.string.warning), getString(R.string.no_tracks));
			}
		}
	}

	/**
	 * A custom color is stored as a long in decimal text and cast to an int ARGB value. For
	 * example, "4294901760" (0xFFFF0000) becomes -65536, which is opaque red; text that does not
	 * parse gives 0. Otherwise the shadow_left drawable is looked up by name.
	 */
	public void applyBackground() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.mainlayout);
		boolean hasBackgroundColor = preferences.isBackgroundNewSelected(context);
		if (hasBackgroundColor) {
			String backgroundColor = preferences.getNewBackgroundSelected(context);
			long longColor=0;
			try {
				longColor = Long.parseLong(backgroundColor);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			int color = (int)longColor;
			if (rl!=null) rl.setBackgroundColor(color);
		} else { // revert to standard background
			int drawable = context.getResources().getIdentifier("shadow_left", "drawable", context.getPackageName());
			if (rl!=null) rl.setBackgroundResource(drawable);
		}
	}

	/**
	 * An empty result means no date was chosen and nothing happens. Otherwise the parsed seconds
	 * are stored as text in both selection and lastDate, which onPlaylistPicked later passes to
	 * SelectionTask.
	 */
	@Override
	public void onDateChosen(String result) {
		if (result.length() > 0) {
			lastDateSeconds = timeFormatter.parseDate(result);
			
			try {
				selection = Long.toString(lastDateSeconds);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			lastDate = selection;
			// The picker receives an empty id list from this path.
			audioIds.clear();

			Bundle bundle = new Bundle();
			bundle.putStringArrayList("audioIds", audioIds);
			// The suggested name is the recently added text in upper case; unlike the menu path,
			// it is not made unique here.
			String playlistName = getString(R.string.recently_added).toUpperCase();
			bundle.putString("path", playlistName);

			FragmentManager fm = getSupportFragmentManager();
			DetailDialogFragment msgBox = new DetailDialogFragment();
			msgBox.setTargetFragment(msgBox, 300);
			msgBox.setArguments(bundle);
			msgBox.show(fm, "detailDiag");
		}
	}

	@Override
	public void onPlaylistPicked(String name, String path, ArrayList<String> audioIds, boolean isNew) {
		// A null path or "0" is rejected. A new task is created each time because an AsyncTask can
		// run only once, and lastDate is null unless a date was chosen earlier.
		if (path != null && !path.equals("0")) {
			selectionTask = new SelectionTask();
			selectionTask.execute(new String[]{name, lastDate, selection});
		} else {
			showSnackbar(getString(R.string.invalid));
		}
	}
}
