/*
 * Shows and edits a playlist file named by the "fullpath" directory and "m3uPlaylistName"
 * file-name arguments. loadPlaylist reads the file's lines that do not start with '#' into tracks,
 * which backs a PlaylistDetailsAdapter. Deleting ticked tracks and drag-reordering rows both
 * change tracks and then rewrite the whole file through savePlaylist. A long press starts a drag
 * whose clip text carries the track path and its index, and ReorderDragListener moves that entry
 * to the row it is dropped on. onViewCreated must run before onActivityCreated and onResume,
 * because both use the list view and adapter it sets up.
 */
package com.weldelix.newplaylistmanager;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

public class SmbPlaylistDetailsFragment extends android.support.v4.app.Fragment implements AdapterView.OnItemClickListener {

	private static String screenName = "m3uPlaylistDetailsFrag";
	private AsyncListView listView;
	private PlaylistDetailsAdapter adapter;
    private FirebaseAnalytics analytics;
	private View rootView;
	/**
	 * Directory part of the playlist location; null when no arguments were given.
	 */
	String fullPath;
	String playlistName;
	private MediaStoreHelper playlistStore = new MediaStoreHelper();
    private TrackQueries mediaHelper = new TrackQueries();
	private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	/**
	 * Playlist lines held in memory; their indexes match the adapter rows and its checked states.
	 */
	public List<String> tracks = null;

	public SmbPlaylistDetailsFragment() {}
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), screenName, null);
        Bundle bundle = new Bundle();
        bundle.putString(screenName, screenName);
        analytics.logEvent(screenName, bundle);

    }
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.m3uplaylist_detail_fragment, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {

        // This local shadows the field and is copied into it below, so onPrepareOptionsMenu and
        // savePlaylist see the same name.
        String playlistName;
        if(getArguments() != null) {
            fullPath = getArguments().getString("fullpath");
            playlistName= getArguments().getString("m3uPlaylistName");
        } else {
            fullPath = null;
            playlistName = null;
        }

        this.playlistName = playlistName;
		// A fresh list on each view creation, so a recreated view reloads from the file instead of
		// adding to old entries.
		tracks = new ArrayList<>();

        // The list is looked up in the activity's view hierarchy, not in rootView.
        listView = (AsyncListView) getActivity().findViewById(R.id.list);
        loadPlaylist(fullPath,playlistName);
        adapter = new PlaylistDetailsAdapter(getActivity(),tracks);
        adapter.setMode("list");
        // Selections are sized to the loaded track count before the adapter is attached.
        adapter.resetSelections(tracks.size());
        listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
        // A long press starts a drag to reorder the rows.
        listView.setOnItemLongClickListener(new SmbPlaylistDetailsFragment.DragStartListener());
		
		super.onViewCreated(view, savedInstanceState);

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		AlbumArtCache2 cache = new AlbumArtCache2(getActivity());

        ItemManager.Builder builder = new ItemManager.Builder(cache);
		builder.setPreloadItemsEnabled(true);
		builder.setPreloadItemsCount(14);
		builder.setThreadPoolSize(4);
		
		listView.setItemManager(builder.build());

        // The fast-scroll listener is installed only on KITKAT and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private Handler handler = new Handler();
                private AbsListView scrolledView;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // While scrolling, the fast-scroll bar is forced visible and any pending hide
                    // is cancelled. Once scrolling goes idle, the view is remembered and the hide
                    // is posted 2000 ms later.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        view.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideScrollbarTask);
                    } else {
                        scrolledView = view;
                        handler.postDelayed(hideScrollbarTask, 2000);
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Empty on purpose
                }

                // Hides the bar on the remembered view and clears the reference; it runs only
                // after being posted from an idle state.
                private Runnable hideScrollbarTask = new Runnable() {
                    @Override
                    public void run() {
                        scrolledView.setFastScrollAlwaysVisible(false);
                        scrolledView = null;
                    }
                };
            });
        }

		registerForContextMenu(listView);

		adapter.areAllItemsEnabled();

        adapter.notifyDataSetChanged();
		setHasOptionsMenu(true);
		// The background is applied only when the activity has no view with id detailContainer.
		if(getActivity().findViewById(R.id.detailContainer)== null){
			applyBackground();
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Shows a MessageBoxDialogFragment that takes "Title" and "Message" arguments, using the
	 * activity's support fragment manager.
	 */
	private void showMessage(String title, String message){

		Bundle passedArguments = new Bundle();

		passedArguments.putString("Title", title);
		passedArguments.putString("Message", message);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		MessageBoxDialogFragment diagFrag = new MessageBoxDialogFragment();
		diagFrag.setArguments(passedArguments);
		diagFrag.show(fm, "messageBox");

	}

    @Override
    public void onPrepareOptionsMenu(Menu arg0){

        // For playlists whose name starts with "smb_", the sdcard delete item and the foreign m3u
        // import item are removed from the menu.
        if(playlistName != null)
            if (playlistName.startsWith("smb_")) {
                arg0.removeItem(R.id.delete_tracks_from_sdcard);
                arg0.removeItem(R.id.import_foreign_m3u);
            }
    }
    @Override
	public void onCreateOptionsMenu(Menu arg0, MenuInflater arg1) {
		// Clearing first drops items that other menu contributors added before this menu is
		// inflated.
		arg0.clear();
		arg1.inflate(R.menu.m3u_menu_checked_tracks, arg0);

		super.onCreateOptionsMenu(arg0, arg1);
	}
	
	@Override
	  public boolean onOptionsItemSelected(MenuItem item) {

		// Stays false for home and delete_tracks; only unhandled items ask the superclass.
		boolean result = false;
		  // Handle item selection
		  switch (item.getItemId()) {
			  
	        case android.R.id.home:
	        	getActivity().finish();
	            break;
	        case R.id.delete_tracks:

			if(hasTickedItems()){

                deleteCheckedTracks();

				// Selections are reset again, although deleteCheckedTracks has already done so.
				adapter.resetSelections(adapter.getCount());
				adapter.notifyDataSetChanged();
			} else {
				showSnackbar(getString(R.string.nothing_ticked));
				break;
			}

			break;
        default:
                 result = super.onOptionsItemSelected(item);
                 break;
		}
		  return result;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, final int position, final long id) {

	}

	public boolean hasTickedItems() {
        if(adapter != null){
			return adapter.getChecked().contains(true);
		} else
        return false;
    }

	@Override
	public void onResume() {
        // The adapter was created in onViewCreated, which runs before onResume.
        adapter.notifyDataSetChanged();
        super.onResume();
	}

	public void deleteCheckedTracks(){
		// Walking backwards keeps the indexes still to be visited valid after a removal. For
		// example, tracks [a,b,c] with checks [true,true,false]: i=2 keeps c, i=1 removes b, i=0
		// removes a, leaving [c]. The checked list must be at least as long as tracks.
		for(int i = tracks.size() - 1; i >= 0; i--)
		{
			if(adapter.getChecked().get(i))
			{
                tracks.remove(i);
			}

		}

        // The file is rewritten right away. A missing file is reported to the user, and tracks stays
        // edited in memory.
        try {
            savePlaylist();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showMessage(getString(R.string.attention), e.getMessage());
        }

        adapter.resetSelections(adapter.getCount());
		adapter.notifyDataSetChanged();
	}
    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

	public void savePlaylist() throws FileNotFoundException {

		// The target is fullPath and playlistName joined directly, with no separator added.
		// Opening the stream truncates any existing file and throws FileNotFoundException if the
		// file cannot be opened.
		FileOutputStream fis = new FileOutputStream(fullPath + playlistName);
		OutputStreamWriter osr = new OutputStreamWriter(fis);

		try {
			// Each track is written followed by CRLF. Lines starting with '#' were skipped at
			// load, so they are not written back.
			for(int i = 0; i <= tracks.size()-1; i++){

					String trackPath = tracks.get(i) + "\r\n";

                // With the SMB option on, forward slashes become backslashes in the written text
                // only; tracks in memory keep their original form.
                if (preferences.isSmbOsEnabled(getActivity())) {
                        trackPath = trackPath.replace("/", "\\");
                }

                osr.append(trackPath); }
				 } catch (IOException e1) {e1.printStackTrace(); showMessage(getString(R.string.attention), e1.getMessage());}

				 // Closing the writer flushes its buffered text to the file; any failure is shown
				 // in a message box.
				 try{
					 osr.close();
					 fis.close();
			} catch(Exception e){
				String title = getString(R.string.attention);
				String message = e.getMessage().toString();
				showMessage(title, message);
			}
		}

	public void applyBackground(){
            // A stored colour is parsed as a decimal long and cut to int. For example,
            // "4294901760" (0xFFFF0000) becomes -65536, which is opaque red. If parsing fails, the
            // value stays 0. Without a stored colour, the drawable "shadow_left" is looked up by
            // name.
            RelativeLayout layout=(RelativeLayout) rootView.findViewById(R.id.mainlayout);
            long colorLong = 0;
            if (preferences.isBackgroundNewSelected(getActivity())) {
                String backgroundColor = preferences.getNewBackgroundSelected(getActivity());
                try {
                    colorLong = Long.parseLong(backgroundColor);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                int colorInt = (int) colorLong;
                if (layout != null) {
                    layout.setBackgroundColor(colorInt);
                }
            } else {
                String drawableName = "shadow_left";
                int resID = getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName());
                if (layout != null) {
                    layout.setBackgroundResource(resID);
                }

            }
    }

	protected void loadPlaylist(String fullPath, String fileName){

		// The file is read only when both parts are known; otherwise tracks is emptied. On an
		// IOException, tracks keeps the lines read so far.
		if(fullPath != null && fileName != null){
            try
			{
               BufferedReader br = new BufferedReader(new FileReader(new File(fullPath, fileName)));
               String path;		           
               while ((path = br.readLine()) != null){
					if(!path.startsWith("#"))
						this.tracks.add(path);
				}	
               br.close();
            } catch (IOException e)
            {
               e.printStackTrace();
            }
     
			} else {	

				this.tracks.clear(); 
			}
	}

    /**
     * Tracks the row under the pointer during a drag, scrolls the list near its visible edges, and
     * on drop moves the dragged entry and saves the file.
     */
    class ReorderDragListener implements View.OnDragListener {
        public int draggedPosition = ListView.INVALID_POSITION;
        public int targetPosition = ListView.INVALID_POSITION;


        @Override
        public boolean onDrag(View v, DragEvent event) {

            final int action = event.getAction();

            switch (action) {

                case DragEvent.ACTION_DRAG_STARTED:
                    // Records the row under the drag start point; it is used only by the scroll
                    // check below.
                    draggedPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    return true;
                case DragEvent.ACTION_DRAG_ENTERED:

                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                    targetPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());

                    if (draggedPosition == ListView.INVALID_POSITION) {
                        draggedPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    }

                    targetPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());

                    int last = listView.getLastVisiblePosition();
                    int current = listView.getFirstVisiblePosition();



                    // scroll the list when dragging near its visible edges
                    if (targetPosition != ListView.INVALID_POSITION && targetPosition != draggedPosition) {

                        // With last=10, a target of 9, 10 or 11 scrolls to 11. With first=3, a
                        // target of 2, 3 or 4 scrolls to 2. The bottom edge is checked first.
                        if (targetPosition == last - 1 || targetPosition == last || targetPosition == last + 1)
                            listView.smoothScrollToPosition(last + 1);
                        else if (targetPosition == current - 1 || targetPosition == current + 1 || targetPosition == current)
                            listView.smoothScrollToPosition(current - 1);
                    }

                    return true;
                case DragEvent.ACTION_DROP:

                    // This local shadows the field and is recomputed at the drop point.
                    final int targetPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                    final ClipData data = event.getClipData();

                    if (data != null && data.getItemCount() > 0 && targetPosition != ListView.INVALID_POSITION) {

                        // The clip text is the path plus a backslash, a caret and the index, and
                        // the split is on a literal caret. For example, "/music/a.mp3\^3" splits
                        // into "/music/a.mp3\" and "3", and the trailing backslash is then
                        // stripped.
                        String input = data.getItemAt(0).getText().toString();
                        final String[] parts = input.split("\\^");

                        String newPath = parts[0];

                        if(newPath.endsWith("\\"))
                            newPath = newPath.substring(0,newPath.length() - 1);
                        String draggedIndexStr = parts[1];



                        final int draggedIndex = Integer.parseInt(draggedIndexStr);

                        // The entry is removed first, then inserted at the drop row, whose
                        // position was computed before the removal. For example, [A,B,C,D,E] with
                        // index 1 dropped on row 4 gives [A,C,D,E,B].
                        tracks.remove(draggedIndex);

                        adapter.notifyDataSetChanged();
                        adapter.resetSelections(adapter.getCount());

                        tracks.add(targetPosition, newPath);

                        // The file is rewritten on every successful drop.
                        try { savePlaylist();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            showMessage(getString(R.string.attention), e.getMessage());
                        }

                        adapter.notifyDataSetChanged();
                        adapter.resetSelections(adapter.getCount());

                        return true;
                    }
                    // Returns false when the clip is empty or the drop is not over a row.
                    return false;

                case DragEvent.ACTION_DRAG_ENDED:

                default:
                    return true;
            }
        }
    }
    /**
     * Starts a drag carrying the pressed track's path and position, and installs a new
     * ReorderDragListener for it.
     */
    private final class DragStartListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View v, int position, long id) {

            final String path = tracks.get(position);
            // Appends a backslash, a caret and the position to the path; the drop handler splits
            // on the caret and strips the backslash.
            final String fullPath = path + "\\^" + position;
            final String mimeTypes[] = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_PLAIN};
            final ClipData.Item item = new ClipData.Item(fullPath);
            final ClipData data = new ClipData(fullPath, mimeTypes, item);
            // A second item holds the position alone, but the drop handler reads only the first
            // item.
            data.addItem(new ClipData.Item(String.valueOf(position)));

            final ReorderDragListener dragListener = new ReorderDragListener();
            // Each long press installs a new listener, so the tracked positions start fresh for
            // every drag.
            listView.setOnDragListener(dragListener);

            // The row view is passed as the drag's local state and also supplies the drag shadow.
            v.startDrag(data, new View.DragShadowBuilder(v), v, 0);
            return true;
        }
    }


}
