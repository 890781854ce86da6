/*
 * Hosts a GalleryDrawerFragment in the gallery layout, passing it the "picture" extra from the
 * starting Intent, with Up enabled in the action bar.
 */
package com.weldelix.newplaylistmanager;

import android.os.Bundle;

public class showGalleryforDrawerActivity extends android.support.v7.app.AppCompatActivity {
	private static String screenName = "showGalleryforDrawer_Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_activity);

		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Pass the picture from the starting Intent to the fragment as an argument
		if (savedInstanceState == null) {
			Bundle bundle = getIntent().getExtras();
			String picture = bundle.getString("picture");
			Bundle arguments = new Bundle();
			arguments.putString("picture", picture);
			GalleryDrawerFragment fragment = new GalleryDrawerFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.detailContainer, fragment).commitAllowingStateLoss();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
