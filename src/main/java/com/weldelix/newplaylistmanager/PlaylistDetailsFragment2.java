/*
 * Shows the tracks of one playlist, whose id arrives in the "playlist_Id" argument, in a list view
 * and a grid view that share one adapter. Loader 0 queries dataSource.playlistFilesUri for the
 * file, album, artist and folder columns under "pamp" aliases, in playlist entry order.
 * onLoadFinished hands the cursor to the adapter, rebuilds its section letters and resets its
 * check flags to the row count. Menu actions work on the ticked rows: they either delete those
 * files from storage after confirmation, or resolve them to audio ids and open an edit dialog.
 * Tapping a row opens a playback dialog, and the list or grid choice is saved in preferences.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.AsyncListView;

public class PlaylistDetailsFragment2 extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private static String TAG = "PwrampPlistDetailsFrag";
	private PlaylistDetailsAdapter2 adapter;
	private OnTracksDeletedListener listener;
	private SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();
	private View rootView;
	private AsyncGridView gridView;
	private AsyncListView listView;
	private ImageButton gridMenuButton;
	private ImageButton listMenuButton;
	private String viewMode;
	private CheckBox mainCheckBox;
	private FirebaseAnalytics analytics;
	private PlaylistFileManager stateHelper = new PlaylistFileManager();

	private MediaStoreHelper pathResolver = new MediaStoreHelper();

	private PowerampDataManager dataSource = new PowerampDataManager();


	public String sortOrder;
	/**
	 * Holds the audio ids returned by the resolver rather than paths; collectCheckedPaths fills it
	 * and the edit dialog receives it as "audioIds".
	 */
	ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * The adapter and the handlers here read columns by these aliases, so renaming one makes
	 * getColumnIndex return -1 for it.
	 */
	private String[] projection;
	/**
	 * Joined directly into the loader selection; when it is null, no title is set.
	 */
	String playlistId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if (null != args) {
			if (args.containsKey("playlist_Id")) {
				playlistId = args.getString("playlist_Id");

			}
		}

		projection = new String[] { "folder_playlists._id",
				                        "albums._id as pampalbumid",
				                        "folder_files._id as pampid",
				                        "folder_files.track_number",
				                        "folder_files.name as pampname",
				                        "albums.album as pampalbum",
				                        "folder_files.year as pampyear",
				                        "artists.artist as pampartist",
				                        "folder_files.rating as pamprating",
				                        "folder_files.played_times as times_played",
				                        "folder_files.played_at as played_at",
				                        "folder_files.duration as pampduration",
				                        "folders.path as pamppath",
				                        "folder_playlist_entries.sort",
				                        "folder_files.updated_at"

		};

		// Keeps rows in the playlist's own entry order.
		sortOrder = "folder_playlist_entries.sort";

		setHasOptionsMenu(true);

		// Logs one event per onCreate, using TAG both as the event name and as the only parameter.
		analytics = FirebaseAnalytics.getInstance(getContext());

		analytics.setCurrentScreen(getActivity(), TAG, null/* class override */);

		Bundle bundle = new Bundle();

		bundle.putString(TAG, TAG);

		analytics.logEvent(TAG, bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.listview_main_activity_grid, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		listView = (AsyncListView) getView().findViewById(R.id.list);

		gridView = (AsyncGridView) getView().findViewById(R.id.grid);

		// One adapter backs both views, so check flags and view mode are shared between list and
		// grid.
		adapter = new PlaylistDetailsAdapter2(getActivity().getBaseContext());

		adapter.areAllItemsEnabled();

		if (playlistId != null) {
			updateTitle(playlistId);
		}

		// Keeps this instance and its fields across configuration changes instead of recreating
		// the fragment.
		setRetainInstance(true);

		mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);

		// Sets every row flag to the main box's state and redraws. The listener fires only on an
		// actual change, so unchecking the main box later clears all flags only if it was checked.
		mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				adapter.setAllChecked(mainCheckBox.isChecked());
				adapter.notifyDataSetChanged();
			}
		});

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

		// onCreateContextMenu only calls super, so no context menu items are added here.
		registerForContextMenu(listView);
		registerForContextMenu(gridView);

		listView.setAdapter(adapter);
		gridView.setAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Id 0 matches the only case onCreateLoader builds. The adapter already exists from
		// onViewCreated, which onLoadFinished relies on.
		getLoaderManager().initLoader(0, null, this);

		// Album art is preloaded 14 items ahead on 4 threads; each view gets its own ItemManager
		// from the same builder.
		SongArtImageLoader artLoader = new SongArtImageLoader(getActivity());

		org.lucasr.smoothie.ItemManager.Builder builder = new org.lucasr.smoothie.ItemManager.Builder(artLoader);

		builder.setPreloadItemsEnabled(true);

		builder.setPreloadItemsCount(14);

		builder.setThreadPoolSize(4);

		listView.setItemManager(builder.build());

		listView.setOnItemClickListener(this);

		gridView.setItemManager(builder.build());

		gridView.setOnItemClickListener(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// While scrolling, the fast-scroll bar is forced visible. Once scrolling goes idle it
			// is hidden 2000 ms later, and a new scroll cancels a pending hide.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				private AbsListView scrollingView;
				private Handler handler = new Handler();
				private Runnable hideScrollbarTask = new Runnable() {
					public void run() {
						scrollingView.setFastScrollAlwaysVisible(false);
						scrollingView = null;
					}
				};

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						view.setFastScrollAlwaysVisible(true);
						handler.removeCallbacks(hideScrollbarTask);
					} else {
						this.scrollingView = view;
						handler.postDelayed(hideScrollbarTask, 2000);
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});

			gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

				private AbsListView scrollingView;
				private Handler handler = new Handler();
				private Runnable hideScrollbarTask = new Runnable() {
					public void run() {
						scrollingView.setFastScrollAlwaysVisible(false);
						scrollingView = null;
					}
				};

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						view.setFastScrollAlwaysVisible(true);
						handler.removeCallbacks(hideScrollbarTask);
					} else {
						this.scrollingView = view;
						handler.postDelayed(hideScrollbarTask, 2000);
					}
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});

			if (getActivity().findViewById(R.id.detailContainer) == null) { // only in single-pane layout
				updateBackground();
			}
		}

		// Any value other than "grid" or "list" calls neither method and leaves both views as the
		// layout defines them.
		viewMode = prefs.getPowerampPlaylistLayout(getActivity());

		if (viewMode.equals("grid")) {
			showGridView();
		}

		if (viewMode.equals("list")) {
			showListView();
		}
	}

	/**
	 * For id 0 this returns a new CursorLoader over dataSource.playlistFilesUri; any other id returns null.
	 */
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		android.support.v4.content.Loader<Cursor> cl = null;

		// For playlist id "5" this gives "folder_playlists._id =5".
		String selection = "folder_playlists._id =" + playlistId;

		switch (id) {

		case 0:

			cl = new android.support.v4.content.CursorLoader(this.getActivity(), dataSource.playlistFilesUri, projection, selection, null, sortOrder);

			break;

		}

		return cl;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
		// The cursor field and the section index are set from the same cursor that was swapped in.
		// The flags are sized by getCount, which is 0 when the cursor is null.
		adapter.swapCursor(cursor);
		if (cursor != null) {
			adapter.cursor = cursor;
			adapter.rebuildSectionIndex();	
		}
		adapter.resetCheckStates(adapter.getCount());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
		// changeCursor also closes the previous cursor, unlike swapCursor.
		adapter.changeCursor(null);
	}

	private void showDeleteConfirmation() {

		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
		dialog.setTitle(getString(R.string.delete_tracks_from_sdcard));
		TextView text = (TextView) dialog.findViewById(R.id.commentText);
		text.setText(getString(R.string.sure));
		Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);

		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The flags are read by cursor position, so flag n decides row n while the loop
				// walks from the first row.
				ArrayList<Boolean> states = adapter.getCheckStates();
				boolean failed = false;

				Cursor cursor = adapter.getCursor();

				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {

					if (states.get(cursor.getPosition())) {

						int pathColumnIndex = cursor.getColumnIndex("pamppath");

						String trackName = cursor.getString(cursor.getColumnIndex("pampname"));

						// The file is rebuilt from folder path and file name, e.g. "folder" + "/"
						// + "song.mp3" gives "folder/song.mp3".
						String path = cursor.getString(pathColumnIndex) + "/" + trackName;

						File file = new File(path);

						// Files that no longer exist are skipped without marking a failure. A
						// delete that returns false or throws sets failed, so at most one snackbar
						// follows the loop.
						if (file != null && file.exists()) {
							try {
								if (!file.delete()) {
									failed = true;
								}
							} catch (Exception e) {
								e.printStackTrace();
								failed = true;
							}
						}
					}
					cursor.moveToNext();
				}
				if (failed) {
					showSnackbar(getString(R.string.unable_to_delete_tracks_from_sdcard));
				}
				// The host is told after the loop whether or not some deletions failed; then the
				// flags are cleared and the main box unchecked.
				if (listener != null) {
					listener.onTracksDeleted();
				}
				adapter.resetCheckStates(adapter.getCount());
				adapter.notifyDataSetChanged();
				mainCheckBox.setChecked(false);
				dialog.dismiss();
			}
		});
		Button dialogBbutton = (Button) dialog.findViewById(R.id.cancelbutton);

		dialogBbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancelling also clears every tick, so a selection does not outlive the dialog.
				adapter.resetCheckStates(adapter.getCount());
				adapter.notifyDataSetChanged();
				mainCheckBox.setChecked(false);

				dialog.dismiss();
			}

		});
		dialog.show();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.poweramp_menu_checked_tracks, menu);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Menu items are handled only while this fragment's user-visible hint is set.
		if (getUserVisibleHint()) {

			switch (item.getItemId()) {

			case R.id.poweramp_delete_tracks_from_sdcard:

				if (hasCheckedItems()) {

					showDeleteConfirmation();

				} else {
					showSnackbar(getString(R.string.nothing_ticked));
				}

				break;

			case R.id.poweramp_editmp3:

				if (hasCheckedItems()) {

					Cursor cursor = adapter.getCursor();

					cursor.getCount();

					// This must run before resetCheckStates, because it reads the flags that the
					// reset clears.
					collectCheckedPaths(cursor);

					adapter.resetCheckStates(adapter.getCount());
					adapter.notifyDataSetChanged();

					Bundle audioIdArgs = new Bundle();

					audioIdArgs.putStringArrayList("audioIds", selectedPaths);

					Mp3EditDialog mp3EditDialog = new Mp3EditDialog();

					android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();

					android.support.v4.app.Fragment prev = fm.findFragmentByTag("mp3Diag");

					android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();

					// Any earlier "mp3Diag" dialog is removed in its own transaction before the
					// new one is shown under that tag.
					if (prev != null) {

						ft.remove(prev);

						ft.addToBackStack((String) null);

						ft.commit();
					}

					mp3EditDialog.setArguments(audioIdArgs);

					mp3EditDialog.show(fm, "mp3Diag");

					mainCheckBox.setChecked(false);

				} else {
					showSnackbar(getString(R.string.nothing_ticked));
				}

				break;

			case android.R.id.home:

				getActivity().finish();

				break;
			}
		}
		// super is called for every item, including the ones handled above, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint()) {
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * index starts at 0 and advances with each row, so it stays equal to the cursor position used
	 * by the flags. A null or empty cursor leaves selectedPaths empty.
	 */
	public void collectCheckedPaths(Cursor cursor) {
		selectedPaths.clear();
		String checkedPath = null;
		int index = 0;
		int indexName;

		if ((cursor != null) && (cursor.moveToFirst())) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				indexName = cursor.getColumnIndex("pampname");
				String name = cursor.getString(indexName);
				int indexPath = cursor.getColumnIndex("pamppath");
				String path = cursor.getString(indexPath);
				// The lookup key is the folder path and name joined by "/".
				checkedPath = path + "/" + name;

				if (adapter.getCheckStates().get(index)) {
					// Each ticked row is looked up by its folder path plus "/" plus its file name,
					// and the resolver's result is stored as given.
					String selectedPath = pathResolver.findAudioIdByPathContaining(getActivity(), checkedPath); // returns
																												// audioId
																												// as
																												// String
					selectedPaths.add(selectedPath);
				}
				index++;
				cursor.moveToNext();

			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long Id) {
		Cursor c = adapter.getCursor();
		// The adapter's own cursor is moved to the tapped row, and every column below is read from
		// it.
		c.moveToPosition(position);
		String songFilename = c.getString(c.getColumnIndex("pampname"));
		String songPath = c.getString(c.getColumnIndex("pamppath")) + "/" + songFilename;
		String albumId = c.getString(c.getColumnIndex("pampalbumid"));
		String albumtitle = null;
		// The album title is passed only when the row has an album id; otherwise "Album" is null.
		if (albumId != null) {
			albumtitle = c.getString(c.getColumnIndex("pampalbum"));
		}
		String track = c.getString(c.getColumnIndex("pampid"));
		// The "pampid" column is parsed to a long for the "Song_id" argument.
		long songId = Long.parseLong(track);
		Bundle args = new Bundle();

		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();

		PlaySongFragment playSongFragment = new PlaySongFragment();

		args.putString("Title", songFilename);
		args.putString("SongPath", songPath);
		args.putLong("Song_id", songId);
		args.putString("Album_id", albumId);
		args.putString("Album", albumtitle);

		playSongFragment.setArguments(args);

		playSongFragment.show(fm, "playSong");

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Deletions are reported only when the host activity implements the interface.
		if (activity instanceof OnTracksDeletedListener) {
			listener = (OnTracksDeletedListener) activity;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public interface OnTracksDeletedListener {
		void onTracksDeleted();
	}

	@Override
	public void onDetach() {
		// Cleared on detach so no deletion callback reaches an activity this fragment has left.
		listener = null;
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		adapter.notifyDataSetChanged();
		// Only the list view gets its adapter set again here; the grid keeps the one from
		// onViewCreated.
		listView.setAdapter(adapter);
		super.onResume();
	}

	public boolean hasCheckedItems() {
		// True when at least one row is ticked; false with no adapter or with no rows.
		return adapter != null ? adapter.getCheckStates().contains(true) : false;
	}

	private void showSnackbar(String mesg) {
		Snackbar snackbar = null;
		snackbar = Snackbar.make(getView(), mesg, Snackbar.LENGTH_LONG);

		snackbar.show();
	}

	void updateTitle(String playlistId) {

		String playlistName = dataSource.getPlaylistName(getActivity(), playlistId);
		getActivity().setTitle(playlistName);

	}

	/**
	 * A custom colour is parsed as a long and then cast to int, so a stored 4294967295 becomes -1,
	 * which is 0xFFFFFFFF. A value that fails to parse leaves 0. Without a custom colour, the
	 * "shadow_left" drawable is looked up by name.
	 */
	public void updateBackground() {
		RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.mainlayout);
		boolean isCustomEnabled = prefs.isBackgroundNewSelected(getActivity());

		if (isCustomEnabled) {

			String color = prefs.getNewBackgroundSelected(getActivity());

			long longColorValue = 0;

			int intColor;

			try {
				longColorValue = Long.parseLong(color);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			intColor = (int) longColorValue;

			if (mainLayout != null) {
				mainLayout.setBackgroundColor(intColor);
			}
		} else {
			int shadowId = getActivity().getResources().getIdentifier("shadow_left", "drawable",
					getActivity().getPackageName());
			if (mainLayout != null) {
				mainLayout.setBackgroundResource(shadowId);
			}
		}
	}

	/**
	 * Also saves the choice, so onActivityCreated restores it next time; rows already inflated
	 * keep their earlier layout.
	 */
	public void showGridView() {
		adapter.setViewMode("grid");
		prefs.setPowerampPlaylistLayout(getActivity(), "grid");
		gridView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	public void showListView() {
		adapter.setViewMode("list");
		prefs.setPowerampPlaylistLayout(getActivity(), "list");
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
	}

}
