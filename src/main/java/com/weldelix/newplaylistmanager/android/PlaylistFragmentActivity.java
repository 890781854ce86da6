/*
 * Hosts the main playlist screen: a ViewPager of playlist tabs (Android, M3U and SMB, plus a
 * leading Poweramp tab when modeChecker reports that mode) beside a navigation drawer whose header
 * shows a user-chosen avatar and background image. Tab fragments report selections through the
 * listener interfaces this activity implements, and each selection either replaces the fragment in
 * detailContainer when the layout has that pane (dualPane) or starts a separate details activity.
 * The same mode check drives page count, page fragments, tab titles and the options menu, so all
 * four must keep the same index order. Image choices go from a header click through
 * startActivityForResult to onActivityResult, are stored as file paths in selectionPreferences,
 * and are reloaded with Glide whenever the drawer starts settling. Copy, add-to-playlist and
 * progress callbacks from fragments are forwarded to FileCopier, PlaylistWriter and Preferences.
 */
package com.weldelix.newplaylistmanager.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.q;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.crashlytics.android.Crashlytics;
import com.weldelix.newplaylistmanager.ActionDialogFragment;
import com.weldelix.newplaylistmanager.PlaylistWriter;
import com.weldelix.newplaylistmanager.R;
import com.weldelix.newplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.newplaylistmanager.android.library.showallMusicActivity;
import com.weldelix.newplaylistmanager.criteriaActivity;
import com.weldelix.newplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.newplaylistmanager.folders.browseShareFolderActivity;
import com.weldelix.newplaylistmanager.FileCopier;
import com.weldelix.newplaylistmanager.libraries.StorageChecker;
import com.weldelix.newplaylistmanager.libraries.UriPathResolver;
import com.weldelix.newplaylistmanager.licenses;
import com.weldelix.newplaylistmanager.m3u.M3uFragment;
import com.weldelix.newplaylistmanager.m3u.M3uPlaylistDetailFragment;
import com.weldelix.newplaylistmanager.m3u.SmbFragment;
import com.weldelix.newplaylistmanager.m3u.SmbPlaylistDetailFragment;
import com.weldelix.newplaylistmanager.m3u.new_m3uPlaylistDetailsActivity;
import com.weldelix.newplaylistmanager.m3u.new_smbPlaylistDetailsActivity;
import com.weldelix.newplaylistmanager.utils.ModeChecker;
import com.weldelix.newplaylistmanager.utils.PlaylistDatabase;
import com.weldelix.newplaylistmanager.poweramp.PowerampCallbacks;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylistDetailFragment;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylistFragment;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylist_Details_Activity;
import com.weldelix.newplaylistmanager.Preferences;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;

import io.fabric.sdk.android.Fabric;

/**
 * Every selection callback declared by these interfaces lands here, so any new playlist source tab
 * needs both a listener implementation in this class and a matching page in PlaylistPagerAdapter.
 */
public class PlaylistFragmentActivity extends AppCompatActivity implements PlaylistFragment.PlaylistSelectionListener, PlaylistDetailFragment.PlaylistDetailListener,
        PowerampPlaylistFragment.PowerampPlaylistListener, PowerampPlaylistDetailFragment.PowerampPlaylistDetailListener, M3uFragment.M3uFragmentListener, M3uPlaylistDetailFragment.M3uPlaylistDetailListener, SmbFragment.SmbFragmentListener, SmbPlaylistDetailFragment.SmbPlaylistDetailListener, ProgressFragment.ProgressListener, PowerampCallbacks.PowerampCallbacksListener, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Helper objects are created with the activity and hold no view references; each call passes
     * context so they can read preferences and resources.
     */
    private final PlaylistDatabase playlistDatabase = new PlaylistDatabase();
    private final SelectionPreferenceActivity selectionPreferences = new SelectionPreferenceActivity();
    private ProgressBar progressBar;
    /**
     * Alias for this activity, handed to preference, storage and Glide helpers and also captured
     * by the anonymous listeners created in onCreate.
     */
    private final Context context = this;
    private final ModeChecker modeChecker = new ModeChecker();
    private final Preferences preferences = new Preferences();
    private final FileCopier fileCopier = new FileCopier();
    private final StorageChecker storageChecker = new StorageChecker();
    /**
     * Set once in onCreate from whether the inflated layout contains detailContainer; every
     * selection callback branches on it to choose between an in-place detail fragment and a new
     * activity.
     */
    private boolean dualPane = false;
    private View contentView;
    /**
     * Header views come from the navigation drawer header, not from the activity content, and stay
     * null until onCreate inflates that header; loadAvatar and loadBackground check for this.
     */
    private View headerView;
    private ImageView avatarView;
    private ImageView backgroundView;
    private TextView nameView;
    private TextView emailView;
    private RelativeLayout headerLayout;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private PlaylistPagerAdapter pagerAdapter;
    private final PlaylistWriter playlistWriter = new PlaylistWriter();
    private NavigationView navigationView;
@Override
    public android.database.sqlite.SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                                                       android.database.sqlite.SQLiteDatabase.CursorFactory factory){
        return null;
    }
    /**
     * Builds an ACTION_SEND intent addressed to the address held in the email string resource and
     * shows a chooser; when no app can take it, ActivityNotFoundException is caught and a snackbar
     * message is shown instead of crashing.
     */
    private void sendEmail() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String aEmailList = (context.getString(R.string.email));
        // The mailto data with a text/plain type narrows the chooser toward mail apps; EXTRA_EMAIL
        // expects an array, hence the one-element String array.
        emailIntent.setDataAndType(Uri.parse("mailto:"), "text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{aEmailList});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "New Playlist Manager");
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            showSnackbar("There is no email client installed.");
        }
    }

    /**
     * Returns true only when storageChecker finds an accessible folder for the database storage
     * path and the external SD card preference is off; otherwise it shows an ActionDialogFragment
     * with action code 0 and clears the stored SD card permission flag, returning false.
     */
    private boolean checkStoragePermission() {
        String myPackageName = playlistDatabase.getStoragePath(context);

        File folderChecked = new File(myPackageName);

        String folderName;

        // With the external SD card preference on, b is false whatever the folder check returns,
        // so that setting always leads to the dialog.
        boolean b = storageChecker.getAccessibleFolder(folderChecked, context) != null && !selectionPreferences.isExternalSdCard(context);

        String comment;
        // The dialog texts depend on the storage choice: external storage uses the same string for
        // both the comment and the button, internal storage uses two different strings.
        if (selectionPreferences.isExternalSdCard(context)) {
            comment = getString(R.string.set_external_sdcard_permissions);
            folderName = getString(R.string.set_external_sdcard_permissions);
        } else {
            comment = getString(R.string.set_internal_sdcard_permissions);
            folderName = getString(R.string.setpermissions_internal);
        }

        if (!b) {
            FragmentManager fm = getSupportFragmentManager();
            ActionDialogFragment retrieveDialogFragment = new ActionDialogFragment();
            Bundle args = new Bundle();
            // COMMENT receives folderName and BUTTON receives comment; ActionDialogFragment reads
            // them by these keys, so the keys must match what that dialog expects.
            args.putInt("ACTION_CODE", 0);
            args.putString("COMMENT", folderName);
            args.putString("BUTTON", comment);
            retrieveDialogFragment.setArguments(args);
            retrieveDialogFragment.show(fm, "ACTION_CODE");
            selectionPreferences.setSdCardPermission(context,false);
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Routes picker results by request code: 30 comes from the avatar click and 35 from the header
     * background click set up in onCreate; any other code, or a result that is not RESULT_OK,
     * changes nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == 30) {
            if (resultCode == RESULT_OK) {
                // avatar image picked
                Uri x = result.getData();
                String mpath = UriPathResolver.getPath(getApplicationContext(), x);
                selectionPreferences.setAvatarPath(mpath,context);
                if (x != null) {
                    loadAvatar(x);
                }
            }
        }
        if (requestCode == 35) {
            if (resultCode == RESULT_OK) {
                // background image picked
                Uri x = result.getData();
                String mpath = UriPathResolver.getPath(getApplicationContext(), x);
                selectionPreferences.setBackgroundPath(mpath, context);
                if (x != null) {
                    loadBackground(x);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Builds the whole screen in one pass: crash reporting, layout, pane detection, pager,
     * toolbar, drawer and header listeners, then the storage permission check, whose dialog may
     * appear over the finished UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is set up before the layout is inflated so failures during the rest of
        // onCreate are also reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        contentView = findViewById(android.R.id.content);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);

        // Only the two-pane layout contains detailContainer, so its presence both sets dualPane
        // and decides whether updateBackground can colour that container.
        if (contentView.findViewById(R.id.detailContainer) != null) {
            dualPane = true;
           updateBackground();
        }
        else
        {
            dualPane = false;
        }

        // The adapter reads the mode on every call, so the pages it builds depend on the mode
        // setting current when the pager asks for them.
        pagerAdapter = new PlaylistPagerAdapter(getSupportFragmentManager());
        pagerAdapter.notifyDataSetChanged();
        // Setup the ViewPager, attaching the pagerAdapter.
        viewPager = (ViewPager) contentView.findViewById(R.id.viewpagercontainer);
        viewPager.setAdapter(pagerAdapter);

        // With a limit of 1 the pager keeps one page on each side of the current one alive, so
        // neighbouring playlist lists are not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(1);

// The registered listener does nothing with scroll events; menu choice is instead made in
// onPrepareOptionsMenu from the pager's current item.
viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    @Override
    public void b(int position) {
        int item = viewPager.getCurrentItem();
    }
    @Override
    public void a(int position) {
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
});
        toolbar = (Toolbar) contentView.findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can be null if the toolbar was not set, and any exception here is
        // printed rather than aborting onCreate.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        final DrawerLayout drawerLayout = (DrawerLayout) contentView.findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's home button, and its overrides hook into
        // drawer events without changing the default slide behaviour.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void a(View view) {
                super.a(view);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

            }


            // Called when the drawer's motion state changes.
            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    String myBackgroundPath = selectionPreferences.getBackgroundPath(context);
                    if (myBackgroundPath != null) {
                        loadBackground(Uri.parse("file://"+myBackgroundPath));
                    }
                    String myAvatarPath = selectionPreferences.getAvatarPath(context);
                    if (myAvatarPath != null) {
                        loadAvatar(Uri.parse("file://"+myAvatarPath));
                    }
                }
            }

        };
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state after
        // the listener is attached.
        drawerToggle.syncState();

        String aHeader = (context.getString(R.string.emaildeveloper));
        String aEmail = (context.getString(R.string.email));

        // handle navigation
        navigationView = (NavigationView) contentView.findViewById(R.id.nav_view);
        // Set item  listener to handle events when items in the menu are pressed
        navigationView.setNavigationItemSelectedListener(this);
        // The header is inflated here rather than taken from the layout, so all header view
        // lookups must go through headerView.
        headerView = navigationView.inflateHeaderView(R.layout.nav_header);
        headerLayout = (RelativeLayout) headerView.findViewById(R.id.nav_header);
        avatarView = (ImageView) headerView.findViewById(R.id.circleView);
        backgroundView = (ImageView) headerView.findViewById(R.id.nav_background);

        nameView = (TextView) headerView.findViewById(R.id.name);
        nameView.setText(aHeader);
        emailView = (TextView) headerView.findViewById(R.id.email);
        emailView.setText(aEmail);
        // Tapping the email line starts the same chooser flow as sendEmail, with its snackbar
        // fallback.
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();

            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 30);
            }
        });
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same picker as the avatar, but code 35 sends the result to the background
                // branch.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 35);
            }
        });

        // A long press clears both stored paths and loads the defaults: the primary colour for the
        // background and the bundled playlist drawable for the avatar. Returning true consumes the
        // press so no click picker opens afterwards.
        headerLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                selectionPreferences.setAvatarPath(null,context);
                selectionPreferences.setBackgroundPath(null,context);
                loadBackground((Uri) null);
                loadAvatar((Uri) null);
                    return true;
            }
        });

        // check for storage permissions
        checkStoragePermission();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Chooses the toolbar menu from the pager's current page, and the page-to-menu mapping shifts
     * by one with the mode: the Android playlist page is index 1 in Poweramp mode but index 0
     * otherwise, and both get playlistmenu. The menu is cleared before inflating so entries don't
     * pile up; an index outside the listed cases leaves the menu as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int item = viewPager.getCurrentItem();
        // Poweramp mode
        if (modeChecker.isPowerampMode(context)) {
            switch (item) {
                case 1:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.playlistmenu, menu);
                    break;
                case 2:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.m3ufragment_menu, menu);
                    break;
                case 3:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.smb_menu, menu);
                    break;
                case 0:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.poweramp_playlistmenu, menu);
                    break;
            }
        }
        // Not Poweramp mode
        if (!modeChecker.isPowerampMode(context)) {
            switch (item) {
                case 0:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.playlistmenu, menu);
                    break;
                case 1:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.m3ufragment_menu, menu);
                    break;
                case 2:
                    menu.clear();
                    getMenuInflater().inflate(R.menu.smb_menu, menu);
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void openStore() {

        try {
            startActivity(buildStoreIntent("market://details"));
        } catch (android.content.ActivityNotFoundException e) {

            e.printStackTrace();

            // Google Play app is not installed on device
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + this.getPackageName())));
            } catch (android.content.ActivityNotFoundException e1) {
            // not on Amazon app
                e1.printStackTrace();
                startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
            }
        }
    }

    /**
     * Colours the detail pane: with the background colour preference on, the stored string is
     * parsed as a long and narrowed to an int colour; otherwise the shadow_left drawable, looked
     * up by name, is used.
     */
    public void updateBackground() {
        int backgroundId;
        // The container exists only in the two-pane layout, hence the null checks before each
        // setter.
        ViewGroup layout = (CoordinatorLayout) contentView.findViewById(R.id.detailContainer);
        if (selectionPreferences.useBackgroundColor(this)) {
            String mybackground = selectionPreferences.getBackgroundColor(this);
            long temp = 0;
            try {
                // The narrowing cast keeps the low 32 bits as ARGB: "4294901760" (0xFFFF0000)
                // becomes -65536, opaque red. A string that fails to parse leaves temp at 0, a
                // fully transparent colour.
                temp = Long.parseLong(mybackground);
            } catch (NumberFormatException n) {
                n.printStackTrace();
            }
            backgroundId = (int) temp;
            if (layout != null) {
                layout.setBackgroundColor(backgroundId);
            }
        } else {
            backgroundId = getResources().getIdentifier("shadow_left", "drawable", getPackageName());
            if (layout != null) {
                layout.setBackgroundResource(backgroundId);
            }
        }
    }

    private Intent buildStoreIntent(String scheme) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", scheme, this.getPackageName())));
        // These flags open the store as its own document task and keep it out of this app's back
        // stack.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;

        intent.addFlags(flags);

        return intent;
    }

    /**
     * Each drawer entry starts its screen or action, then the drawer is closed and true is
     * returned so the item counts as handled; unknown ids only close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.criteria:
                //selection criteria
                Intent myCriteriaIntent = new Intent(this, criteriaActivity.class);
                this.startActivity(myCriteriaIntent);
                break;

            case R.id.help:
                // view help
                Intent browserHelpIntent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.createplaylist_url)));
                // Web pages are opened only when some app resolves the VIEW intent; otherwise the
                // tap silently does nothing.
                if (browserHelpIntent.resolveActivity(getPackageManager()) != null) {
                    this.startActivity(browserHelpIntent);
                }
                break;

            case R.id.list_albums:
                // show all music
                Intent listIntent = new Intent(this, showallMusicActivity.class);
                this.startActivity(listIntent);
                break;

            case R.id.privacy_statement:
                // view privacy
                Intent browserPrivacyIntent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.privacy_url)));
                if (browserPrivacyIntent.resolveActivity(getPackageManager()) != null) {
                    this.startActivity(browserPrivacyIntent);
                }
                break;

            case R.id.license:
                // view licenses
                Intent licenseIntent = new Intent(this, licenses.class);
                this.startActivity(licenseIntent);
                break;

            case R.id.goldstar:
                // rate the app in the store
                openStore();
                break;

            case R.id.folder_smallest:
                // local folders
                Intent folderIntent = new Intent(this, browseLocalFoldersActivity.class);
                this.startActivity(folderIntent);
                break;

            case R.id.folder_network:
                // share folders
                Intent foldersIntent = new Intent(this, browseShareFolderActivity.class);
                this.startActivity(foldersIntent);
                break;
            case R.id.support:
                // support
                Intent browserSupportIntent = new Intent("android.intent.action.VIEW", Uri.parse(context.getString(R.string.support_url)));
                if (browserSupportIntent.resolveActivity(getPackageManager()) != null) {
                    this.startActivity(browserSupportIntent);
                }
                break;
            case R.id.settings:
                // settings
                Intent settingsIntent = new Intent(this, SelectionPreferenceActivity.class);
                this.startActivity(settingsIntent);
                break;

            case R.id.exit:
                // exit activity
                finish();
                break;
        }

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Sets the title from smbPlaylistName when args are given, then shows SMB playlist details: in
     * two-pane mode a new SmbPlaylistDetailFragment replaces the detail pane with args as its
     * arguments; on a single pane only fullpath and smbPlaylistName are copied into the intent
     * extras.
     */
    @Override
    public void onSmbPlaylistSelected(Bundle args) {

        if (args != null) {
            // update title
            setTitle(args.getString("smbPlaylistName"));
        }

        if (dualPane) {
            SmbPlaylistDetailFragment myFragment = new SmbPlaylistDetailFragment();
            myFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.detailContainer, myFragment);
            fragmentTransaction.commit();
        } else {
            // treat handsets differently & start a new activity
            Intent myIntent = new Intent(this, new_smbPlaylistDetailsActivity.class);
            if (args != null) {
                myIntent.putExtra("fullpath", args.getString("fullpath"));
                myIntent.putExtra("smbPlaylistName", args.getString("smbPlaylistName"));
            }
            // Started with request code 1001; onActivityResult has no branch for it, so the result
            // is ignored.
            this.startActivityForResult(myIntent, 1001);
        }

    }

/**
 * Progress requests from fragments are forwarded to Preferences, which toggles the shared
 * progressBar found in onCreate.
 */
@Override
    public void showProgress() {
        preferences.showProgressBar(progressBar);
    }

    /**
     * just a helper function to show a snackbar
     */
    private void showSnackbar(String copyfinished1) {
        // Anchored to the content root so the message shows in both layouts; LENGTH_LONG keeps
        // copy results visible long enough to read.
        Snackbar test = Snackbar
                .make(findViewById(android.R.id.content), copyfinished1, Snackbar.LENGTH_LONG);
        test.show();

    }

    @Override
    public void hideProgress() {
        preferences.hideProgressBar(progressBar);
    }

    /**
     * A non-null URI is loaded into backgroundView with Glide, with the playlist drawable passed
     * in a second request; any exception is printed. Null resets the header to the primary colour
     * and passes null to Glide to clear the old image. Nothing happens before the header is
     * inflated.
     */
    public void loadBackground(Uri backgroundUri) {
        if (backgroundView!=null){
        if (backgroundUri != null) {
            try {
                RequestBuilder<Drawable> backgroundRequest = Glide.with(context).load(backgroundUri);
                backgroundRequest.a(Glide.with(backgroundView)
                        .load(R.drawable.playlist));
                backgroundRequest.into(backgroundView);
            }
            catch (Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            // remove old background
            headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            RequestBuilder<Drawable> backgroundRequest = Glide.with(context).load(backgroundUri);
            backgroundRequest.into(backgroundView);
        }
        }
    }

    /**
     * Needs both paths: it shows a start message, calls fileCopier.copyFiles, and shows the string
     * that call returns as the second message; a missing path shows the incomplete message and
     * copies nothing.
     */
    @Override
    public void copyFile(String destinationPath, String sourcePath, Boolean keepStructure) {

        if ((sourcePath != null) && (destinationPath != null)) {
            showSnackbar(context.getString(R.string.copystarted));
            String copyfinished = fileCopier.copyFiles(context, destinationPath, sourcePath, keepStructure);
            showSnackbar(copyfinished);

        } else {
            String noPathsError = getString(R.string.incomplete);
            showSnackbar(noPathsError);
        }
    }


    /**
     * Handles an Android playlist selection. When the delete-invalid-files preference is on, every
     * track whose file no longer exists is first removed from the playlist, and the preference is
     * switched off so the sweep runs once. The playlist is then shown in the detail pane or in
     * Playlist_Details_Activity.
     */
    @Override
    public void onPlaylistSelected(Long playlistId) {
        if (playlistId != null) {
            if (selectionPreferences.isDeleteInvalidFiles(context)) {
                android.database.Cursor cu = playlistDatabase.getPlaylistTracks(context, playlistId);
                if (cu != null) {
                    cu.moveToFirst();
                    while (!cu.isAfterLast()) {

                        // Column indexes are looked up by MediaStore name for each row, so the
                        // sweep does not depend on column order in the returned cursor.
                        int colidxid = cu.getColumnIndex(MediaStore.Audio.Media._ID);
                        int colidxdata = cu.getColumnIndex(MediaStore.Audio.Media.DATA);

                        try {

                            String filename = cu.getString(colidxdata);
                            // A track whose id does not parse as an int throws
                            // NumberFormatException, is skipped and stays in the playlist.
                            int audioID = Integer.parseInt(cu.getString(colidxid));

                            File fileToVerify = null;
                            try {
                                fileToVerify = new File(filename);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A row counts as invalid both when its File could not be built and
                            // when the file is absent; for example a track on a removed SD card is
                            // taken off the playlist.
                            if (!((fileToVerify != null) && fileToVerify.exists())) {
                                // delete the obsolete file from the playlist
                                try {
                                    playlistDatabase.removeFromPlaylist(context, playlistId, audioID);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        cu.moveToNext();
                    }
                    // The cursor is closed and the preference reset only when a cursor came back;
                    // with a null cursor the preference stays on for the next selection.
                    cu.close();
                    // reset the Delete Invalid Files preference
                    selectionPreferences.setDeleteInvalidFiles(context, false);
                }
            }
            Bundle args = new Bundle();
            args.putLong("playlist_Id", playlistId);
            if (dualPane) {
                PlaylistDetailFragment myFragment = new PlaylistDetailFragment();
                myFragment.setArguments(args);

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.detailContainer, myFragment);
                fragmentTransaction.commit();

            } else {
                // treat handsets differently
                Intent myIntent = new Intent(this, Playlist_Details_Activity.class);
                // The whole Bundle is stored under the playlist_Id extra, not the long itself, so
                // Playlist_Details_Activity has to read a Bundle extra under that key.
                myIntent.putExtra("playlist_Id", args);

                this.startActivity(myIntent);
            }
        } else {
// A null id in two-pane mode clears the detail pane by showing an M3U detail fragment with no
// arguments; exceptions from that are ignored, and on a single pane nothing happens.
try {
    if (dualPane) {
        onM3uPlaylistSelected((Bundle) null);
    }
}
catch (Exception n)
{
    // ignored
}
        }
    }

    /**
     * Same routing as onPlaylistSelected without the invalid-file sweep; the primitive id cannot
     * be null, and the Bundle again travels under the playlist_Id key.
     */
    @Override
    public void onPowerampPlaylistSelected(long playlistId) {

        Bundle args = new Bundle();
        args.putLong("playlist_Id", playlistId);
        if (dualPane) {
            PowerampPlaylistDetailFragment myFragment = new PowerampPlaylistDetailFragment();
            myFragment.setArguments(args);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.detailContainer, myFragment);
            fragmentTransaction.commit();

        } else {
            // treat handsets differently
            Intent myIntent = new Intent(this, PowerampPlaylist_Details_Activity.class);
            myIntent.putExtra("playlist_Id", args);

            this.startActivityForResult(myIntent,1001);
        }
    }

    /**
     * Mirrors onSmbPlaylistSelected for M3U files: null args skip the title and extras but still
     * open the detail view, which is how onPlaylistSelected clears the pane.
     */
    @Override
    public void onM3uPlaylistSelected(Bundle args) {
        if (args != null) {
            // update title
            setTitle(args.getString("m3uPlaylistName"));
        }

        if (dualPane) {
            M3uPlaylistDetailFragment myFragment = new M3uPlaylistDetailFragment();
            myFragment.setArguments(args);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.detailContainer, myFragment);
            fragmentTransaction.commit();
        } else {
            // treat handsets differently
            Intent myIntent = new Intent(this, new_m3uPlaylistDetailsActivity.class);
            if (args!=null) {
                myIntent.putExtra("fullpath", args.getString("fullpath"));
                myIntent.putExtra("m3uPlaylistName", args.getString("m3uPlaylistName"));
            }

            this.startActivityForResult(myIntent,1001);
        }

    }

    /**
     * Same effect as showProgress, for fragments that report through the loading callback instead.
     */
    @Override
    public void showLoading() {
        preferences.showProgressBar(progressBar);
    }

    /**
     * Calls PlaylistWriter once per target playlist with the same file list and filter, in list
     * order; an empty id list writes nothing.
     */
    @Override
    public void addToPlaylists(ArrayList<Long> playlistIds, ArrayList<String> foundFilesArray, String playlistfilter) {

        final int j = playlistIds.size();
        for (int i = 0; i < j; i++) {
            long a = playlistIds.get(i);
            playlistWriter.addToPlaylist(context, a, foundFilesArray, playlistfilter);
        }
    }

    public void loadAvatar(Uri avatarUri) {
        if (avatarView!=null) {

            if (avatarUri == null) {
                Resources res = getResources();
                int id = getResources().getIdentifier("playlist", "drawable", getPackageName());
                avatarUri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(res.getResourcePackageName(id))
                        .appendPath(res.getResourceTypeName(id))
                        .appendPath(res.getResourceEntryName(id))
                        .build();
            }
        try {
            RequestBuilder<Drawable> avatar = Glide.with(context).load(avatarUri);
            avatar.a(Glide.with(avatarView)
                    .load(R.drawable.playlist));
            avatar.into(avatarView);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        }
    }

    /**
     * This PagerAdapter combines the different segments of the activity (Poweramp Playlists, Android Playlists, M3u Playlists and SMB Playlists).
     */

    public class PlaylistPagerAdapter extends q {

        /**
         * The adapter supplies one playlist fragment per tab, with the layout described on
         * getCount.
         */
        public PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Four pages in Poweramp mode (Poweramp, Android, M3U, SMB) and three otherwise (Android,
         * M3U, SMB). The mode is read on every call, so count, getItem and getPageTitle agree only
         * while the setting stays unchanged for a live adapter.
         */
        @Override
        public int getCount() {
            return modeChecker.isPowerampMode(context) ? 4 : 3;
        }

        @Override
        public void b(ViewGroup container) {
            super.b(container);
        }

        /**
         * Fragments are created by class name; a position outside the page count for the current
         * mode falls through to null.
         */
        @Override
        public Fragment getItem(int position) {
            if (modeChecker.isPowerampMode(context)) {
                if (position == 0) {
                    return Fragment.instantiate(getApplicationContext(), PowerampPlaylistFragment.class.getName());
                } else {
                    if (position == 1) {
                        return Fragment.instantiate(getApplicationContext(), PlaylistFragment.class.getName());

                    } else {
                        if (position == 2) {
                            return Fragment.instantiate(getApplicationContext(), M3uFragment.class.getName());

                        } else {
                            if (position == 3) {
                                return Fragment.instantiate(getApplicationContext(), SmbFragment.class.getName());
                            }
                        }
                    }
                }
            } else {
                if (position == 0) {
                    return Fragment.instantiate(getApplicationContext(), PlaylistFragment.class.getName());
                } else {
                    if (position == 1) {
                        return Fragment.instantiate(getApplicationContext(), M3uFragment.class.getName());

                    } else {
                        if (position == 2) {
                            return Fragment.instantiate(getApplicationContext(), SmbFragment.class.getName());
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void a(ViewGroup container) {
            super.a(container);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Titles follow the same index order as getItem; in the three-page layout case 3 shares
         * the SMB title, and any other position returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            if (modeChecker.isPowerampMode(context)) {
                switch (position) {
                    case 0:
                        return context.getString(R.string.poweramp);
                    case 1:
                        return context.getString(R.string.android);
                    case 2:
                        return context.getString(R.string.m3u);
                    case 3:
                        return context.getString(R.string.smb);
                }
            }
            if (!modeChecker.isPowerampMode(context)) {
                switch (position) {
                    case 0:
                        return context.getString(R.string.android);
                    case 1:
                        return context.getString(R.string.m3u);
                    case 2:
                    case 3:
                        return context.getString(R.string.smb);

                }
            }
            return null;
        }
    }
}
