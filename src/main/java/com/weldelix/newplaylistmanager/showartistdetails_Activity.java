/*
 * Shows ArtistAlbumDetailsFragment for one artist by copying "ArtistId" and "Artist" from the
 * launching intent into the fragment's arguments. When a playlist is picked in the detail dialog,
 * the track ids are handed to a PlaylistTrackAdder, and the result appears either as a message box
 * or as a snackbar.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

public class showartistdetails_Activity extends android.support.v7.app.AppCompatActivity implements DetailDialogFragment.OnPlaylistPickedListener {
    private static String TAG = "showartistdetails_Activity";
    private final PlaylistFileManager helper;
    private final PlaylistTrackAdder trackAdder;
    /**
     * This field refers to the activity itself. It is set at construction but can serve as a
     * context only once the activity is attached, which is already true by the time
     * onPlaylistPicked runs.
     */
    private final Context context = this;

    SelectionPreferenceActivity selectionPrefs;


    public showartistdetails_Activity(){
        helper = new PlaylistFileManager();
        selectionPrefs = new SelectionPreferenceActivity();
        utils = new MediaStoreHelper();
        trackAdder = new PlaylistTrackAdder();
    }

    MediaStoreHelper utils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_detail);
        // After recreation the fragment manager restores the fragment on its own, so it is added
        // only on first creation to avoid a second copy.
        if (savedInstanceState == null) {

            // The intent must carry extras, otherwise getExtras returns null and the next line
            // throws.
            Bundle extras = getIntent().getExtras();

            // A missing key yields null, and that null is passed on to the fragment as it is.
            String ArtistId = extras.getString("ArtistId");
            String Artist=   extras.getString("Artist");

            Bundle arguments = new Bundle();
            arguments.putString("ArtistId", ArtistId);
            arguments.putString("Artist", Artist);

            ArtistAlbumDetailsFragment fragment = new ArtistAlbumDetailsFragment();
            android.support.v4.app.FragmentManager mFragMan = getSupportFragmentManager();
            fragment.setArguments(arguments);
            mFragMan.beginTransaction().add(R.id.detailContainer, fragment)
                    .commit();
        }
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // After finish, the item still goes to the superclass handler, and its return
                // value is the one returned here.
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPlaylistPicked(String selectedPlaylistName,String extra, ArrayList<String> data, boolean showresult)
    {
        String errormessage = null;

        // addTracks starts the insertion in the background and returns immediately with the
        // adder's stored errorMessage. That field is set only by an earlier finished task whose
        // export failed, or it is returned unchanged when the playlist name resolves to no id.
        errormessage = trackAdder.addTracks(context,selectedPlaylistName,extra,data,showresult);

        if (errormessage != null)
        {

            showMessageBox(getString(R.string.attention), errormessage);
        } else {
            showSnackbar(getString(R.string.tracks_added));
        }
    }
    void showMessageBox(String Ptitle, String Pmess)
    {
        Bundle args = new Bundle();
        // The keys "Title" and "Message" are how the message box receives its heading and text.
        args.putString("Title", Ptitle);
        args.putString("Message", Pmess);
        android.support.v4.app.FragmentManager frag;
            frag = getSupportFragmentManager();
        // Create and show the dialog.
        MessageBoxDialogFragment messageBoxDialogFragt = new MessageBoxDialogFragment();
        messageBoxDialogFragt.setArguments(args);
        messageBoxDialogFragt.show(frag, "messageBox");
    }
    private void showSnackbar(String Ptext) {

        View contextview = findViewById(android.R.id.content);
        Snackbar.make(contextview, Ptext, Snackbar.LENGTH_LONG).show();
    }

}
