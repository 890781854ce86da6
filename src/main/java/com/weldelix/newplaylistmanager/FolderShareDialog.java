/*
 * Shows a dialog that lists the playlist names starting with "smb_" taken from
 * PlaylistFragment.listM3uFiles, plus a button that opens NewSmbPlaylistDialogFragment to create a
 * new one. A name is picked either by tapping a row or by the child dialog sending back a result;
 * either way it goes to the host activity through OnPlaylistSelectedListener and the dialog
 * dismisses itself. The host activity must implement that interface, and this dialog's arguments
 * must carry a "path" string for the child dialog. onActivityCreated fills smbPlaylists before
 * binding the adapter, and onItemClick indexes that same list.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialog that displays the available SMB playlists and allows to create a new SMB playlist.
 * Extends dialog fragment, implements onItemListener of the playlist ListView
 */
public class FolderShareDialog extends android.support.v4.app.DialogFragment implements android.widget.AdapterView.OnItemClickListener {

    private static String SELECTED_KEY = "Selected";
    private static String SMB_PLAYLIST_TAG = "Playlist_Dialog_smb";

    /**
     * Used only to list the playlist files on the device.
     */
    PlaylistFragment loader = new PlaylistFragment();
    PlaylistFileManager helper = new PlaylistFileManager();
    View rootView;
    ListView playlistListView;
    ArrayList<String> playlists = new ArrayList<>();
    /**
     * Backs the ListView adapter and is indexed by onItemClick, so list positions match rows one
     * to one.
     */
    private final ArrayList<String> smbPlaylists = new ArrayList<>();
    /**
     * Tag of the child dialog; any fragment already shown under it is removed before a new one is
     * shown.
     */
    private String fragmentTag = "NewDiag";
    private OnPlaylistSelectedListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.playlists_dialog, container, false);

        getDialog().setTitle(getString(R.string.add_to_playlist));

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView newPlaylistButton = (TextView) view.findViewById(R.id.new_playlist_dialog);
        playlistListView = (ListView) view.findViewById(R.id.playlist_listView);
        playlistListView.setOnItemClickListener(this);

        newPlaylistButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                android.support.v4.app.Fragment prev = getFragmentManager().findFragmentByTag(fragmentTag);
                android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Removing the earlier child first keeps two new-playlist dialogs from stacking,
                // and the back-stack entry lets Back return to this dialog.
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack((String) null);

                // Create and show the dialog, pass in the current tracks path and set it as target
                NewSmbPlaylistDialogFragment newSmbDialogFragment = new NewSmbPlaylistDialogFragment();
                // The arguments must hold "path"; with no arguments set, getArguments() returns
                // null and this line throws.
                String path = getArguments().getString("path");
                Bundle args = new Bundle();
                args.putString("path", path);
                newSmbDialogFragment.setArguments(args);
                // Request code 1200 must match the check in onActivityResult, which the child
                // reaches through this target fragment.
                newSmbDialogFragment.setTargetFragment(FolderShareDialog.this, 1200);
                newSmbDialogFragment.show(ft, fragmentTag);
            }
        });

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs before the adapter is created so the list is already filled when it is bound.
        loadSmbPlaylists();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getActivity(),
                R.layout.simple_list_layout, smbPlaylists);

        playlistListView.setAdapter(adapter);
    }

    public void loadSmbPlaylists() {
        playlists.clear();
        smbPlaylists.clear();
        playlists = loader.listM3uFiles(getActivity());
        // Loop through to filter out smb playlists
        for (int i = 0; i < playlists.size(); i++) {
            String s = playlists.get(i);
            // For example "smb_party" is kept and "party" is dropped.
            if (s.startsWith("smb_"))
                smbPlaylists.add(s);
        }
        // Convert to string array
        if (smbPlaylists.size() > 0) {
            String[] strings = new String[smbPlaylists.size()];
            strings = smbPlaylists.toArray(strings);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The new name is read from the "NewPlaylist" extra; if no playlist file has that name
        // yet, it is converted with toSmbPlaylistName before being reported.
        if (requestCode == 1200) {
            String name = intent.getExtras().getString("NewPlaylist");

            if (!helper.playlistFileExists(name, getActivity()))
                name = helper.toSmbPlaylistName(name);
            listener.onPlaylistSelected(name);

            // Dismiss
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter wraps smbPlaylists directly, so the clicked position indexes it without
        // conversion.
        String name = smbPlaylists.get(position);
        listener.onPlaylistSelected(name);

        // Dismiss dialog
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity receives the selected playlist
        listener = (OnPlaylistSelectedListener) activity;
    }

    /**
     * Callback to the host activity with the name of the selected playlist
     */
    public interface OnPlaylistSelectedListener {
        public void onPlaylistSelected(String s);
    }
}
