/*
 * Shows one album's details by hosting an AlbumDetailsFragment in the detail container and passing
 * it the AlbumId string from the launching intent.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;

public class albumsdetails_Activity extends android.support.v7.app.AppCompatActivity {
    private static String TAG = albumsdetails_Activity.class.getSimpleName();
    private final Context context = this;

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_detail);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            String albumId = getIntent().getExtras().getString("AlbumId");
            AlbumDetailsFragment fragment = new AlbumDetailsFragment();
            android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
            Bundle bundle = new Bundle();
            bundle.putString("AlbumId", albumId);
            fragment.setArguments(bundle);
            fragmentManager.beginTransaction()
                    .add(R.id.detailContainer, fragment)
                    .commit();
        }
    }
}
