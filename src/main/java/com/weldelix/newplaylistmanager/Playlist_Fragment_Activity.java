/*
 * Runs the app's main screen: a ViewPager of playlist-list tabs and a RecyclerView navigation
 * drawer. The tab fragments report a chosen playlist through the implemented callback interfaces.
 * Each open method packs a Bundle and then either replaces the fragment in detailContainer, when
 * the layout has one (detailsVisible), or starts a separate details activity with request code
 * 1001. onCreate logs locale analytics, makes sure the default folder exists, and wires up the
 * pager, drawer and toggle. onPrepareOptionsMenu picks the menu for the current tab, and
 * onPostResume reloads the drawer images from preferences through decodeSampledBitmap. The number
 * and order of tabs depend on playerSettings.isPowerampInstalled, so the pager adapter and the
 * menu switch must keep the same mapping.
 */
package com.weldelix.newplaylistmanager;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Playlist_Fragment_Activity
        extends android.support.v7.app.AppCompatActivity
        implements
        M3uPlaylistFragment.OnPlaylistSelectedListener,
        PlaylistDetailsFragment.MoveCallbacks,
        PlaylistFragment.PlaylistActionListener,
        PlaylistFragment2.PlaylistCallbacks,
        SmbPlaylistFragment.PlaylistOpenListener {

    /**
     * The current item of this pager decides which menu onPrepareOptionsMenu inflates.
     */
    private ViewPager     viewPager;
    private MainPagerAdapter pagerAdapter;

    private FirebaseAnalytics firebaseAnalytics;

    private DrawerLayout            drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    /**
     * Helper for MediaStore playlist lookups, track queries and removals, used by
     * openPlaylist(String).
     */
    private final PlaylistFileManager       playlistDatabase          = new PlaylistFileManager();
    /**
     * Created with new rather than started as an activity; it is only used to read and write
     * preference values through the Context passed to each call.
     */
    private final SelectionPreferenceActivity preferences             = new SelectionPreferenceActivity();
    /**
     * The field initialiser runs during construction, so this is the activity itself.
     */
    private final   Context                 context                   = this;
    /**
     * Its isPowerampInstalled result decides the tab count, the tab order, the tab titles and
     * which menu goes with each tab.
     */
    private final PowerampDataManager       playerSettings            = new PowerampDataManager();
    /**
     * True only when the inflated layout contains detailContainer; onCreate sets it before any
     * playlist can be opened.
     */
    private boolean              detailsVisible            = false;
    /**
     * Root content view, assigned in onCreate before setupDetailContainer reads it.
     */
    View contentView;

    /**
     * Drawer titles and icons handed to NavDrawerAdapter; the touch handler ignores adapter
     * position 0 and passes positions 1 to 8 to onDrawerItemSelected.
     */
    String[] navTitles;
    int[] navIcons;
    RecyclerView recyclerView;
    RecyclerView.Adapter drawerAdapter;
    RecyclerView.LayoutManager layoutManager;

    /**
     * Only this request code is handled in onRequestPermissionsResult.
     */
    private final int STORAGE_REQUEST_CODE = 123;

    /**
     * The results of the details activities started with request code 1001 are only passed to the
     * superclass; nothing here acts on them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fabric has to be initialised before the Answers singleton is used below.
        Fabric.with(this, new Crashlytics());

        // Logs the display name of the default locale's language, then the locale string (for
        // example en_US) from currentLocale.
        String lang =  java.util.Locale.getDefault().getDisplayLanguage();
        Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentName("Language").putContentType(lang).putContentId("FragmentActivity"));

        String languageAndCountry =  currentLocale().toString();
        Answers.getInstance().logContentView(new com.crashlytics.android.answers.ContentViewEvent().putContentName("Locale").putContentType(languageAndCountry).putContentId("FragmentActivity"));


        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setCurrentScreen(this, "FragmentActivity", null);

        Bundle params = new Bundle();
        params.putString("FragmentActivity", "FragmentActivity");
        firebaseAnalytics.logEvent("FragmentActivity", params);


       // getSupportActionBar returns null when the theme has no action bar; the catch keeps
       // onCreate going in that case.
       try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    } catch (Exception e) {
            e.printStackTrace();
	    }

        // Must come before every findViewById below; contentView is taken from this layout.
        setContentView(R.layout.activity_main);
        contentView = findViewById(android.R.id.content);

        // is the detailcontainer present?
        if (findViewById(R.id.detailContainer) != null) {
            // yes, we're on a largescreen device
            detailsVisible = true;
            // Depends on contentView, which was assigned just above.
            setupDetailContainer();
        } else {
            // no, we're on a smallscreen device
            detailsVisible = false;
        }

        // The rate prompt is set up only on a fresh start, not when the activity is recreated from
        // saved state.
        if (savedInstanceState == null) {
            com.b.a.RatePromptBuilder feedbackManager = new com.b.a.RatePromptBuilder();

            feedbackManager.setLaunchesUntilPrompt(50);
            feedbackManager.setDaysUntilPrompt(5);
            feedbackManager.setFeedbackEmail(getString(R.string.email));

            feedbackManager.build(this).onLaunch(this);
        }

        // Resolves to the external storage root followed by /<default_folder>/.
        String path = "/" + context.getString(R.string.default_folder) + "/";

        File cDir = new File(Environment.getExternalStorageDirectory() + path);

        if (!cDir.exists()) {
            try {

                cDir.mkdir();
                // A .nomedia file in the folder tells the Android media scanner to skip that
                // folder.
                File file = new File(cDir + "/" + ".nomedia");
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Show a message that the directory could not be created and close the app after a few seconds.
                showMessageBox(getString(R.string.warning) + "\n" + e.getMessage(), context);
                // After a thrown exception the user sees the warning, and the activity closes
                // itself 15000 ms (15 s) later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 15000);

            }
        }

        // The tab fragments come from MainPagerAdapter.getItem; the tab count comes from getCount.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pagerAdapter.notifyDataSetChanged();
        viewPager = (ViewPager) findViewById(R.id.viewpagercontainer);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page alive on each side of the current one; FragmentStatePagerAdapter destroys
        // pages further away after saving their state.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPager.getCurrentItem();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.container);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,8388611);
        String name = getString(R.string.emaildeveloper);
        String email = getString(R.string.email);

        String imageAlbumArt = null;
        String imageHeader = null;

        // Either path may be null; the adapter gets it now, and loadAlbumArt and loadNavHeader
        // show a default drawable for null later.
        imageAlbumArt = preferences.getDrawerPicture(context);
        imageHeader = preferences.getNavHeaderBackground(context);


        navTitles = getResources().getStringArray(R.array.nav_drawer);

        // Eight icons, in the same order as drawer positions 1 to 8 in onDrawerItemSelected.
        navIcons = new int[]{R.drawable.folder_smallest,R.drawable.folder_network,R.drawable.criteria,R.drawable.settings,R.drawable.support,R.drawable.license,R.drawable.goldstar,R.drawable.exit};

        recyclerView = (RecyclerView) findViewById(R.id.RecyclerView); //Assigning the RecyclerView Object to the xml View

        //Setting the recyclerview dividers
        recyclerView.addItemDecoration(new RecyclerDividerDecoration(context, 1));
        recyclerView.setHasFixedSize(true);                            // Letting the system know that the list objects are of fixed size

        drawerAdapter = new NavDrawerAdapter(navTitles,navIcons,name,email,R.drawable.disc,imageAlbumArt,imageHeader,context);       // Creating the Adapter of NavDrawerAdapter class
        // And passing the titles,icons,header view
        // name, email,
        // profile pic , and finally the background image and context
        recyclerView.setAdapter(drawerAdapter);                              // Setting the adapter to RecyclerView
        layoutManager = new LinearLayoutManager(this);                 // Creating a layout Manager
        recyclerView.setLayoutManager(layoutManager);                 // Setting the layout Manager
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // onSingleTapUp is the only callback that returns true, so onTouchEvent reports true for a
        // finished tap and not for the down event or for scrolls.
        final GestureDetector mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

        });

        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener(){
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // The row under the touch point is dispatched only on a tap. Example: a tap on the
                // row at adapter position 2 starts browseShareFolderActivity and closes the
                // drawer. Position 0 is neither dispatched nor consumed.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(),motionEvent.getY());
                if(child!=null && mGestureDetector.onTouchEvent(motionEvent)){
                    int position = Playlist_Fragment_Activity.this.recyclerView.getChildAdapterPosition(child);
                    boolean retVal = false;
                    if(position != 0) {
                        Playlist_Fragment_Activity.this.onDrawerItemSelected(position);
                        Playlist_Fragment_Activity.this.drawerLayout.closeDrawers();
                        retVal = true;
                    }
                    return retVal;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Opening or closing the drawer invalidates the options menu so that onPrepareOptionsMenu
        // runs again, and syncState brings the toggle icon up to date.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this,drawerLayout,R.string.drawer_open,R.string.drawer_close){

            @Override
            public void onDrawerClosed(View drawerview){
                super.onDrawerClosed(drawerview);
                Playlist_Fragment_Activity.this.invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView){
                super.onDrawerOpened(drawerView);
                // Puts the drawer above the pager and asks for a new layout pass.
                drawerLayout.bringToFront();
                drawerLayout.requestLayout();
                Playlist_Fragment_Activity.this.invalidateOptionsMenu();
                syncState();
            }

        };

        // Registers the toggle so that its open and close callbacks run.
        drawerLayout.setDrawerListener(drawerToggle);



    } // onCreate

    /**
     * From API 24 on, the first entry of the configuration's LocaleList is used; older versions
     * read the locale field. TargetApi silences lint for the getLocales call, which the runtime
     * check guards.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public Locale currentLocale(){
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                getResources().getConfiguration().getLocales().get(0)
                : getResources().getConfiguration().locale;
    }


    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted. It gates the options menu and the loading
     * of drawer images from files.
     */
    private boolean hasStoragePermission() {
        boolean isPermitted = false;
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {

            isPermitted = true;
        }

        return isPermitted;
    }

    /**
     * Only STORAGE_REQUEST_CODE is handled, and a denial is just logged. An empty grantResults, as
     * from a cancelled request, logs nothing. The return skips the superclass; any other code goes
     * to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int grantResults[]) {
        switch (requestCode) {
            case STORAGE_REQUEST_CODE: {
                try {
                    if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // permission was not granted
                        Log.i(TAG, "PERMISSION DENIED");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private static final String TAG = "FragmentActivity";


    /**
     * The dialog always gets R.string.attention under Title and the given text under Message, and
     * it is shown with the fragment tag messageBox.
     */
    public void showMessageBox(String message, Context context) {

        Bundle args = new Bundle();
        args.putString("Title", getString(R.string.attention));
        args.putString("Message", message);

        android.support.v4.app.FragmentManager ft = getSupportFragmentManager();
        MessageBoxDialogFragment frag = new MessageBoxDialogFragment();
        frag.setArguments(args);
        frag.show(ft, "messageBox");
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onResume() {

        super.onResume();
    }


    /**
     * Without the storage permission the menu stays as it is. Otherwise each case clears the menu
     * before inflating, so repeated calls don't pile up items. Example: with isPowerampInstalled
     * true, tab 2 gets m3ufragment_menu; with it false, tab 2 gets smb_menu, the same mapping as
     * MainPagerAdapter.getItem.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(hasStoragePermission()) {
        int activepage = viewPager.getCurrentItem();

        if (playerSettings.isPowerampInstalled(context)) {
            switch (activepage) {

                case 0: // Android Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.playlistmenu, menu);
                    break;
                case 1: // Poweramp Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.poweramp_playlistmenu, menu);
                    break;
                case 2: // m3u Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.m3ufragment_menu, menu);
                    break;

                case 3: // smb Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.smb_menu, menu);
                    break;
            }
        }

        if (!playerSettings.isPowerampInstalled(context)) {
            switch (activepage) {

                case 0: // Android Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.playlistmenu, menu);
                    break;

                case 1: // m3u Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.m3ufragment_menu, menu);
                    break;

                case 2: // smb Playlists

                    menu.clear();
                    getMenuInflater().inflate(R.menu.smb_menu, menu);
                    break;

            }
        }
    }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu


    /**
     * The toggle gets the item first, so the home button opens or closes the drawer.
     * action_settings is consumed with no further action, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retVal;

        if (drawerToggle.onOptionsItemSelected(item)){

            retVal= true;

        }else {

            switch (item.getItemId()) {


                case R.id.action_settings:

                    retVal = true;
                    break;

                default:
                    retVal = super.onOptionsItemSelected(item);
            }
        }

        return retVal;
    }


    /**
     * Looks up the playlist id both as a string (for the Bundle and the name lookup) and as a long
     * (for the track query and removals). It may prune missing tracks, then shows the tracks
     * either in detailContainer or in Playlist_Details_Activity.
     */
    @Override
    public void openPlaylist(String playlistName2) {

        // Open a playlist and display the items inside in a new fragment
        // Parameters:
        // The name of the playlist in the database to retrieve items. Playlist has to be a member of the android library.

        String playlistID = playlistDatabase.findPlaylistId(context, playlistName2);
        long playlistID2 = playlistDatabase.getPlaylistIdByName(context, playlistName2);


        // If preference is set to remove items from the playlist that are not found, do it here.
        // A null name only clears the pane, so it must not use up the one-shot cleanup.

        if (playlistName2 != null && preferences.isPlaylistVerification(context)) {
            // For each member row, the DATA path is checked on disk. If the file is gone, the row
            // is removed by its member _ID; a failure on one row is printed and the loop goes on.
            final Cursor mCursor = playlistDatabase.queryPlaylistTracks(context, playlistID2);
            if (mCursor != null) {
                mCursor.moveToFirst();
                while (!mCursor.isAfterLast()) {


                    final int IDColumn = mCursor.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);

                    final String url = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    final int id = Integer.parseInt(mCursor.getString(IDColumn));

                    File file = new File(url);

                    if (file == null || !file.exists()) {
                        try {
                            playlistDatabase.removeTrackFromPlaylist(context, playlistID2, id);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    mCursor.moveToNext();
                }
                // The verification flag is cleared only after a non-null cursor has been walked,
                // so a null cursor leaves the cleanup pending for the next open.
                mCursor.close();
                //Reset the preference value.
                preferences.setPlaylistVerification(context, false);
            }
        }// end if removing of deleted items is allowed

        final Bundle args = new Bundle();
        args.putString("playlist_Id", playlistID);
        // Requires findPlaylistId to have returned a numeric string; a null or non-numeric id
        // makes Long.parseLong throw.
        String playlistName = playlistDatabase.getPlaylistName(context, Long.parseLong(playlistID));
        args.putString("playlistName", playlistName);


        if (this.detailsVisible) {

            // create fragment with all items in the playlist
            PlaylistDetailsFragment details = new PlaylistDetailsFragment();
            details.setArguments(args);
            // display details
            android.support.v4.app.FragmentManager ft = this.getSupportFragmentManager();
            // commitAllowingStateLoss lets the replace run even after onSaveInstanceState instead
            // of throwing IllegalStateException; the change may then be lost if the activity is
            // restored.
            ft.beginTransaction().replace(R.id.detailContainer, details).commitAllowingStateLoss();



        } else {

            // create a new activity that takes on the bundle (the selected item to show)
            // start activity

            Intent intent = new Intent(this, Playlist_Details_Activity.class);
            // The whole Bundle travels under the PLAYLIST_BUNDLE extra key.
            intent.putExtra("PLAYLIST_BUNDLE", args);

            startActivityForResult(intent, 1001);

        }
}



    /**
     * The playlist name itself is stored under the playlist_Id key; no id lookup happens here.
     */
    @Override
    public void onPlaylistSelected(String playlistName) {

        // Open a poweramp playlist and display the items inside in a new fragment
        // Parameters:
        // The name of the playlist in the database to retrieve items. Poweramp Playlist has to be a member of the poweramp library.


        final Bundle args = new Bundle();
        args.putString("playlist_Id", playlistName);

        if (this.detailsVisible) {

            // create fragment with all items in the playlist
            PlaylistDetailsFragment2 details = new PlaylistDetailsFragment2();
            details.setArguments(args);
            // display details
            android.support.v4.app.FragmentManager ft = this.getSupportFragmentManager();
            ft.beginTransaction().replace(R.id.detailContainer, details).commitAllowingStateLoss();

        } else {

            // create a new activity that takes on the bundle (the selected item to show)
            // start activity

            Intent intent = new Intent(this, PowerampPlaylist_Details_Activity.class);
            // PowerampPlaylist_Details_Activity reads this Bundle back with getBundleExtra under
            // the same playlist_Id key and passes it to PlaylistDetailsFragment2.
            intent.putExtra("playlist_Id", args);
            startActivityForResult(intent, 1001);

        }

    } // onPlaylistSelected

    /**
     * The title comes from m3uPlaylistName when arguments exist. In two-pane mode the Bundle goes
     * to the fragment as it is, null included. In single-pane mode only fullpath and
     * m3uPlaylistName are copied as string extras, and null arguments start the activity with no
     * extras.
     */
    @Override
    public void onPlaylistSelected(Bundle arguments) {

        // Open a m3u file and display the items inside (if any)


        if (arguments != null) {
            Bundle args = arguments;
            String playlistName = args.getString("m3uPlaylistName");
            this.setTitle(playlistName);

        }

        if (this.detailsVisible) {

            // create fragment with all items in the playlist
            M3uPlaylistDetailFragment details = new M3uPlaylistDetailFragment();
            details.setArguments(arguments);
            // display details
            android.support.v4.app.FragmentManager ft = this.getSupportFragmentManager();
            ft.beginTransaction().replace(R.id.detailContainer, details).commitAllowingStateLoss();

        } else {

            // create a new activity that takes on the bundle (the selected item to show)
            // start activity

            Intent intent = new Intent(this, m3uPlaylistDetailsActivity.class);
            if (arguments != null) {
                Bundle args = arguments;
                intent.putExtra("fullpath", args.getString("fullpath"));
                intent.putExtra("m3uPlaylistName", args.getString("m3uPlaylistName"));
            }

            startActivityForResult(intent, 1001);

        }

    } // onPlaylistSelected

    /**
     * Works like the m3u handler and uses the same keys, m3uPlaylistName included, but shows
     * SmbPlaylistDetailsFragment or smbPlaylistDetailsActivity.
     */
    @Override
    public void openPlaylist(Bundle arguments) {

        // Open a smb playlist and display the items inside in a new fragment


        if (arguments != null) {
            Bundle args = arguments;
            String playlistName = args.getString("m3uPlaylistName");
            this.setTitle(playlistName);

        }

        if (this.detailsVisible) {

            // create fragment with all items in the playlist
            SmbPlaylistDetailsFragment details = new SmbPlaylistDetailsFragment();
            details.setArguments(arguments);
            // display details
            android.support.v4.app.FragmentManager ft = this.getSupportFragmentManager();
            ft.beginTransaction().replace(R.id.detailContainer, details).commitAllowingStateLoss();

        } else {

            // create a new activity that takes on the bundle (the selected item to show)
            // start activity
            Intent intent = new Intent(this, smbPlaylistDetailsActivity.class);
            if (arguments != null) {
                Bundle args = arguments;
                intent.putExtra("fullpath", args.getString("fullpath"));
                intent.putExtra("m3uPlaylistName", args.getString("m3uPlaylistName"));
            }
            startActivityForResult(intent, 1001);

        }

    } // openPlaylist

    @Override
    public void onMoveStarted() {
    }

    @Override
    public void onMoveFinished() {
    }


    @Override
    public void onWorkCancelled() {
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


	/**
	 * drawerToggle is created only at the end of onCreate, hence the null check before forwarding.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

	public void onPlaylistsChanged() {

		// EMPTY_FUNCTION
	}

    /**
     * Runs after every resume, so images picked on other screens show up when the user comes back.
     * Reading them needs the storage permission, and recyclerView is set only once onCreate has
     * finished.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (hasStoragePermission()) {
            if (recyclerView != null) {
                loadAlbumArt();
                loadNavHeader();

            }
        }
    }


    /**
     * With isPowerampInstalled true the tabs are 0 PlaylistFragment, 1 PlaylistFragment2, 2
     * M3uPlaylistFragment, 3 SmbPlaylistFragment. With it false they are 0 PlaylistFragment, 1
     * M3uPlaylistFragment, 2 SmbPlaylistFragment. Case 3 can only be reached when getCount returns
     * 4. Fragment.instantiate builds each fragment by class name through its no-argument
     * constructor.
     */
    public class MainPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {

            android.support.v4.app.Fragment fragment = null;
            switch (i) {

                case 0:
                    fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(), PlaylistFragment.class.getName());
                    break;

                case 1: {
                    if (playerSettings.isPowerampInstalled(context)) {
                        fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(), PlaylistFragment2.class.getName());
                        break;
                    } else {
                        fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(), M3uPlaylistFragment.class.getName());
                        break;
                    }
                }

                case 2: {
                    if (playerSettings.isPowerampInstalled(context)) {
                        fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(), M3uPlaylistFragment.class.getName());
                        break;
                    } else {
                        fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(), SmbPlaylistFragment.class.getName());
                        break;
                    }
                }

                    case 3: {
                        fragment = android.support.v4.app.Fragment.instantiate(getApplicationContext(), SmbPlaylistFragment.class.getName());
                        break;
                    }

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return playerSettings.isPowerampInstalled(context) ? 4 : 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Follows the same position mapping as getItem, so each title matches its fragment.
            String title = null;

            switch (position) {
                case 0:
                    title = getString(R.string.android);
                    break;
                case 1:
                    title = playerSettings.isPowerampInstalled(context) ? getString(R.string.poweramp) : getString(R.string.m3u);
                    break;
                case 2: {
                    if (playerSettings.isPowerampInstalled(context)) {
                        title = getString(R.string.m3u);
                        break;
                    } else {
                        title = getString(R.string.smb);
                        break;
                    }
                }
                case 3: {
                    title = getString(R.string.smb);
                    break;
                }

            }

                return title;

        }
    }


    /**
     * Sets the detail pane background. A chosen colour is stored as a decimal string, parsed as a
     * long and cast to int, which keeps the low 32 bits. Example: "4294901760" (0xFFFF0000)
     * becomes -65536, opaque red. If parsing fails, color stays 0, which is fully transparent.
     */
    public void setupDetailContainer() {
        FrameLayout detailcontainer = (FrameLayout) contentView.findViewById(R.id.detailContainer);
        if (preferences.isBackgroundNewSelected(this)) {
            //If a solid background is chosen, get the color value from the preferences:
            String colorValue = preferences.getNewBackgroundSelected(this);

            long color = 0;
            try {
                color = Long.parseLong(colorValue);  //colorvalue in long

            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            int color2 = (int) color;
            if (detailcontainer != null) {
                detailcontainer.setBackgroundColor(color2);

            }

        } else { //No, then we use the normal shadow background drawable.

            // getIdentifier returns 0 when there is no drawable named shadow_left, and
            // setBackgroundResource(0) then removes the background.
            int id = getResources().getIdentifier("shadow_left", "drawable", getPackageName());
            if (detailcontainer != null) {

                detailcontainer.setBackgroundResource(id);

            }

        }
    }

    /**
     * circleView is looked up inside the drawer list, so it is found only while the row holding it
     * is attached. A null decode clears the stored path. A thrown exception shows its message and
     * clears the path but leaves the current image in place.
     */
    public void loadAlbumArt() {
        final ImageView circleImage = (ImageView) recyclerView.findViewById(R.id.circleView);
        if (circleImage != null) {

            String imageAlbumArt = preferences.getDrawerPicture(context);

            if (imageAlbumArt != null){
                try {
                    Resources r = context.getResources();
                    int width = r.getDimensionPixelSize(R.dimen.albumart_image_width);
                    int height = r.getDimensionPixelSize(R.dimen.albumart_image_height);


                    Bitmap bitmap = decodeSampledBitmap(imageAlbumArt, width, height);
                    if (bitmap == null) {
                        // A missing or unreadable file decodes to null: clear the path, show the disc.
                        preferences.setDrawerPicture(null, context);
                        circleImage.setImageResource(R.drawable.disc);
                    } else {
                        circleImage.setImageBitmap(bitmap);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showMessageBox(ex.getMessage(), context);
                    preferences.setDrawerPicture(null, context);
                }
            } else { // no albumart set, so we display a standard drawable


                    circleImage.setImageResource(R.drawable.disc);


            }

        }
    }

    /**
     * Works like loadAlbumArt for the header row: the image is decoded at the nav header size and
     * wrapped in a BitmapDrawable. blue02 is shown when there is no path or the decode returns
     * null, and the path is cleared on failure.
     */
    public void loadNavHeader(){


        final RelativeLayout headerContainer = (RelativeLayout)recyclerView.findViewById(R.id.nav_header);

        if (headerContainer != null) {

            String imageHeader = preferences.getNavHeaderBackground(context);

            if (imageHeader != null){
                try {

                    Resources r = context.getResources();
                    int width = r.getDimensionPixelSize(R.dimen.nav_header_image_width );
                    int height = r.getDimensionPixelSize(R.dimen.nav_header_image_height);

                    Bitmap b = decodeSampledBitmap(imageHeader, width, height);
                    if (b == null) {
                        // A missing or unreadable file decodes to null: clear the path, show blue02.
                        preferences.setNavHeaderBackground(null, context);
                        headerContainer.setBackground(android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.blue02));
                    } else {
                    BitmapDrawable background =  new BitmapDrawable(getResources(), b);

                    headerContainer.setBackground(background);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    showMessageBox(ex.getMessage(), context);
                    preferences.setNavHeaderBackground(null, context);
                }
            } else { // no file

                Drawable drawable = null;
                drawable = android.support.v4.content.ContextCompat.getDrawable(context,R.drawable.blue02);
                headerContainer.setBackground(drawable);

            }

        }
    }

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds, reads only outWidth and outHeight,
     * which are -1 for an unreadable file. calculateInSampleSize then keeps 1 for such a file, and
     * the second decode returns null. For a readable file the second pass decodes pixels at the
     * reduced scale.
     */
    public static Bitmap decodeSampledBitmap(String fname, int width, int height) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fname, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, width, height);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fname, options);

    }

    /**
     * Doubles inSampleSize for as long as both halved sides, divided by it, still reach the
     * request. Example: a 4000x3000 image with a 200x200 request gives halves of 2000x1500, and
     * the loop goes 1, 2, 4, 8 and stops because 1500/8 = 187 < 200. The result is 8, for a
     * 500x375 bitmap. An image that already fits returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,	int reqHeight) {

        // Raw width and height of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }

        }
        return inSampleSize;
    }

    /**
     * Adapter positions 1 to 8 start the local folder browser, the share folder browser, criteria,
     * preferences, the support URL, licenses and the store page; position 8 finishes the activity.
     * Any other position does nothing.
     */
    private void onDrawerItemSelected(int position){

        switch(position){

            case 1:

                startActivity(new Intent(context,browseLocalFoldersActivity.class));
                break;

            case 2:
                startActivity(new Intent(context,browseShareFolderActivity.class));
                break;
            case 3:
                startActivity(new Intent(context,criteriaActivity.class));
                break;
            case 4:
                startActivity(new Intent(context,SelectionPreferenceActivity.class));
                break;
            case 5:
                Intent supportPage = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.support_url)));
                startActivity(supportPage);
                break;
            case 6:
                startActivity(new Intent(context,licenses.class));
                break;
            case 7: // Rate this app.
                openPlayStore();
                break;
            case 8:
                finish();
                break;

            default:break;
        }
    }

    /**
     * Tries the market scheme first. If no app can handle it, it tries the amzn scheme, and if
     * that fails too it opens the https store page.
     */
    public void openPlayStore() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){  //Android Lollipop
                intent = buildStoreIntent("market://details");
            } else {
                intent = buildStoreIntent("market://details");
            }
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("amzn://apps/android?p=" + getPackageName())));

            }catch (ActivityNotFoundException ex){
                ex.printStackTrace();
                startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
            }

        }
    }

    /**
     * Appends ?id= and the package name to the given base. NO_HISTORY keeps the store page off the
     * back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
     */
    private Intent buildStoreIntent(String googlePlayUrl)
    {
        Intent intent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(
                        String.format("%s?id=%s", googlePlayUrl, getPackageName())
                ));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        }

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        );

        return intent;
    }

} // end main activity
