/*
 * Hosts a PlaylistDetailsFragment in the detailholder container and shows an up arrow when an
 * action bar exists. The fragment gets as its arguments the bundle that the launching intent
 * carried under "PLAYLIST_BUNDLE".
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class Playlist_Details_Activity extends android.support.v7.app.AppCompatActivity implements PlaylistDetailsFragment.MoveCallbacks {
	private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();
	private static String TAG = "Playlist_Details_Activity";
	private final Context activityContext = this;
	ArrayList<String> playlistItems = new ArrayList<String>();

	@Override
	public void onMoveStarted() {
	}

	@Override
	public void onMoveFinished() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_playlist_detail);

		try {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The fragment is added only on first creation: after recreation the fragment manager
		// restores the existing fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			PlaylistDetailsFragment detailsFragment = new PlaylistDetailsFragment();
			// If the intent has no such extra, the fragment gets null arguments.
			Bundle bundle = this.getIntent().getBundleExtra("PLAYLIST_BUNDLE");
			detailsFragment.setArguments(bundle);

			this.getSupportFragmentManager().beginTransaction().add(R.id.detailholder, detailsFragment).commit();

		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
