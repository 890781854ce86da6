/*
 * Hosts a three-tab pager of all tracks, albums and artists from the MediaStore, with tab titles
 * that show the current row count of each table. The options menu is rebuilt from the visible tab
 * each time it is prepared. When a playlist is picked in a detail dialog, the selected track ids
 * go to a PlaylistTrackAdder, and the outcome is shown either as a message box or as a snackbar.
 */
package com.weldelix.newplaylistmanager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;

public class showallMusicActivity extends android.support.v7.app.AppCompatActivity implements FoundPlaylistDialog.DialogDoneListener, DetailDialogFragment.OnPlaylistPickedListener {
    private static String TAG = "showallMusicActivity";
    private final PlaylistTrackAdder trackAdder;
    private final PlaylistFileManager helper;
    SelectionPreferenceActivity selectionPrefs;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * The helpers are created here, before the activity has a context, which is why each of them
     * is handed a context per call rather than at construction.
     */
    public showallMusicActivity() {
        helper = new PlaylistFileManager();     //getPlaylistID etc are there
        selectionPrefs = new SelectionPreferenceActivity();
        utils = new MediaStoreHelper();
        // One adder serves every pick made in this activity, so its stored error text carries over
        // from one call to the next.
        trackAdder = new PlaylistTrackAdder();
    }

    MediaStoreHelper utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allmusicmain);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
         /* Lade ViewPage */
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                int id = viewPager.getCurrentItem();
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // getSupportActionBar returns null when the theme provides no action bar; the resulting
        // exception is caught so that onCreate can still complete.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // menu depends on the visible tab
        switch (viewPager.getCurrentItem()) {
            case 0:
                // Clearing first removes the items of the previously visible tab before the menu
                // for this tab is inflated. If the position is outside 0 to 2, the menu is left as
                // it was.
                menu.clear();
                getMenuInflater().inflate(R.menu.create_tracks_playlist, menu);
                break;
            case 1:
                menu.clear();
                getMenuInflater().inflate(R.menu.create_album_playlist, menu);
                break;
            case 2:
                menu.clear();
                getMenuInflater().inflate(R.menu.allartists_menu, menu);
                break;
       }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSupport = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning false after finish reports the item as not consumed here, even though
                // the activity is already closing.
                return false;
            case R.id.action_settings:
                // The settings item is consumed with no further action, so it never reaches the
                // superclass handler.
                isSupport = true;
                break;
        }
        if (!isSupport)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Pager adapter with the tracks, albums and artists tabs.
     **/
    public class MainPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }


        @Override
        public android.support.v4.app.Fragment getItem(int pos) {
            android.support.v4.app.Fragment fragment = null;

            switch (pos) {
                case 0:
                    // Fragments are created by class name with the application context, and each
                    // tab gets a new instance whenever the pager asks for one.
                    fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(),AllTracksFragment.class.getName());
                    break;
                case 1:
                    fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(),AllAlbumsFragment.class.getName());
                    break;
                case 2:
                    fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(),ShowAllArtistsFragment.class.getName());
                    break;
            }

            // Any position other than 0, 1 or 2 returns null, but getCount limits the pager to
            // exactly those three positions.
            return fragment;
        }

        @Override
        public int getCount () {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabName = null;
            ContentResolver cr = getContentResolver();
            Cursor cursor;

            switch (position) {
                case 0:
                    // Each title request runs a full query over the table only to count its rows,
                    // so the cost of this step grows with the size of the library. With 120 tracks
                    // the tab reads "120 " followed by the tracks label.
                    cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                    int titlecnt = 0;
                    // A null cursor leaves the count at 0 instead of failing.
                    if (cursor != null) {
                        titlecnt = cursor.getCount();
                        cursor.close();
                    }
                    tabName = titlecnt + " " + getString(R.string.title_tracks);
                    break;
                case 1:
                    cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, null);
                    int albumcnt = 0;
                    if (cursor != null) {
                        albumcnt = cursor.getCount();
                        cursor.close();
                    }
                    tabName = albumcnt + " " + getString(R.string.title_albums);
                    break;
                case 2:
                    cursor = cr.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, null);
                    int artistcnt = 0;
                    if (cursor != null) {
                        artistcnt = cursor.getCount();
                        cursor.close();
                    }
                    tabName = artistcnt + " " + getString(R.string.title_artists);
                    break;
            }
            return tabName;
        }

    }

    private void showSnackbar(String Ptext) {

        // The content root view is used as the snackbar anchor, so this works without any
        // layout-specific view id.
        View contextview = findViewById(android.R.id.content);
        Snackbar.make(contextview, Ptext, Snackbar.LENGTH_LONG).show();
    }


    @Override
    public void onPlaylistPicked(String selectedPlaylistName,String extra, ArrayList<String> data, boolean showresult) {
        String errormessage = null;
        // addTracks starts the insertion as a background task and returns immediately with the
        // adder's errorMessage field. That field is set only by a finished task whose m3u export
        // produced an error text. If the playlist name resolves to no id, no task is started and
        // the same field is returned.
        errormessage = trackAdder.addTracks(this,selectedPlaylistName, extra, data,showresult);
        if (errormessage != null)
            showMessageBox(getString(R.string.attention), errormessage);
        else {
            showSnackbar(getString(R.string.tracks_added));
        }
    }
    void showMessageBox(String Ptitle, String Pmess) {
        // The title and text are passed to MessageBoxDialogFragment under the keys "Title" and
        // "Message".
        Bundle args = new Bundle();
        args.putString("Title", Ptitle);
        args.putString("Message", Pmess);
        android.support.v4.app.FragmentManager frag;
        frag = getSupportFragmentManager();
        // Create and show the dialog.
        MessageBoxDialogFragment messageBoxDialogFragt = new MessageBoxDialogFragment();
        messageBoxDialogFragt.setArguments(args);
        // The "messageBox" tag identifies this dialog within the fragment manager.
        messageBoxDialogFragt.show(frag, "messageBox");
    }

}
