/*
 * Hosts M3uPlaylistDetailFragment in R.id.detailholder and passes the launching intent's extras on
 * as the fragment's arguments, so the fragment receives whatever playlist details the caller put
 * in the intent. It implements PlaylistDetailsFragment.MoveCallbacks with empty methods, so move
 * start and finish notifications do nothing here.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Activity that displays information and contents of a selected M3U playlist
 */
public class m3uPlaylistDetailsActivity extends android.support.v7.app.AppCompatActivity
        implements PlaylistDetailsFragment.MoveCallbacks{

    private static String DETAILS_TAG = "m3uPlaylist_Details_Activity";
    private final SelectionPreferenceActivity preferenceHelper = new SelectionPreferenceActivity();
    private final Context context = this;
    ArrayList<String> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        // Display actionbar and back arrow navigation
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would show a duplicate.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Create fragment and pass early arguments
            M3uPlaylistDetailFragment fragment = new M3uPlaylistDetailFragment();
            fragment.setArguments(extras);
            // Insert playlist contents (tracks)
            getSupportFragmentManager().beginTransaction().
                    add(R.id.detailholder, fragment).
                    commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onMoveStarted() {

    }

    @Override
    public void onMoveFinished() {

    }
}
