/*
 * Hosts SmbPlaylistDetailsFragment in the detailholder container and passes it the launching
 * intent's extras as its arguments. The move callbacks it implements for PlaylistDetailsFragment
 * take no action.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class smbPlaylistDetailsActivity extends android.support.v7.app.AppCompatActivity implements PlaylistDetailsFragment.MoveCallbacks

{
    private static String TAG = "smbPlaylist_Details_Activity";
    private final SelectionPreferenceActivity selectionPrefs;
    private final Context context = this;
    ArrayList<String> tracks = new ArrayList<String>();


    public smbPlaylistDetailsActivity(){

        selectionPrefs = new SelectionPreferenceActivity();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist_detail);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fragment is added only when there is no saved state, because after recreation the
        // fragment manager restores the existing one and adding again would stack a second copy.
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();
            //за Intent-а, който стартира активитито
            SmbPlaylistDetailsFragment fragment = new SmbPlaylistDetailsFragment();

            // The fragment receives the same Bundle, so every key the caller put into the intent
            // reaches it directly.
            fragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction().add(R.id.detailholder, fragment).commit();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onMoveStarted() {

    }


    @Override
    public void onMoveFinished() {

    }


}
