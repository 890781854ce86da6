/*
 * Hosts a GalleryFragment in the gallery layout, passing it the "strSourcefile" extra of the
 * starting Intent, and logs the screen to Firebase Analytics.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class showGalleryActivity extends android.support.v7.app.AppCompatActivity {
	private static String screenName = "showGallery_Activity";
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_activity);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Pass the source file from the starting Intent to the fragment as an argument
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			Intent intent = getIntent();
			// Without a starting Intent the fragment receives a null source file.
			String strSourcefile = intent != null ? intent.getStringExtra("strSourcefile") : null;
			arguments.putString("strSourcefile", strSourcefile);
			GalleryFragment fragment = new GalleryFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.detailContainer, fragment).commitAllowingStateLoss();
		}

		analytics = FirebaseAnalytics.getInstance(getApplicationContext());
		analytics.setCurrentScreen(this, screenName, null);

		Bundle bundle = new Bundle();
		bundle.putString(screenName, screenName);
		analytics.logEvent(screenName, bundle);

	}	

	@Override
	protected void onResume() {
		super.onResume();
	}
}
