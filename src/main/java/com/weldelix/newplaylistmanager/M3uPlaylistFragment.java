/*
 * loadPlaylists reads the folder path from preferences, and scanDirectory rebuilds playlistNames
 * from it. After that, a fresh PlaylistExplorerAdapter is built over the list, its tick flags are
 * sized with initSelections, and it is set on the AsyncListView. This rebuild runs on resume, when
 * the fragment becomes visible, and after deletions, and it resets all ticks. Tick state lives in
 * the adapter. The dot menu records selectedPlaylist and selectedPosition before opening the
 * context menu that toggles, deletes or plays that playlist. Deleting removes the MediaStore
 * playlist of that name through PlaylistFileManager as well as the file in currentPath.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lucasr.smoothie.AsyncListView;

/**
 * Lists the .m3u and .m3u8 files in the folder from getM3uExportFolder and lets the user tick, delete
 * or play them. A tapped playlist is reported to the host activity through
 * OnPlaylistSelectedListener.
 */
public class M3uPlaylistFragment extends android.support.v4.app.Fragment {
	/**
	 * The folder most recently read by loadPlaylists; tapped rows and deletions build file paths
	 * as currentPath + "/" + name.
	 */
	String currentPath;
    private PlaylistExplorerAdapter playlistAdapter;
    private PlaylistExplorerAdapter.OnDotMenuClickListener adapterItemListener;
	private AsyncListView listView;
	private View rootView;
    private OnPlaylistSelectedListener listener;

    /**
     * The row last opened through the dot menu; the context menu header and its actions act on
     * this name and position. A long click also updates selectedPosition.
     */
    private String selectedPlaylist;
    private int selectedPosition;
	private FirebaseAnalytics analytics;
    private String logTag="m3uPlaylistFragment";

    /**
     * Replaced with a new list by each scanDirectory call; every new adapter is built over the
     * list current at that moment.
     */
    private List<String> playlistNames = null;
    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private final PlaylistFileManager fileHelper = new PlaylistFileManager();
    ArrayList<String> entries = new ArrayList<String>();

    private Boolean isActive = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Each creation reports a screen view and an event, both named by logTag, to Firebase
		// Analytics.
		analytics = FirebaseAnalytics.getInstance(getContext());
		analytics.setCurrentScreen(getActivity(),logTag,null);
		Bundle temp = new Bundle();
		temp.putString(logTag,logTag);
		analytics.logEvent(logTag, temp);
		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.playlist_fragment, container, false);
        return rootView;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		listView = (AsyncListView) rootView.findViewById(R.id.grid);

		// On KitKat and later, the fast-scroll thumb is forced visible while scrolling and hidden
		// 2 seconds after the list comes to rest. A new scroll removes the pending hide, so the
		// thumb cannot vanish mid-scroll.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private Handler handler = new Handler();
				private AbsListView scrollView;

				private Runnable hideRunnable = new Runnable() {
					@Override
					public void run() {
						scrollView.setFastScrollAlwaysVisible(false);
						// The reference is dropped after hiding, so the listener no longer holds
						// the view.
						scrollView = null;
					}
				};

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						this.scrollView = view;
						handler.postDelayed(hideRunnable, 2000);
					} else {
						view.setFastScrollAlwaysVisible(true);
						handler.removeCallbacks(hideRunnable);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
			});
		}
		
		applyBackground();
		
        registerForContextMenu(listView);
        setHasOptionsMenu(true);

	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

		// Starts empty so the adapter still gets a list when the export folder is missing, since
		// loadPlaylists then leaves playlistNames untouched.
		playlistNames = new ArrayList<String>();

		this.loadPlaylists();

		this.adapterItemListener = new PlaylistExplorerAdapter.OnDotMenuClickListener() {
		    @Override
		    public void onDotMenuClick(int position) {

				// The position indexes playlistNames because the adapter was built over that list.
				selectedPlaylist = playlistNames.get(position);
				selectedPosition = position;
		        listView.showContextMenu();
		    }
		};

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

				// Names containing ".." are not reported to the listener. The args carry the
				// folder as "fullpath" and the file name as "m3uPlaylistName".
				if (!playlistNames.get(position).contains("..")) {
					selectedPlaylist=playlistNames.get(position);
	                Bundle args = new Bundle();
                    args.putString("fullpath",currentPath);
	                args.putString("m3uPlaylistName", playlistNames.get(position));
                    listener.onPlaylistSelected(args);
					View detailView=getActivity().findViewById(R.id.detailContainer);
					// The row is highlighted only when the activity has a detailContainer view.
					if (detailView != null){
	
						playlistAdapter.setSelectedPosition(position);
					
					}
				}
	               
	        }

        });

        playlistAdapter = new PlaylistExplorerAdapter(getActivity(), playlistNames, adapterItemListener);
        playlistAdapter.areAllItemsEnabled();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                View view, int position, long id) {

                    playlistAdapter.setSelectedPosition(position);
					playlistAdapter.toggleChecked(position);
					selectedPosition=position;

					// Returning true consumes the long click, so the item click listener does not
					// also fire for it.
					return true;
                }

            });


        checkedStates = playlistAdapter.getChecked();

        int playlistCount = 0;
		if (playlistNames != null) {
			playlistCount = playlistNames.size();}
			
        // Creates one tick flag per row; deleteCheckedPlaylists reads these flags by row position.
        playlistAdapter.initSelections(playlistCount);

        listView.setAdapter(playlistAdapter);
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        menu.clear();
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Menu items are handled only while this fragment is marked visible to the user; the
        // result of super is returned either way.
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().finish();
                    break;
                case R.id.m3u_delete_playlists:
                    // Asks for confirmation to remove all only when there is at least one row.
                    if (playlistAdapter.getCount() > 0) {
                        showRemoveAllDialog(getActivity());
                    }
                    break;
                case R.id.import_foreign_m3u:
                    Intent importIntent = new Intent(getActivity(), browseLocalFoldersForM3uImportActivity.class);
                    startActivity(importIntent);
                    break;
                case R.id.list_albums:
                    Intent albumListIntent = new Intent(getActivity(), showallMusicActivity.class);
                    startActivity(albumListIntent);
                    break;
                case R.id.delete_playlist:
                    // Deletes the ticked rows, or shows a snackbar saying nothing is ticked.
                    if (hasCheckedItems()) {
                        deleteCheckedPlaylists();
                        break;
                    } else {
                        showSnackbar(getString(R.string.nothing_ticked));
                    }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.clear();
        menu.setHeaderTitle(selectedPlaylist);
        // The items come from two parallel arrays. Each value is parsed into the item id that
        // onContextItemSelected switches on (10, 20, 30), so the values array needs an integer for
        // every label.
        String[] m3uMenuItems = getResources().getStringArray(R.array.m3u_context_menu);
        String[] m3uMenuValues = getResources().getStringArray(R.array.m3u_context_menu_values);
        for(int i = 0; i<m3uMenuItems.length; i++)
        {
            menu.add(0, Integer.parseInt(m3uMenuValues[i]), i, m3uMenuItems[i]);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                // Id 10 toggles the tick of the dot-menu row and redraws the list.
                case 10:
                    playlistAdapter.setSelectedPosition(selectedPosition);
                    playlistAdapter.toggleChecked(selectedPosition);
                    playlistAdapter.notifyDataSetChanged();
                    break;
                case 20:
                    // Id 20 removes the MediaStore playlist of that name and deletes the file from
                    // the current folder. It then rescans and installs a fresh adapter with reset
                    // ticks.
                    fileHelper.deletePlaylistByName(getActivity(), selectedPlaylist);

                    File playlistFile = new File(currentPath+"/"+selectedPlaylist);
                    if (playlistFile != null && playlistFile.exists()){
                        try{
                            playlistFile.delete();
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                    loadPlaylists();
                    playlistAdapter = new PlaylistExplorerAdapter(getActivity(), playlistNames, adapterItemListener);
                    int playlistCount = 0;
                    if (playlistNames != null) {
                        playlistCount = playlistNames.size();
                    }
                    playlistAdapter.initSelections(playlistCount);
                    checkedStates = playlistAdapter.getChecked();
                    playlistAdapter.notifyDataSetChanged();
                    listView.setAdapter(playlistAdapter);

                    break;
                case 30:
                    playPlaylist(selectedPlaylist);
                    break;
                default:
                    break;
            }
            // While visible, every id counts as handled, including unknown ones.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sends a play-from-search intent that uses the name up to the last dot as the query. For
     * example, "Vol. 2 Mix.m3u" becomes "Vol. 2 Mix". The name must contain a dot, which scanned
     * names always do.
     */
    public void playPlaylist(String playlist) {
        if (playlist != null && playlist.length() > 0) {
            int posDot = playlist.lastIndexOf(".");
            String search = playlist.substring(0, posDot);
            Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
            intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
            intent.putExtra("android.intent.extra.playlist", search);
            intent.putExtra(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE, MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE);
            intent.putExtra("android.intent.extra.title", "playlist");
            intent.putExtra(SearchManager.QUERY, search);
            // resolveActivity returns null when no installed app handles the search intent; a
            // message dialog is shown instead in that case.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                showMessage(getActivity().getString(R.string.unhandled_action));
            }
        }
    }


    public boolean hasCheckedItems() {
        boolean result = false;
        if (playlistAdapter != null) {
            // True if any row's tick flag is set; false before onActivityCreated builds the
            // adapter.
            result = playlistAdapter.getChecked().contains(true);
        }
        return result;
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
    public void onPause() {
        // Context menu registration is paired: it is removed here and restored in onResume.
        unregisterForContextMenu(listView);
        super.onPause();
        
    }

    @Override
    public void onResume() {
        // Rescans whenever an adapter already exists, so files added or removed while paused show
        // up.
        if (playlistAdapter != null){
            loadPlaylists();
            playlistAdapter = new PlaylistExplorerAdapter(getActivity(), playlistNames, adapterItemListener);
            int playlistCount = playlistNames.size();
            playlistAdapter.initSelections(playlistCount);
            listView.setAdapter(playlistAdapter);
            playlistAdapter.notifyDataSetChanged();
        }
        registerForContextMenu(listView);
        // Make sure you call super.onResume()!
        super.onResume();
    }

    @Override
    public void onDetach() {
        // Cleared so the detached fragment keeps no reference to the activity.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnPlaylistSelectedListener, or this cast throws
        // ClassCastException.
        listener = (OnPlaylistSelectedListener) activity;
    }



    private void showSnackbar(String message) {
        Snackbar.make(getView(), message, 0).show();
    }

    
    public void loadPlaylists(){
		// If the folder does not exist, playlistNames keeps its previous contents; a scan failure
		// is only printed.
		currentPath = preferences.getM3uExportFolder(getActivity());
		File f = new File(currentPath);
		if (f != null && f.exists()) {
			try {
				this.scanDirectory(currentPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
    
    
    public void deleteCheckedPlaylists(){
        boolean deleted=false;
    	ArrayList<Boolean> checked = playlistAdapter.getChecked();
    	// Walks the rows from the last index down: with ticks [true, false, true], rows 2 and then
    	// 0 are handled. For each ticked row, the MediaStore entry is removed when the
    	// findPlaylistId check passes, and the file is deleted when it exists.
    	int remaining= playlistAdapter.getCount();
    	
    	while (remaining>0){
    		
    		if (checked.get(remaining-1)){
    			
    				String playlistName = playlistNames.get(remaining - 1);
    				File f = new File(currentPath+"/"+playlistName);
                    if (fileHelper.findPlaylistId(getActivity(), playlistName) != "0"){
                        fileHelper.deletePlaylistByName(getActivity(),playlistName);
                    }
    				if (f != null && f.exists()) {
    					try {
    						deleted = f.delete();
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    					}
    			}
    			remaining--;
    		}
    		
    		// deleted holds only the latest File.delete result, that is, the one for the
    		// lowest-index ticked row whose file existed. The list is rebuilt only when that
    		// result is true.
    		if (deleted){
    			this.loadPlaylists();
                playlistAdapter = new PlaylistExplorerAdapter(getActivity(), playlistNames, adapterItemListener);
    	        checkedStates = playlistAdapter.getChecked();
                int playlistCount = playlistNames.size();
                playlistAdapter.initSelections(playlistCount);
	    		playlistAdapter.notifyDataSetChanged();
	    		listView.setAdapter(playlistAdapter);
	    		}
    	
    	
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible() is false until the fragment is added and its view is shown, so hint calls
        // that arrive earlier do nothing.
        if (isVisible()){
            isActive = true;


                // Becoming visible clears the activity title and rescans when an adapter exists.
                getActivity().setTitle("");
                if (playlistAdapter != null){
                    loadPlaylists();
                    playlistAdapter = new PlaylistExplorerAdapter(getActivity(), playlistNames, adapterItemListener);
                    int playlistCount = playlistNames.size();
                    playlistAdapter.initSelections(playlistCount);
                    listView.setAdapter(playlistAdapter);
                    playlistAdapter.notifyDataSetChanged();
                }

            if (!isVisibleToUser){

                // When the fragment is hidden and a detailContainer exists, the listener gets null
                // args, meaning no playlist is selected. The highlight is then cleared with -1.
                int pane = getActivity().findViewById(R.id.detailContainer) != null ? View.VISIBLE : View.GONE;

                if (pane != View.GONE){
                    listener.onPlaylistSelected(null);
                }
                if (playlistAdapter!= null){
                    playlistAdapter.setSelectedPosition(-1);
                }
                isActive = false;
            }
        }
    }


    private void scanDirectory(String dirname) throws IOException {
        // A new list is made first, so a folder that cannot be listed yields an empty list rather
        // than the old names.
        playlistNames =  new ArrayList<String>();
        
    	File dir = null;
        dir = new File(dirname);
        if (dir != null){
            if (dir.exists() && dir != null){

                File[] files = dir.listFiles();
                if (files != null){
                    for(int i=0;i<files.length;i++)
                    {
                        File file = files[i];
                        if(file.isDirectory())
                        {
                            //  ignore for now

                            if(file.canRead()){

                            }

                        }else{
                            // Only files whose names end exactly in ".m3u" or ".m3u8" are listed;
                            // the match is case-sensitive, so "Mix.M3U" is skipped. Names starting
                            // with "smb_" and all subfolders are ignored.
                            if(file.getName().endsWith(".m3u") || file.getName().endsWith(".m3u8")){
                                if (!file.getName().startsWith("smb_")){
                                    playlistNames.add(file.getName());
                                    Log.i(logTag, "FILENAME = "+ file.getName() );

                                }
                            }
                        }
                    }
                }


            }

        // Sorts case-insensitively: "b.m3u", "A.m3u", "c.m3u8" become "A.m3u", "b.m3u", "c.m3u8".
        Collections.sort(playlistNames, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {

                return compareValues((String) o1, (String) o2);
            }

            int compareValues(String value1, String value2) {

                return value1.compareToIgnoreCase(value2);
            }
        });
        
        }
        
	  	
	}

    public void showRemoveAllDialog(Context context){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.playlists_remove_all));
        TextView text = (TextView) dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.playlists_remove));

        Button okbtn = (Button) dialog.findViewById(R.id.okbutton);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming ticks every row and reuses deleteCheckedPlaylists, so removing all
                // follows the same per-file rules.
                playlistAdapter.setAllChecked(true);
                deleteCheckedPlaylists();
                dialog.dismiss();
            }
        });

        Button cancelbtn = (Button) dialog.findViewById(R.id.cancelbutton);
        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void applyBackground(){

        RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.mainlayout);
        if (preferences.isBackgroundNewSelected(getActivity())){
            String userColor = preferences.getNewBackgroundSelected(getActivity());
            long colorValue = 0;
            try{
                // The custom color is stored as a decimal string, and the int cast keeps the low
                // 32 bits as an ARGB value: "4294901760" (0xFFFF0000) becomes -65536, opaque red.
                // A parse failure leaves 0, a fully transparent color.
                colorValue = Long.parseLong(userColor);
            }catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }
            int color = (int) colorValue;
            if (layout != null){
                layout.setBackgroundColor(color);
            }
        }else {
            // Otherwise the drawable named "shadow_left" is looked up by name at runtime.
            int bgID = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (layout != null){
                layout.setBackgroundResource(bgID);
            }

        }
    }
    
    public void showMessage(String msg){
    	Bundle messageArgs = new Bundle();
    	// "Title" and "Message" are the keys MessageBoxDialogFragment reads.
    	messageArgs.putString("Title",getString(R.string.attention));
    	messageArgs.putString("Message", msg);
		android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
		MessageBoxDialogFragment dialog = new MessageBoxDialogFragment();
		dialog.setArguments(messageArgs);
		dialog.show(fm, "messageBox");
    }

    /**
     * Implemented by the host activity. args holds "fullpath" and "m3uPlaylistName" for a tapped
     * playlist, or is null when the fragment is hidden while a detailContainer exists.
     */
    public interface OnPlaylistSelectedListener {

        public void onPlaylistSelected(Bundle args);

    }
}
