/*
 * Lists the playlist files whose names start with smb_ in a local export folder, lets the user
 * tick, open and delete them, and copies ticked files to an SMB network share in background tasks.
 * The fragment keeps the name list, the adapter built over it and the tick flags the adapter
 * returns. Every refresh follows the same order: reload the list from disk, build a new adapter
 * over the new list, size its selections to the list, then attach it to the list view. Opening a
 * playlist is passed to the host activity through PlaylistOpenListener. A copy first loads the
 * share credentials from private preferences, checks that the target folder exists on the share,
 * and then starts one task per ticked file; each task reports its result on the UI thread.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.lucasr.smoothie.AsyncListView;

public class SmbPlaylistFragment extends Fragment {

	private FirebaseAnalytics analytics;
	private String screenName = "SmbPlaylistFragment";

	private PlaylistExplorerAdapter adapter;
	private ListView listView;
	/**
	 * Holds bare file names, not paths. loadPlaylists replaces this with a new list object on
	 * every load, so any adapter built over the old list has to be rebuilt afterwards.
	 */
	private List<String> playlistFiles =  null;
	/**
	 * Local export folder, read from preferences in onActivityCreated. Every name in playlistFiles
	 * is resolved against it.
	 */
	String folderPath;
	/**
	 * Set by the dot-menu callback together with selectedPosition. The context menu uses it for
	 * its header, and the delete action uses it as the file name.
	 */
	private String selectedName;
	private int selectedPosition;
	private ArrayList<Boolean> checkedItems = new ArrayList<Boolean>();
	private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

	private Boolean userVisible = true;
	private ArrayList<String> pendingItems = new ArrayList<String>();

	/**
	 * Implemented by the host activity. It receives the folder and the playlist name to open, or
	 * null to clear a two-pane detail view.
	 */
	public interface PlaylistOpenListener {
	    public void openPlaylist(Bundle args);
	}
	
	private PlaylistOpenListener listener;
	private PlaylistExplorerAdapter.OnDotMenuClickListener adapterListener;
	private View rootView;

	private CopyToSmbTask copyTask;
	private String smbUser;
	private String smbPassword;
	private ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Permits every operation on the main thread. This lets smbPathExists and openSmbFile
		// contact the share synchronously from the options-menu handler.
		final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		analytics = FirebaseAnalytics.getInstance(getContext());
		analytics.setCurrentScreen(getActivity(), screenName, null);
		Bundle bundle = new Bundle();
		bundle.putString(screenName, screenName);
		analytics.logEvent(screenName, bundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
		rootView = inflater.inflate(R.layout.playlist_fragment, container, false);
				
		return rootView;
	}


    public void onViewCreated(View container, Bundle savedInstanceState) {
        // The cast requires the grid view in the layout to be an AsyncListView. The view is found
        // through the rootView stored by onCreateView, not through the container argument.
        listView = ((AsyncListView) rootView.findViewById(R.id.grid));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Shows the fast-scroll thumb while the list moves and hides it two seconds after
            // scrolling stops.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private AbsListView lastView;
                private Handler handler = new Handler();
                private Runnable hideRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // Fast scroll
                        lastView.setFastScrollAlwaysVisible(false);
                        // Clearing lastView stops the handler from holding the list view after the
                        // thumb is hidden.
                        lastView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // Fast scroll
                        view.setFastScrollAlwaysVisible(true);
                        // Cancels any pending hide, so a scroll that resumes within the two
                        // seconds keeps the thumb visible.
                        handler.removeCallbacks(hideRunnable);
                    } else {
                        // Fast scroll
                        lastView = view;
                        // For example, if scrolling stops at 0 s, the thumb hides at 2 s unless a
                        // new scroll cancels the runnable first.
                        handler.postDelayed(hideRunnable, 2000);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

        applyBackground();
		registerForContextMenu(listView);
		setHasOptionsMenu(true);

		super.onViewCreated(container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		playlistFiles = new ArrayList<String>();
		// folderPath must be set before refreshPlaylists runs, because that method builds a File
		// from it.
		folderPath = preferences.getM3uExportFolder(getActivity());
		
		refreshPlaylists();
		
		adapterListener = new PlaylistExplorerAdapter.OnDotMenuClickListener() {

        	@Override
			public void onDotMenuClick(int id) {
        		// The id indexes playlistFiles directly, so the adapter must have been built over
        		// the current list.
        		selectedName = playlistFiles.get(id);
        		selectedPosition = id;
        		// Opens the registered context menu for the chosen row; its header shows
        		// selectedName.
        		listView.showContextMenu();

			}
		};

		// on-click listener for items in the list
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// A name containing .. is never opened.
				if (!(playlistFiles.get(position).contains(".."))) {
					Bundle args = new Bundle();
					args.putString("fullpath", folderPath);
					args.putString("m3uPlaylistName", playlistFiles.get(position));
					// listener is assigned in onAttach and set to null in onDetach.
					listener.openPlaylist(args);

				// Are we in two pane layout?
				if (getActivity().findViewById(R.id.detailContainer)!=null) {
                    // The row is highlighted only when the two-pane detail container is present.
                    adapter.setSelectedPosition(position);
				}
				}
			}
		});
	    
	    adapter = new PlaylistExplorerAdapter(getActivity(), playlistFiles, adapterListener);
	    adapter.areAllItemsEnabled();
	    
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A long press toggles the tick without opening the playlist. Returning true
				// consumes the press, so the context menu opens only through the dot menu.
				adapter.setSelectedPosition(position);
				adapter.toggleChecked(position);
				selectedPosition = position;
				return true;
			}
			
		});
	    
	    checkedItems = adapter.getChecked();

	    int count = 0;
	    if (playlistFiles!=null) {count = playlistFiles.size();}
	    // Creates one unticked flag per list entry.
	    adapter.initSelections(count);
	    
	    listView.setAdapter(adapter);    
		setHasOptionsMenu(true);
		
		super.onActivityCreated(savedInstanceState);
	}


	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
		String menuTitle = "";

			menu.clear();
			menuTitle = selectedName;
			menu.setHeaderTitle(menuTitle);

			// Labels and numeric ids come from two parallel resource arrays. Each value must parse
			// as an int and must match the cases 10 or 20 handled in onContextItemSelected. The
			// values array needs at least as many entries as the labels array.
			String[] menuItems = getResources().getStringArray(R.array.smb_context_menu);
			String[] menuValues = getResources().getStringArray(R.array.smb_context_menu_values);
			for (int i = 0; i<menuItems.length; i++) {
				menu.add(Menu.NONE, Integer.parseInt(menuValues[i]), i, menuItems[i]);
		}

        super.onCreateContextMenu(menu, v, menuInfo);
	}


	@Override
    public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Id 10 toggles the tick on the row chosen through the dot menu.
			case 10:
				adapter.setSelectedPosition(selectedPosition);
				adapter.toggleChecked(selectedPosition);
				adapter.notifyDataSetChanged();
				break;
			// Id 20 deletes that row's file and then rebuilds the list and adapter, which clears
			// all ticks.
			case 20:

				File file = new File(folderPath +"/" + selectedName);
				if(file !=null && file.exists()){
					try {file.delete();} catch (Exception e) {e.printStackTrace();}
				}

				refreshPlaylists();
				// A new adapter is needed because refreshPlaylists may have replaced the list
				// object the old adapter was built on.
				adapter = new PlaylistExplorerAdapter(getActivity(), playlistFiles, adapterListener);

				int count = 0;
				if (playlistFiles!=null) {count = playlistFiles.size();}
				adapter.initSelections(count);
				checkedItems = adapter.getChecked();
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);

				break;
		}
        return super.onContextItemSelected(item);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

        // The copy-to-share action is hidden unless copying is enabled in preferences.
        if(!preferences.isPlaylistCopyEnabled(getActivity())) {
            if(menu!=null){
                MenuItem shareItem = menu.findItem(R.id.copyToShare);
                if(shareItem!=null){
                    shareItem.setVisible(false);
                }
            }
        }

		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are handled only while the user-visible hint is set. Every case still reaches the
		// superclass call.
		if(getUserVisibleHint()) {
			Intent intent = null;
			switch (item.getItemId()) {					
			case R.id.delete_playlists:
				
				if(hasCheckedItems()) {
					deleteSelectedPlaylists();
				} 
				else 
				{
					showSnackbar(getString(R.string.nothing_ticked));		
				}		
				break;
			case R.id.smb_delete_playlists:
				// The delete-all dialog is offered only when the list has at least one entry.
				if (adapter.getCount() > 0) {
					showDeleteAllDialog(getActivity());
				}
				break;
			case R.id.list_albums:
				intent = new Intent(getActivity(), showallMusicActivity.class);
				startActivity(intent);
				break;
			case R.id.copyToShare:
                if(hasCheckedItems()) {

                    // Credentials must be loaded first, because smbPathExists and each copy task
                    // read smbUser and smbPassword from these fields.
                    loadShareCredentials();
                    try {
                        copySelectedToShare();
                    } catch (SmbException e) {
                        e.printStackTrace();
                        // An SmbException thrown while checking the target folder is shown to the
                        // user instead of propagating.
                        showMessageBox(getString(R.string.attention), e.getMessage());
                    }
                }
                else
                {
                    showSnackbar(getString(R.string.nothing_ticked));
                }
                break;
			case android.R.id.home:
				getActivity().finish();
				break;
			default:
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void showDeleteAllDialog (Context context) {
		final Dialog dialog = new Dialog(getActivity() );

		dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
		dialog.setTitle(getString(R.string.playlists_remove_all));
		((TextView)dialog.findViewById(R.id.commentText)).setText(getString(R.string.playlists_remove));
		Button button = (Button)dialog.findViewById(R.id.okbutton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	    		// Ticks every row and then reuses the ticked-delete path.
	    		adapter.setAllChecked(true);
	    		deleteSelectedPlaylists();
				dialog.dismiss();
			}
		});

		Button cancel = (Button)dialog.findViewById(R.id.cancelbutton);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();


	}

	
	public boolean hasCheckedItems() {
		if(adapter!=null) {
		// True when at least one flag is true; false when no adapter exists yet.
		return (adapter.getChecked().contains(true));
		}
		else
			{return false;}
	}

	public void onStart() {
		super.onStart();
	}
	
	
	
	@Override
	 public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the menu is registered exactly once while
		// the fragment is resumed.
		unregisterForContextMenu(listView);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (adapter!=null){
			// Each resume reloads the folder so files added or removed while paused appear.
			// Building the new adapter clears all ticks.
			refreshPlaylists();
			adapter = new PlaylistExplorerAdapter(getActivity(), playlistFiles, adapterListener);
		    int count = playlistFiles.size();
		    adapter.initSelections(count);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		registerForContextMenu(listView);

		super.onResume();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    // Throws ClassCastException if the host activity does not implement PlaylistOpenListener.
	    listener = (PlaylistOpenListener) activity;
	}
	
	@Override
	public void onDetach() {
	    listener = null;
	    super.onDetach();
	}
	
	public void refreshPlaylists() {
				
		// Load the playlists only if the folder exists
		File folder = new File(folderPath);
		// When the folder is missing, playlistFiles keeps its previous contents.
		if (folder.exists()) {
			try {loadPlaylists(folderPath);} catch (IOException e) {e.printStackTrace();}	
		}					
	}

	public void loadShareCredentials() {

		SharedPreferences sp = getActivity().getSharedPreferences("shareDetails", Context.MODE_PRIVATE);
		// Both values are null when nothing has been stored under these keys.
		smbUser = sp.getString("user", null);
		smbPassword = sp.getString("password", null);
	}


	/**
	 * Returns false when opening the path throws (an error message is shown first) or when the
	 * share reports that the path does not exist. An SmbException from exists() propagates to the
	 * caller.
	 */
	private boolean smbPathExists(String target) throws jcifs.smb.SmbException {
		boolean exists = false;
		SmbFile smbFile;

		try {
			smbFile = openSmbFile(target, createCredentials(smbUser, smbPassword));
		} catch (Exception e) {
			e.printStackTrace();
			showMessageBox(getString(R.string.attention), e.getMessage());
			return exists;
		}

		if (smbFile != null && smbFile.exists())
			{exists = true;}

		return exists;
	}


	public void copySelectedToShare() throws jcifs.smb.SmbException {

		ArrayList<Boolean>selected=adapter.getChecked();
		int count = adapter.getCount();

		// Get the default copy folder
		String defaultCopyFolder = preferences.getNasPlaylistFolder(getActivity());


		// If the folder is missing, the user is told, and all ticks are cleared so nothing stays
		// marked for copying.
		if (smbPathExists(defaultCopyFolder)==true) {
			
			// Walks from the last index down to 0 and starts one task for each ticked file that
			// exists. For example, ticks [true, false, true] start tasks for index 2 and then
			// index 0.
			while(count>0) {
				
				if(selected.get(count-1)) {

					File file = new File(folderPath + playlistFiles.get(count-1));
					if (file != null && file.exists()) {
						try {
							// Start the copy in background
							copyTask = new CopyToSmbTask();
							// The task receives the file name and the target folder as a
							// two-string array.
							copyTask.execute(new String[]{playlistFiles.get(count - 1), defaultCopyFolder});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}	
				}
				
				count--;
			}
			
		} else {
			showMessageBox(getString(R.string.attention), getString(R.string.invalid_default));
			adapter.initSelections(adapter.getCount());
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * status is set to "error" only when an IOException occurs and is otherwise null; errorMessage
	 * holds that exception's message.
	 */
	public class CopyResult {
		public String fileName;
		public String errorMessage;
		public String status;
	}


	/**
	 * Uses the raw AsyncTask type. execute receives the String array itself as its varargs array,
	 * so the cast to String[] in doInBackground succeeds.
	 */
	private class CopyToSmbTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// Copy the file to the share
			return copyFileInBackground((String[])params);
		}

		/**
		 * Runs on the UI thread, so updating the adapter and showing dialogs is allowed here.
		 */
		@Override
		protected void onPostExecute(Object result) {

			// Show the result of the copy
			showCopyResult((CopyResult) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected CopyResult copyFileInBackground(String... params) {

			String fileName = params[0];
			String defaultCopyFolder = params[1];

			CopyResult result = new CopyResult();
			result.fileName = fileName;
			result.errorMessage = null;

			String sourcePath = new File(folderPath + "/" + fileName).getAbsolutePath();

			// The target is the share folder plus "/" plus the same file name.
			SmbFile targetSmbFile = openSmbFile(defaultCopyFolder +  "/" + fileName, createCredentials(smbUser, smbPassword));

			SmbFileOutputStream out = null;
			FileInputStream in = null;
			try {
				out = new SmbFileOutputStream(targetSmbFile);
				in = new FileInputStream(new File(sourcePath));

				int nRead = 0;
				// A 16 MiB buffer, so each read moves up to 16 * 1024 * 1024 = 16777216 bytes. The
				// loop ends when read returns -1 at end of stream.
				byte[] data = new byte[16 * 1024 * 1024];
				while ((nRead = in.read(data)) > 0) {
					out.write(data,0,nRead);
				}

				in.close();
				in = null;
				out.close();
				out = null;

			} catch (IOException e) {
				// On success status stays null, so showCopyResult takes the success branch.
				result.status = "error";
				result.errorMessage = e.getMessage();
				e.printStackTrace();
			} finally {
				try { if (in != null) { in.close(); } } catch (IOException e) { e.printStackTrace(); }
				try { if (out != null) { out.close(); } } catch (IOException e) { e.printStackTrace(); }
			}

			return result;
		}

		protected void showCopyResult(CopyResult result) {


			if(progressDialog!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		 	if(result.status=="error") {

				showMessageBox(getString(R.string.attention),  getString(R.string.copy_failed) + "\n\r" + result.errorMessage);

			}else {
				showSnackbar(getString(R.string.copy_success) + "\n\r" + result.fileName);
			}

			// Clears every tick once each copy finishes, whether it succeeded or failed.
			adapter.initSelections(adapter.getCount());
			adapter.notifyDataSetChanged();

		}
	}
	
	/**
	 * Returns the SmbFile even when listing the share fails, because the SmbException is only
	 * logged. It returns null only for a malformed URL. The listing makes one round trip to the
	 * server before the file is used.
	 */
	public SmbFile openSmbFile(String smbPath, NtlmPasswordAuthentication auth) {


		SmbFile result = null;

		try {
			result = new SmbFile(smbPath, auth);

			// List the share; failures are only logged
			for (SmbFile f : result.listFiles()) {

			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (jcifs.smb.SmbException e) {
			e.printStackTrace();
		}
		return result;
	}


	public NtlmPasswordAuthentication createCredentials(String user, String password ) {
		// The domain is passed as null, so only the user name and password are supplied.
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(null, user, password);
		return auth;
	}

	
	/**
	 * Deletes ticked files from the highest index down. The list is rebuilt when any delete
	 * succeeded.
	 */
	public void deleteSelectedPlaylists() {
		
		// Accumulates whether any delete succeeded. Putting file.delete() on the left of || makes
		// every delete run even after an earlier one succeeded.
		boolean result = false;
		
		ArrayList<Boolean>selected=adapter.getChecked();
		int count = adapter.getCount();
				
		// Walks indices from the highest down to 0.
		while(count>0) {
			
			if(selected.get(count-1)) {

				File file = new File(folderPath + playlistFiles.get(count-1));
				if (file != null && file.exists()) {
					try {
						result = file.delete() || result;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}
			
			count--;
		}
		
		// When no delete succeeds, the existing adapter and its ticks are left unchanged.
		if(result==true) {
			refreshPlaylists();
			adapter = new PlaylistExplorerAdapter(getActivity(), playlistFiles, adapterListener);
			checkedItems = adapter.getChecked();

		    int count2 = playlistFiles.size();
		    adapter.initSelections(count2);
		    adapter.notifyDataSetChanged();
		    listView.setAdapter(adapter);
		}
	
	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// isVisible() is false until the fragment is added with its view shown. This skips the
		// rebuild when the hint is set before the fragment has an activity or a list view.
		if (isVisible())
		{
			userVisible = true;

			// Update the action bar title
			getActivity().setTitle("");
			

			
			// Any hint change while visible reloads the list and clears all ticks.
			if (adapter!=null){
				refreshPlaylists();
				adapter = new PlaylistExplorerAdapter(getActivity(), playlistFiles, adapterListener);
				int adapterCount = playlistFiles.size();
				adapter.initSelections(adapterCount);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();	
			}


			if (!isVisibleToUser) 
			{
				// Clear the contents of the detail view
				
				if (getActivity().findViewById(R.id.detailContainer)!=null) {
                    // Passing null args asks the host to clear the detail pane in two-pane layout.
                    listener.openPlaylist(null);
				}

				// Clear the highlighted item


				if (adapter!=null) {adapter.setSelectedPosition(-1);}

				userVisible = false;
			}
		}
	}
	
	private void loadPlaylists(String path) throws IOException {
		// Creates a new list object on each load, which is why every caller builds a new adapter
		// afterwards.
		playlistFiles = new ArrayList<String>();
		 			
        File f = new File(path);
        File file[] = null;
        
        // Load the playlists if the folder exists
        if(f!=null && f.exists()) { if(f!=null) {file = f.listFiles();} }		
		
		if (file!=null) {
			for (int i=0; i < file.length; i++)
			{
			   File afile = file[i];
			   if (afile.isDirectory())
			   {
				   if (afile.canRead()){
					   // Subdirectory detected - ignore
				   }
			   }
			   else 
			   {  
				   // Only show files starting with smb_
				   String fileName = afile.getName();
				   // Keeps only regular files whose names begin with smb_; directories are always
				   // skipped.
				   if(fileName.startsWith("smb_")) {
			      // Add the file to the list
			       playlistFiles.add(afile.getName());
				   }
			   } 
			}
		}
		// Sorts case-insensitively. For example, smb_a.m3u comes before smb_B.m3u, whereas plain
		// compareTo would put smb_B first because 'B' (66) is less than 'a' (97).
		Collections.sort(playlistFiles, new Comparator() { 
				public int compare(Object obj1, Object obj2) { 
					return compareNames((String) obj1, (String) obj2); 
				} 
				protected int compareNames(String s1, String s2) {
					{return ((String) s1).compareToIgnoreCase((String) s2);}
				} 
		} );
	}
	
	private void showSnackbar(String msgStr) {
		// Needs the fragment's view to exist, because Snackbar uses it to find a parent layout.
		Snackbar.make(getView(), msgStr, Snackbar.LENGTH_LONG).show();
	}

	public void applyBackground() {
		RelativeLayout rl = (RelativeLayout)rootView.findViewById(R.id.mainlayout);

		if(preferences.isBackgroundNewSelected(getActivity())) {

			String colorStr = preferences.getNewBackgroundSelected(getActivity());

			// Convert from string to int
            long colorLong = 0;
			// The colour is stored as a decimal string. If parsing fails, colorLong stays 0, which
			// gives a fully transparent background.
			try {colorLong = Long.parseLong(colorStr);} catch (NumberFormatException e) {
				e.printStackTrace();}
			// The cast keeps the low 32 bits. For example, 4294901760 (0xFFFF0000) becomes -65536,
			// opaque red in ARGB.
			int color = (int) colorLong;
            if (rl != null) {rl.setBackgroundColor(color);}

		}

		 else {

            Resources resources = getActivity().getResources();
            // Looks up the drawable by name at runtime. getIdentifier returns 0 when no drawable
            // with that name exists.
            int resid = resources.getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (rl != null) {rl.setBackgroundResource(resid);}

            }
	}


	public void showMessageBox(String title, String message) {
		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putString("Message", message);
		FragmentManager manager = getActivity().getSupportFragmentManager();

		MessageBoxDialogFragment dialog = new MessageBoxDialogFragment();
		dialog.setArguments(args);
		// The dialog reads the title and message from the arguments under the keys Title and
		// Message; it is added under the tag messageBox.
		dialog.show(manager, "messageBox");
	}


}
