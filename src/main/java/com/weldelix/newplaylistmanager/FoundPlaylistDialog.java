/*
 * Shows a dialog that lists playlists by name, given their ids in the "playlistIds" string-list
 * argument. onViewCreated converts each id to a long, looks up its name through
 * PlaylistFileManager and binds the names to a simple list. Tapping a name looks its id up again
 * by name and opens Playlist_Details_Activity with a bundle holding the id and name. The host
 * activity must implement DialogDoneListener, and on detach the dialog dismisses a visible
 * fragment tagged "detailDiag".
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class FoundPlaylistDialog extends DialogFragment implements
		AdapterView.OnItemClickListener {

	private View rootView;

	private ListView playlistList;
	private ArrayAdapter<String> playlistAdapter;

	private DialogDoneListener listener;
	private static String dialogTag = "foundPlaylist_Dialog";

	private PlaylistFileManager playlistLookup = new PlaylistFileManager();

	/**
	 * Positions in playlistNames match the ListView rows; onItemClick reads a name by position.
	 */
	ArrayList<String> playlistIds = new ArrayList<String>();
	ArrayList<String> playlistNames = new ArrayList<String>();

	public interface DialogDoneListener {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) 

		{
			// Inflate the layout for this fragment
			rootView = inflater.inflate(
					R.layout.foundplaylist_dialog, container,
					false);

			this.getDialog().setTitle(getString(R.string.foundPlaylists));
			return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		
		super.onViewCreated(view, savedInstanceState);
	
		Bundle playlistData = getArguments();
		playlistIds = playlistData.getStringArrayList("playlistIds");

		// look up playlist names for the playlist ids
		playlistNames = toPlaylistNames(playlistIds);

		// set listview
		playlistList = (ListView) view.findViewById(R.id.playlist_listView);
		playlistAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, playlistNames);
		playlistList.setAdapter(playlistAdapter);
		playlistList.setOnItemClickListener(this);

	}

	/**
	 * Clears and refills the playlistNames field itself and returns it, so the assignment in
	 * onViewCreated keeps the same list object. Long.parseLong throws NumberFormatException on any
	 * id that is not numeric.
	 */
	public ArrayList toPlaylistNames(ArrayList playlistIds) 
	{
		playlistNames.clear();
		
		for (int i = 0; i < playlistIds.size(); i++)
		{
			String playlistId = playlistIds.get(i).toString();

			long longID = Long.parseLong(playlistId);
			String playlistName = playlistLookup.getPlaylistName(getActivity(), longID);
			playlistNames.add(playlistName);

		}

		return playlistNames;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 200)
		{
			data.getExtras();
		}

	}
	

	@Override
	public void onItemClick(AdapterView<?> list, View item, int position,
			long id) 
		{
			
			String playlistName = playlistNames.get(position);
		
			// setup playlist
			Bundle playlistBundle = new Bundle();
			
			// The id is resolved again from the name rather than taken from playlistIds, so two
			// playlists with the same name resolve through whatever getPlaylistIdByName returns
			// for that name.
			playlistBundle.putString("playlist_Id", String.valueOf(playlistLookup.getPlaylistIdByName(getActivity(), playlistName)));
			playlistBundle.putString("playlistName", playlistName);

			// setup intent
			Intent detailsActivity = new Intent(getActivity(), Playlist_Details_Activity.class);

			detailsActivity.putExtra("PLAYLIST_BUNDLE", playlistBundle);
		
			// Starts the details screen with request code 600.
			startActivityForResult(
					detailsActivity, 600);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The cast is the only check made; a host that does not implement the interface fails
			// here with a descriptive message.
			listener = (DialogDoneListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement dialogDonelistener");
		}
	}

	// use ondetach to set the listener object to null so it doesn't call the
	// activity
	@Override
	public void onDetach() {
		super.onDetach();

		// close playlist details dialog if it is open
		FragmentManager fm = getFragmentManager();
		Fragment detailsFragment = fm.findFragmentByTag("detailDiag");

		if (detailsFragment != null && detailsFragment.isVisible()) {
			((DialogFragment) detailsFragment).dismiss();
		}
		listener = null;
	}
}
