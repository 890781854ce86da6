/*
 * Shows TrackDetailsFragment for the track whose id arrives as the "TrackId" intent extra.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;

public class tracksdetails_Activity extends android.support.v7.app.AppCompatActivity {
    private static String TAG = "tracksdetails_Activity";
    private final Context context = this;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_detail);
        // The fragment is added only on first creation, because the fragment manager restores it
        // after recreation. The intent must carry extras, or getExtras returns null and the next
        // line throws.
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();
            String trackid = extras.getString("TrackId");

            TrackDetailsFragment fragment = new TrackDetailsFragment();
            android.support.v4.app.FragmentManager mFragMan = getSupportFragmentManager();
            Bundle arguments = new Bundle();
            arguments.putString("TrackId", trackid);
            fragment.setArguments(arguments);
            mFragMan.beginTransaction().add(R.id.detailContainer, fragment)
                    .commit();
        }

    }


}
