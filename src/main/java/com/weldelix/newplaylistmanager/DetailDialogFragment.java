/*
 * Shows a dialog for choosing the media-store playlist that a set of audio ids should go to,
 * either an existing one from a list or a new one created on the spot. onCreateView titles the
 * dialog from the "selectioncount" argument. onViewCreated wires the list adapter and the
 * new-playlist button, then starts loader 0, whose sorted, filtered playlist cursor is handed to
 * the adapter in onLoadFinished. A tapped row, or a playlist created through
 * NewPlaylistDialogFragment and returned to onActivityResult with request code 200, is reported to
 * the host activity through OnPlaylistPickedListener together with the delete-after-copy-or-move
 * preference. onAttach requires the host to implement that interface, and onDetach drops the
 * reference.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DetailDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private View rootView;
	private PlaylistListAdapter playlistAdapter;
	private ListView playlistList;
	/**
	 * Host activity, cast in onAttach and set to null in onDetach; both onItemClick and
	 * onActivityResult call it, so they rely on the fragment still being attached.
	 */
	private OnPlaylistPickedListener listener;
	private static String logTag = "Playlist_Dialog";
	SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
	private PlaylistFileManager helper = new PlaylistFileManager();
	/**
	 * Replaced in onViewCreated by the "audioIds" argument list and passed on unchanged to the
	 * listener.
	 */
	ArrayList<String> audioIds = new ArrayList<String>();
	/**
	 * Tag of the child new-playlist dialog, used to find and remove an earlier instance before a
	 * new one is shown.
	 */
	private String dialogTag = "NewDiag";

	/**
	 * Implemented by the host activity; deleteAfterCopyOrMove is read from preferences at the
	 * moment of the pick.
	 */
	public interface OnPlaylistPickedListener {
		void onPlaylistPicked(String playlistName, String playlistId,
				ArrayList<String> audioIds, boolean deleteAfterCopyOrMove);
	}

	// Fragment Lifecycle Methods
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.playlists_dialog, container,
				false);
		Dialog dialog = getDialog();

		// Bundle.getInt gives 0 for a missing key, so without "selectioncount" the generic title
		// is used; with 3 the title reads "<selected> 3 <Tracks>".
		int tracksWithNoDetails = getArguments().getInt("selectioncount");
		if (tracksWithNoDetails > 0) {
			dialog.setTitle(getString(R.string.selected) + " "
					+ tracksWithNoDetails + " " + getString(R.string.Tracks));
		} else {
			dialog.setTitle(getString(R.string.add_to_playlist));
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView newButton = (TextView) view.findViewById(R.id.new_playlist_dialog);
		playlistList = (ListView) view.findViewById(R.id.playlist_listView);
		playlistAdapter = new PlaylistListAdapter(getActivity().getBaseContext());
		playlistList.setAdapter(playlistAdapter);
		playlistList.setOnItemClickListener(this);

		Bundle bundle = getArguments();
		audioIds = bundle.getStringArrayList("audioIds");

		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// create and show create new playlist dialog
				Fragment oldFrag = getFragmentManager()
						.findFragmentByTag(dialogTag);
				FragmentTransaction fragmentTrans = getFragmentManager()
						.beginTransaction();
				// Removing the previous instance keeps a single dialog under dialogTag when the
				// button is pressed again.
				if (oldFrag != null) {
					fragmentTrans.remove(oldFrag);
				}
				// Because the transaction is on the back stack, pressing back pops it and closes
				// the new-playlist dialog.
				fragmentTrans.addToBackStack(null);
				String path = getArguments().getString("path");

				Bundle args = new Bundle();
				args.putString("path", path);

				NewPlaylistDialogFragment newPlaylistDialog = new NewPlaylistDialogFragment();
				newPlaylistDialog.setArguments(args);
				// Request code 200 must match the check in onActivityResult, where the new
				// playlist name is read.
				newPlaylistDialog.setTargetFragment(DetailDialogFragment.this, 200);
				newPlaylistDialog.show(fragmentTrans, dialogTag);
			}
		});

		// Id 0 is the only id onCreateLoader builds a loader for.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// results coming from NewPLayListDialog
		if (requestCode == 200) {
			String newPlaylistName = data.getExtras().getString("NewPlaylist");
			if (newPlaylistName != null) {
				// A result of "0" is taken to mean no playlist has that name, so the playlist is
				// created; any other id means the name is already in use.
				if (helper.findPlaylistId(getActivity(), newPlaylistName).equals("0")) {
					helper.createPlaylist(getActivity(), newPlaylistName);

					// The id is looked up again after creation because createPlaylist's return
					// value is not used here.
					String newPlaylistId = helper.findPlaylistId(getActivity(), newPlaylistName);
					boolean deleteAfterCopyOrMove = preferences.isDeleteAfterCopyOrMove(getActivity());

					listener.onPlaylistPicked(newPlaylistName, newPlaylistId,
							audioIds, deleteAfterCopyOrMove);
					dismiss();
				} else {
					showMessage(getString(R.string.attention),
							getString(R.string.playlist_exists));
				}

			} else {
				showMessage(getString(R.string.attention),
						getString(R.string.invalid));
			}
		}
	}

	/**
	 * Shows a MessageBoxDialogFragment whose "Title" and "Message" arguments carry the given
	 * texts, under the tag "messageBox".
	 */
	public void showMessage(String title, String message) {

		Bundle args = new Bundle();
		args.putString("Title", title);
		args.putString("Message", message);

		FragmentManager fm = getFragmentManager();
		MessageBoxDialogFragment alert = new MessageBoxDialogFragment();
		alert.setArguments(args);
		alert.show(fm, "messageBox");
	}



	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		String playlistId = "";
		String playlistName = "";
		// The adapter's cursor is the one delivered by the loader, so positions match the sorted
		// playlist rows.
		Cursor cursor = playlistAdapter.getCursor();
		cursor.moveToPosition(position);
		playlistId = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));

		playlistName = cursor.getString(cursor
				.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));

		dismiss();
		boolean deleteAfterCopyOrMove = preferences.isDeleteAfterCopyOrMove(getActivity());
		// The id passed on is the adapter row id, which for a cursor adapter is the row's _id
		// column.
		listener.onPlaylistPicked(playlistName, String.valueOf(id), audioIds,
				deleteAfterCopyOrMove);
	}

	// Loader Manager Callback Methods
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		switch (id) {
		case 0:
			Uri playlistUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			final String[] projection = { MediaStore.Audio.Playlists._ID,
					MediaStore.Audio.Playlists.NAME };

			// Excludes names ending in ".m3u" and names starting with "smb_", so "Road.m3u" and
			// "smb_share" are left out while "Road" is listed.
			String selection = MediaStore.Audio.Playlists.NAME
					+ " NOT LIKE '%.m3u' AND "
					+ MediaStore.Audio.Playlists.NAME + " NOT LIKE 'smb_%'";

			cl = new CursorLoader(getActivity(),
					playlistUri, projection, selection, null,
					MediaStore.Audio.Playlists.NAME + " ASC");
			break;
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader,
                                 Cursor data) {
		// changeCursor closes the previous cursor, so only the latest loader result stays open.
		playlistAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader's data is about to become invalid.
		playlistAdapter.changeCursor(null);
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener= (OnPlaylistPickedListener) activity;
		} catch (ClassCastException e) {
			// The cast fails for any host that does not implement OnPlaylistPickedListener; it is
			// rethrown with the activity named in the message.
			throw new ClassCastException(activity.toString()
					+ " must implement dialogDonelistener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Closes a visible fragment tagged "detailDiag" in the same fragment manager when this one
		// detaches.
		Fragment detailFrag = getFragmentManager().findFragmentByTag(
				"detailDiag");
		if (detailFrag != null) {
			if (detailFrag.isVisible()) {
				((DialogFragment) detailFrag).dismiss();
			}
		}
        listener = null;
	}

}
