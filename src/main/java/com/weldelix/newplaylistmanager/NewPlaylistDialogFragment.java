/*
 * Asks for a new playlist name and hands it to the target fragment's onActivityResult with result
 * code 200 and the name under the "NewPlaylist" extra. The caller must set arguments and a target
 * fragment. The "path" argument prefills the field; without it, a unique default name is made from
 * the manual_playlist_name string.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class NewPlaylistDialogFragment extends android.support.v4.app.DialogFragment {
    View rootView;
    PlaylistFileManager nameHelper = new PlaylistFileManager();
    private static String resultKey = "NewPlaylist";
    private static String dialogTag = "newPlaylistDialogFrag";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.new_playlist_dialog, container, false);
        getDialog().setTitle(getString(R.string.new_playlist));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final EditText playlistname = (EditText) view.findViewById(R.id.new_playlist_name);
        String path = getArguments().getString("path");
        if (path == null){
            playlistname.setText(nameHelper.makeUniquePlaylistName(getActivity(), this.getString(R.string.manual_playlist_name)));
        }else{
            playlistname.setText(path);
        }
        Button okbtn = (Button) view.findViewById(R.id.okbutton);
        Button cancelbtn = (Button) view.findViewById(R.id.cancelbutton);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = String.valueOf(playlistname.getText());
                // An empty name keeps the dialog open and puts focus back on the field.
                if (name.length() > 0){
                    sendResult(200, name);
                    dismiss();
                }else{
                    playlistname.requestFocus();
                }
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            dismiss();
            }
        });
    }

    private void sendResult(int resultCode, String playlistname) {
        Intent i = new Intent();
        i.putExtra(resultKey, playlistname);
        // The target receives its own request code with result code 200 rather than RESULT_OK, so
        // it must test for 200.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        dismiss();
    }
}
