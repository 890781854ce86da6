/*
 * Shows the same name dialog, but the field is prefilled from the "path" argument alone. On OK the
 * name is passed through toSmbPlaylistName and sent to the target fragment under the "NewPlaylist"
 * extra. The result code 1200 lets the target tell this dialog's result apart from the 200 of
 * NewPlaylistDialogFragment.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class NewSmbPlaylistDialogFragment extends android.support.v4.app.DialogFragment {
    View rootView;
    PlaylistFileManager nameHelper = new PlaylistFileManager();
    private static String resultKey = "NewPlaylist";
    private static String smbDialogTag = "newPlaylistDialog_smbFrag";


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


        // A missing "path" leaves the field empty.
        playlistname.setText(path);

        Button okbtn = (Button) view.findViewById(R.id.okbutton);
        Button cancelbtn = (Button) view.findViewById(R.id.cancelbutton);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = String.valueOf(playlistname.getText());
                // Empty input keeps the dialog open and refocuses the field; here only sendResult
                // dismisses the dialog.
                if (name.length() > 0){
                    sendResult(1200, nameHelper.toSmbPlaylistName(name));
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
        // The caller must set a target fragment; the extra key is the same one the plain dialog
        // uses.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        dismiss();
    }
}
