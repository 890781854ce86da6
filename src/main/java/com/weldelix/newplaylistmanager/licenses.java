/*
 * Shows the license entries defined in the R.xml.licenses resource inside a LicenseView, with an
 * action-bar back arrow that closes the screen. Exceptions from loading the XML and from setting
 * up the action bar are caught, so onCreate continues past them.
 */
package com.weldelix.newplaylistmanager;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import com.larswerkman.licenseview.LicenseView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class licenses extends android.support.v7.app.AppCompatActivity {

    private final SelectionPreferenceActivity preferenceHelper = new SelectionPreferenceActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licenses);

        LicenseView licenseView = (LicenseView) findViewById(R.id.licenseview);

        try {
            licenseView.setLicenses(R.xml.licenses);
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e1) {
        }


        try {
            // Show the back arrow in the action bar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            }

        if (preferenceHelper.isDarkTheme(this)) {
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // The up arrow finishes this activity, and the call still falls through to the
            // superclass handler.
            case android.R.id.home:
            finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
