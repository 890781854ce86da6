/*
 * Shows one playlist's tracks on single-pane devices by hosting a PlaylistDetailsFragment2 in
 * detailholder. The fragment's arguments are the Bundle that
 * Playlist_Fragment_Activity.onPlaylistSelected(String) puts under the playlist_Id extra, which
 * holds the playlist name under the same key.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class PowerampPlaylist_Details_Activity

		extends android.support.v7.app.AppCompatActivity
		implements PlaylistDetailsFragment2.OnTracksDeletedListener
	{

	private static String TAG ="Playlist_Details_Activity";
    ArrayList<String>         playlistItems  = new ArrayList<String>() ;
	@SuppressWarnings ("unused")
	private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private final Context context = this;


	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playlist_detail);

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only on first creation: after recreation the FragmentManager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {

			PlaylistDetailsFragment2 details = new PlaylistDetailsFragment2();

			// retrieve the first playlistID to display
            Bundle arguments = getIntent().getBundleExtra("playlist_Id");

            details.setArguments(arguments);

			// display details fragment inside the holder
            getSupportFragmentManager().beginTransaction().add(R.id.detailholder, details).commit();

			
		}


	} // onCreate
	



	@Override
	public void onResume() {

		super.onResume();


	}


	/**
	 * A track deletion reported by the fragment triggers nothing here.
	 */
	@Override
	public void onTracksDeleted()	{

		//EMPTY_FUNCTION

	}


}
