/*
 * Hosts the main playlist screen: a tabbed pager of playlist-list fragments, a navigation drawer
 * with a customizable header, and the listener callbacks for picking, copying and adding to
 * playlists. onCreate checks storage access, creates the default folder, and builds the pager,
 * toolbar and drawer. It also records whether the layout has a detailContainer, and each selection
 * callback uses that isTwoPane flag to load details either as a fragment on this screen or in a
 * separate activity. Tab order and option menus both depend on isPowerampInstalled, so the adapter
 * and onPrepareOptionsMenu must agree on which page index means which list. Picker results come
 * back through onActivityResult under request codes 1, 30 and 35. Header choices are stored in
 * selectionPrefs and applied again whenever the drawer settles.
 */
package com.weldelix.newplaylistmanager.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.n;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.weldelix.newplaylistmanager.CopyHelper;
import com.weldelix.newplaylistmanager.MessageDialogFragment;
import com.weldelix.newplaylistmanager.PlaylistSaver;
import com.weldelix.newplaylistmanager.ProgressHelper;
import com.weldelix.newplaylistmanager.R;
import com.weldelix.newplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.newplaylistmanager.android.library.showallMusicActivity;
import com.weldelix.newplaylistmanager.criteriaActivity;
import com.weldelix.newplaylistmanager.data.PlaylistQuery;
import com.weldelix.newplaylistmanager.data.PowerampChecker;
import com.weldelix.newplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.newplaylistmanager.folders.browseShareFolderActivity;
import com.weldelix.newplaylistmanager.libraries.StoragePermissions;
import com.weldelix.newplaylistmanager.libraries.UriPathResolver;
import com.weldelix.newplaylistmanager.licenses;
import com.weldelix.newplaylistmanager.m3u.M3uPlaylistDetailsFragment;
import com.weldelix.newplaylistmanager.m3u.M3uPlaylistsFragment;
import com.weldelix.newplaylistmanager.m3u.SmbPlaylistDetailsFragment;
import com.weldelix.newplaylistmanager.m3u.SmbPlaylistsFragment;
import com.weldelix.newplaylistmanager.m3u.new_m3uPlaylistDetailsActivity;
import com.weldelix.newplaylistmanager.m3u.new_smbPlaylistDetailsActivity;
import com.weldelix.newplaylistmanager.poweramp.PowerampActions;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylistDetailsFragment;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylistsFragment;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylist_Details_Activity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the listener interfaces of the hosted list and details fragments; the callbacks below
 * receive playlist selections, copy requests, added tracks and progress signals, and the drawer's
 * item clicks.
 */
public class Playlist_Fragment_Activity extends AppCompatActivity
        implements PlaylistActions.Listener, PlaylistDetailsFragment.Listener, PlaylistsFragment.Listener,
        SmbPlaylistsFragment.Listener, M3uPlaylistDetailsFragment.Listener, M3uPlaylistsFragment.Listener,
        SmbPlaylistDetailsFragment.Listener, PowerampActions.Listener, PowerampPlaylistDetailsFragment.Listener,
        PowerampPlaylistsFragment.Listener, NavigationView.OnNavigationItemSelectedListener {


    /**
     * Used only by onPlaylistSelected, to read a playlist's tracks and remove the ones whose files
     * are gone.
     */
    private final PlaylistQuery playlistQuery = new PlaylistQuery();

    /**
     * This instance is used only for its preference getters and setters (tree URI, header paths,
     * permission and cleanup flags); it is not shown as a screen here.
     */
    private final SelectionPreferenceActivity selectionPrefs = new SelectionPreferenceActivity();

    /**
     * Holds the activity as a Context so the anonymous listeners and the inner pager adapter can
     * reach it without a qualified this.
     */
    private final Context context = this;

    /**
     * Asked again on every adapter call and menu preparation; its answer fixes how many tabs exist
     * and which index holds which list.
     */
    private final PowerampChecker powerampChecker = new PowerampChecker();

    /**
     * Shows and hides the shared progressBar for showProgress, hideProgress and onTaskFinished.
     */
    private final ProgressHelper progressHelper = new ProgressHelper();

    private final CopyHelper copyHelper = new CopyHelper();

    private final StoragePermissions storagePermissions = new StoragePermissions();

    private Toolbar toolbar;

    /**
     * Built once in onCreate; it supplies the tab fragments to viewPager.
     */
    private PlaylistPagerAdapter adapter;

    private ViewPager viewPager;

    /**
     * True only when the inflated layout contains detailContainer, meaning details are shown
     * beside the list instead of in another activity.
     */
    private boolean isTwoPane = false;

    /**
     * The window content root, set early in onCreate because setupDetailBackground searches it.
     */
    private View rootView;

    private NavigationView navigationView;

    private View headerView;

    /**
     * Both header views are null until onCreate inflates the drawer header, which is why the
     * header setters check them first.
     */
    private ImageView headerImage;

    private RelativeLayout headerLayout;

    private TextView nameText;
    private TextView emailText;

    /**
     * Receives the tracks passed to onTracksAdded and saves them to the named playlist.
     */
    private final PlaylistSaver playlistSaver = new PlaylistSaver();

    /**
     * A single bar shared by every progress callback.
     */
    private ProgressBar progressBar;

    /**
     * Takes no arguments; all setup happens in onCreate, once the activity has a window.
     */
    public Playlist_Fragment_Activity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Crash reporting is started first, so all later setup already runs with it.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        rootView = findViewById(android.R.id.content);

        progressBar = findViewById(R.id.progressBar);

        // The presence of detailContainer in the inflated layout is the only signal for two-pane
        // mode.
        if (findViewById(R.id.detailContainer) != null) {
            isTwoPane = true;
            // Depends on rootView, which is assigned just above, so these two steps must keep this
            // order.
            setupDetailBackground();
        }
        else
            isTwoPane = false;

        // Runs only on a fresh start, not when the activity is recreated, so the folder picker and
        // permission dialog are not shown again on every rotation.
        if (savedInstanceState == null) {

            try {
                // The returned list is discarded; the call only serves as a probe, and if it
                // throws, the user is sent to the document-tree picker with request code 1,
                // handled in onActivityResult.
                getContentResolver().getPersistedUriPermissions();
            }
            catch (Exception e){
                e.printStackTrace();

                Toast.makeText(this, this.getString(R.string.setpermissions), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 1);
            }
            // Asks only when storage permission is required and the stored flag says the user has
            // not been asked yet.
            if (storagePermissions.isPermissionRequired() && selectionPrefs.shouldRequestPermission(this)) {
                showPermissionDialog();
            }
        }

        // For a default_folder string X, this gives a path of the form external-storage-root/X/.
        String folder = "/" + context.getString(R.string.default_folder) + "/";
        File f = new File(Environment.getExternalStorageDirectory() + folder);

        // Created only when missing; the .nomedia file inside keeps the media scanner from
        // indexing the folder's contents.
        if (!f.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                f.mkdir();

                File nomedia = new File(f + "/.nomedia");
                try {
                    //noinspection ResultOfMethodCallIgnored
                    nomedia.createNewFile();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception e){
                // Any failure while creating the folder shows the error and closes the activity
                // 15000 ms (15 seconds) later, giving the user time to read it.
                showMessage(context.getString(R.string.warning), e.getMessage());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 15000);
            }
        }

        adapter = new PlaylistPagerAdapter(getSupportFragmentManager());

        adapter.notifyDataSetChanged();

        viewPager = findViewById(R.id.viewpagercontainer);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive, so neighbouring lists are not
        // rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void a(int arg0) {
                @SuppressWarnings("unused") int currentPage = viewPager.getCurrentItem();

            }

            @Override
            public void b(int arg0) {

            }
        });




        toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        // A failure while enabling the up and home buttons is only logged, so the screen still
        // starts without them.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }



        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void a(View drawerView) {

                super.a(drawerView);

            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
            @Override
            public void onDrawerStateChanged(int newState) {
                // STATE_SETTLING is reached whenever the drawer animates toward open or closed, so
                // header changes stored elsewhere show up the next time it moves.
                if (newState == DrawerLayout.STATE_SETTLING) {


                    // The stored background value is an image file path saved by request 35; null
                    // makes setHeaderBackground use the primary color.
                    String color = selectionPrefs.getHeaderBackgroundPath(context);
                    setHeaderBackground(color);

                    String backgroundImage = selectionPrefs.getHeaderImagePath(context);
                    if (backgroundImage != null) {
                        // The stored header image is a plain filesystem path from UriPathResolver,
                        // so the file scheme is added to turn it into a loadable URI.
                        Uri imageUri = Uri.parse("file://" + backgroundImage);
                        setHeaderImage(imageUri);
                    }

                }

            }
        };

        drawer.addDrawerListener(toggle);
        // Makes the toolbar's drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        String developername = context.getString(R.string.emaildeveloper);
        String developermail = context.getString(R.string.email);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Inflate Header from xml-layout
        headerView = navigationView.inflateHeaderView(R.layout.nav_header);

        headerImage = headerView.findViewById(R.id.circleView);
        headerLayout = headerView.findViewById(R.id.nav_header);

        nameText = headerView.findViewById(R.id.name);
        // The header's name and email lines come from string resources, not from any account.
        nameText.setText(developername);

        emailText = headerView.findViewById(R.id.email);
        emailText.setText(developermail);
        // Tapping the email line opens a mail chooser through sendEmail.
        emailText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendEmail();

            }
        });


        // Tapping the round header image opens an image picker; the result returns as request 30.
        headerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 30);
            }
        });

        // Tapping anywhere else on the header picks a background image instead, returned as
        // request 35.
        headerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 35);
            }
        });
        // A long press clears both stored header paths and resets both views to defaults;
        // returning true consumes the press so no click follows.
        headerLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {

                selectionPrefs.setHeaderImagePath(null, context);
                selectionPrefs.setHeaderBackgroundPath(null, context);

                setHeaderBackground((String) null);
                setHeaderImage(null);

                return true;
            }
        });
    }


    /**
     * Shows a one-button notice. Pressing OK launches the document-tree picker only while the
     * shouldRequestPermission flag is set, and the flag is cleared before launching, so later
     * dialogs just dismiss.
     */
    public void showPermissionDialog() {

        AlertDialog permission = new AlertDialog.Builder(context).create();
        permission.setTitle(getString(R.string.attention));
        permission.setMessage(getString(R.string.setpermissions));
        permission.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (selectionPrefs.shouldRequestPermission(context)) {
                            selectionPrefs.setShouldRequestPermission(context, false);


                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, 1);
                        }
                        dialog.dismiss();
                    }
                });
        permission.show();

    }



    /**
     * Each drawer item opens an activity, an external page, the rating flow or exits. The drawer
     * is closed after every item, exit included, and true marks the selection as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.criteria:
                Intent intent_criteria = new Intent(context, criteriaActivity.class);
                startActivity(intent_criteria);
                break;
            case R.id.folder_smallest:

                Intent intent_folder = new Intent(context, browseLocalFoldersActivity.class);
                startActivity(intent_folder);
                break;
            case R.id.folder_network:

                Intent intent_shreFolder = new Intent(context, browseShareFolderActivity.class);
                startActivity(intent_shreFolder);
                break;
            case R.id.list_albums:

                Intent intent = new Intent(context, showallMusicActivity.class);
                startActivity(intent);
                break;
            case R.id.goldstar:
                rateApp();
                break;

            case R.id.settings:
                Intent intent_settings = new Intent(context, SelectionPreferenceActivity.class);
                startActivity(intent_settings);
                break;
            case R.id.support:


                Intent intent_support = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.support_url)));
                // resolveActivity returns null when no app can open the URL, in which case the
                // item silently does nothing instead of throwing.
                if (intent_support.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent_support);
                }
                break;
            case R.id.help:

                Intent intent_help = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.createplaylist_url)));
                if (intent_help.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent_help);
                }
                break;
            case R.id.license:

                Intent intent_licenses = new Intent(context, licenses.class);
                startActivity(intent_licenses);
                break;
            case R.id.privacy_statement:

                Intent intent_privacy = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
                if (intent_privacy.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent_privacy);
                }
                break;
            case R.id.exit:
                this.finish();
                break;
            default:
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Passes the title and message under the keys Title and Message to MessageDialogFragment,
     * shown with the tag messageBox; the dialog must read the same key names.
     */
    @SuppressWarnings("SameParameterValue")
    void showMessage(String title, String message) {
        Bundle b = new Bundle();
        b.putString("Title", title);
        b.putString("Message", message);
        FragmentManager fm = getSupportFragmentManager();
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setArguments(b);
        messageDialogFragment.show(fm, "messageBox");
    }


    @Override
    public void onStart() {

        super.onStart();

    }



    @Override
    protected void onPause() {
        super.onPause();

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
     * Rebuilds the menu for the page being shown each time the menu is prepared. Without the
     * Poweramp tab every list shifts down one index; for example, page 1 gets playlistmenu when
     * Poweramp is installed and m3ufragment_menu when it is not. An index matching no case leaves
     * the menu as it was.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

            int currentPage = viewPager.getCurrentItem();

            if (powerampChecker.isPowerampInstalled(context)){
                switch (currentPage) {
                    case 0:

                        menu.clear();
                        getMenuInflater().inflate(R.menu.poweramp_playlistmenu, menu);
                        break;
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
                }
            }
        if (!powerampChecker.isPowerampInstalled(context)){
            switch (currentPage) {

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
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        super.onActivityResult(requestCode, resultCode, resultData);

        // Request 1 is the document-tree picker. The chosen tree URI is stored as a string before
        // permissions are taken, so it is kept even if the grant below fails.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri treeUri;

            treeUri = resultData.getData();

            selectionPrefs.setTreeUri(this, treeUri.toString());

            try {
                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Taking a persistable permission keeps read and write access to the tree after
                // the app restarts; a failure only shows a warning snackbar.
                getContentResolver().takePersistableUriPermission(resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            } catch (Exception e) {
                e.printStackTrace();
                showSnackbar(getString(R.string.warning) + " " + getString(R.string.grant_permission));
            }
        }

        // Request 30 is the header image. The resolved path is stored for the drawer to reload
        // later, but the view is set from the content URI itself, so the image shows even when
        // path resolution returns null.
        if (requestCode == 30 && resultCode == Activity.RESULT_OK) {


            Uri uri;

            uri = resultData.getData();

            Uri imageUri = resultData.getData();

            String album_art_path = UriPathResolver.getPath(getApplicationContext(), imageUri);

            selectionPrefs.setHeaderImagePath(album_art_path, context);

            if (uri != null) {
                setHeaderImage(uri);
            }
        }

        // Request 35 is the header background. It needs a real file path because loadScaledBitmap
        // decodes by path, so a null path is stored but not applied.
        if (requestCode == 35 && resultCode == Activity.RESULT_OK) {

            Uri uri;

            uri = resultData.getData();

            String path = UriPathResolver.getPath(getApplicationContext(), uri);

            selectionPrefs.setHeaderBackgroundPath(path, context);


            if (path != null) {
                setHeaderBackground(path);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }




    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Both paths must be present; otherwise only the incomplete message appears. On success, a
     * start notice is shown and then the message string that copyPlaylist returns.
     */
    @Override
    public void onCopyPlaylist(String m3u_fullpath, String newPath, Boolean saveMappedPlaylist) {


        if (m3u_fullpath != null && newPath != null) {
            showSnackbar(context.getString(R.string.copystarted));
            showSnackbar(copyHelper.copyPlaylist(context, m3u_fullpath, newPath, saveMappedPlaylist));
        } else {
            String message = getString(R.string.incomplete);
            showSnackbar(message);
        }
    }



    /**
     * Optionally removes tracks whose files no longer exist, then opens the playlist's details. A
     * null id opens nothing except an empty M3u details pane in two-pane mode.
     */
    @Override
    public void onPlaylistSelected(Long playlistId) {


        if (playlistId != null) {

            // The cleanup runs once: the flag is cleared after a pass over the cursor, so later
            // selections skip it until the preference is turned on again.
            if (selectionPrefs.shouldRemoveMissingTracks(context)) {
                Cursor playlistsCursor = playlistQuery.getPlaylistTracks(context, playlistId);

                if (playlistsCursor != null) {

                    playlistsCursor.moveToFirst();
                    while (!playlistsCursor.isAfterLast()) {
                        File file = null;
                        // Column indexes are looked up on each row. The ID is parsed from its
                        // string form, and a non-numeric ID skips that row through the
                        // NumberFormatException handler.
                        int idColumn = playlistsCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        int nameDat = playlistsCursor.getColumnIndex(MediaStore.Audio.Media.DATA);

                        try {

                            String dat = playlistsCursor.getString(nameDat);
                            String sid = playlistsCursor.getString(idColumn);
                            int ints = Integer.parseInt(sid);
                            try {
                                file = new File(dat);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A row is removed when its data path gives no File or the file does
                            // not exist; a failing removal is only logged and the loop moves on to
                            // the next row.
                            if (file == null || !file.exists()) {

                                try {
                                    playlistQuery.removeTrack(context, playlistId, ints);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();

                        }
                        playlistsCursor.moveToNext();
                    }
                    playlistsCursor.close();

                    // Reached only when the cursor was non-null, so a null cursor leaves the
                    // cleanup flag set for the next selection.
                    selectionPrefs.setRemoveMissingTracks(context, false);
                }
            }
            // Hand the playlistId off to the PlaylistDetailsFragment via a Bundle
            Bundle b = new Bundle();
            // The key playlist_Id is shared by the details fragment arguments and the single-pane
            // intent.
            b.putLong("playlist_Id", playlistId);


            if (isTwoPane) {
                // If two pane layout...
                PlaylistDetailsFragment fragmentDetails = new PlaylistDetailsFragment();
                fragmentDetails.setArguments(b);
                // ...load the PlaylistDetailsFragment dynamically into the detailContainer FrameLayout of the main Activity
                FragmentManager fm = getSupportFragmentManager();
                fm.beginTransaction()
                        .replace(R.id.detailContainer, fragmentDetails)
                        .c();
            } else {
                // If single pane layout...

                Intent playlistsDetailsIntent = new Intent(this, Playlist_Details_Activity.class);
                // The whole Bundle, not the bare long, is stored under playlist_Id, so the details
                // activity must read a Bundle extra and then the long inside it.
                playlistsDetailsIntent.putExtra("playlist_Id", b);
                startActivity(playlistsDetailsIntent);
            }
        } else {
            // With no id in two-pane mode, the M3u handler places an argument-less
            // M3uPlaylistDetailsFragment into detailContainer; any exception from that is ignored.
            try {
                if (isTwoPane) {
                    onM3uPlaylistSelected(null);
                }
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Same two-pane and single-pane split as onPlaylistSelected, without the missing-track
     * cleanup. The single-pane activity is started with request code 1001, which onActivityResult
     * has no branch for.
     */
    @Override
    public void onPowerampPlaylistSelected(long id) {

        Bundle b = new Bundle();
        b.putLong("playlist_Id", id);

        if (isTwoPane) {
            // If two pane layout...

            PowerampPlaylistDetailsFragment fragmentDetails = new PowerampPlaylistDetailsFragment();
            fragmentDetails.setArguments(b);
            // ...load the PowerampPlaylistDetailsFragment dynamically into the detailContainer FrameLayout of the main Activity

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.detailContainer, fragmentDetails)
                    .c();
        } else {
            // If single pane layout...

            Intent PowerampDetailsIntent = new Intent(this, PowerampPlaylist_Details_Activity.class);
            PowerampDetailsIntent.putExtra("playlist_Id", b);
            startActivityForResult(PowerampDetailsIntent, 1001);
        }
    }



    /**
     * The title is set only when a Bundle arrives. In two-pane mode the Bundle itself becomes the
     * fragment's arguments, while in single-pane mode only fullpath and m3uPlaylistName are copied
     * into the intent extras.
     */
    @Override
    public void onM3uPlaylistSelected(final Bundle playlistFullPath) {

        if (playlistFullPath != null) {

            setTitle(playlistFullPath.getString("m3uPlaylistName"));
        }

        if (isTwoPane) {
            // If two pane layout...

            M3uPlaylistDetailsFragment fragmentDetails = new M3uPlaylistDetailsFragment();
            fragmentDetails.setArguments(playlistFullPath);
            // ...load the M3uPlaylistDetailsFragment dynamically into the detailContainer FrameLayout of the main Activity

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.detailContainer, fragmentDetails)
                    .c();
        } else {
            // If single pane layout...

            Intent m3uPlaylistsDetailsIntent = new Intent(this, new_m3uPlaylistDetailsActivity.class);
            if (playlistFullPath != null) {
                m3uPlaylistsDetailsIntent.putExtra("fullpath", playlistFullPath.getString("fullpath"));
                m3uPlaylistsDetailsIntent.putExtra("m3uPlaylistName", playlistFullPath.getString("m3uPlaylistName"));
            }
            startActivityForResult(m3uPlaylistsDetailsIntent, 1001);
        }
    }



    /**
     * Mirrors onM3uPlaylistSelected for network-share playlists, using the smbPlaylistName key for
     * the title and the extras.
     */
    @Override
    public void onSmbPlaylistSelected(final Bundle playlistFullPath) {

        if (playlistFullPath != null) {
            setTitle(playlistFullPath.getString("smbPlaylistName"));
        }


        if (isTwoPane) {
            // If two pane layout...

            SmbPlaylistDetailsFragment fragmentDetails = new SmbPlaylistDetailsFragment();
            fragmentDetails.setArguments(playlistFullPath);
            // ...load the SmbPlaylistDetailsFragment dynamically into the detailContainer FrameLayout of the main Activity
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.detailContainer, fragmentDetails)
                    .c();
        } else {
            // If single pane layout...

            Intent SmbPlaylistsDetailsIntent = new Intent(this, new_smbPlaylistDetailsActivity.class);
            if (playlistFullPath != null) {
                SmbPlaylistsDetailsIntent.putExtra("fullpath", playlistFullPath.getString("fullpath"));
                SmbPlaylistsDetailsIntent.putExtra("smbPlaylistName", playlistFullPath.getString("smbPlaylistName"));
            }
            startActivityForResult(SmbPlaylistsDetailsIntent, 1001);
        }
    }

    @Override
    public void showProgress() {
        progressHelper.show(progressBar);
    }

    @Override
    public void hideProgress() {
        progressHelper.hide(progressBar);
    }

    /**
     * Ending a task hides the same progressBar that hideProgress hides.
     */
    @Override
    public void onTaskFinished() {
        progressHelper.hide(progressBar);
    }



    /**
     * All four arguments go to playlistSaver unchanged, along with this activity.
     */
    @Override
    public void onTracksAdded(String playlist_name, long playlist_id, ArrayList<String> tracks, String cursorTag) {

        playlistSaver.saveTracks(this, playlist_name, playlist_id, tracks, cursorTag);
    }

    /**
     * Every snackbar is anchored on the window content root, so it appears regardless of which
     * pane is active.
     */
    private void showSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Supplies the pager's fragments. Count, order and titles are each worked out from
     * isPowerampInstalled on every call, so they stay consistent only while that answer does not
     * change.
     */
    public class PlaylistPagerAdapter extends n {
        public PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Four tabs when Poweramp is installed, three when it is not.
            return powerampChecker.isPowerampInstalled(context) ? 4 : 3;
        }

        @Override
        public Fragment getItem(int position) {

            if (powerampChecker.isPowerampInstalled(context)){

                switch (position) {
                    case 0:
                        return Fragment.instantiate(getApplicationContext(), PowerampPlaylistsFragment.class.getName());
                    case 1:
                        return Fragment.instantiate(getApplicationContext(), PlaylistsFragment.class.getName());
                    case 2:
                        return Fragment.instantiate(getApplicationContext(), M3uPlaylistsFragment.class.getName());
                    case 3:
                        return Fragment.instantiate(getApplicationContext(), SmbPlaylistsFragment.class.getName());

                    default:
                        break;
                }
            }
            else{
                switch (position) {
                    case 0:
                        return Fragment.instantiate(getApplicationContext(), PlaylistsFragment.class.getName());
                    case 1:
                        return Fragment.instantiate(getApplicationContext(), M3uPlaylistsFragment.class.getName());
                    case 2:
                        return Fragment.instantiate(getApplicationContext(), SmbPlaylistsFragment.class.getName());

                    default:
                        break;
                }

            }
            return null;
        }

        @Override
        public void a(ViewGroup container) {
            super.a(container);
        }

        @Override
        public void b(ViewGroup container) {
            super.b(container);
        }


        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        /**
         * Titles follow the same index order as getItem; for example, position 0 is the poweramp
         * title with Poweramp installed and the android title without it.
         */
        @Override
        public CharSequence getPageTitle(int position) {


            if (powerampChecker.isPowerampInstalled(context)){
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

            else{
                switch (position) {

                    case 0:
                        return context.getString(R.string.android);
                    case 1:
                        return context.getString(R.string.m3u);
                    case 2:
                        return context.getString(R.string.smb);
                    case 3:
                        return context.getString(R.string.smb);
                }
            }

            return null;
        }
    }



    @TargetApi(23)
    @Override
    protected void onPostResume() {
        super.onPostResume();

    }



    /**
     * Only called in two-pane mode. It colors the detail pane with a custom color when the user
     * has chosen one, otherwise with the shadow_left drawable.
     */
    public void setupDetailBackground() {
        FrameLayout detail = rootView.findViewById(R.id.detailContainer);

        if (selectionPrefs.useCustomBackgroundColor(this)) {

            String temp2 = selectionPrefs.getBackgroundColor(this);

            long temp3 = 0;
            try {
                // The stored color is a decimal string parsed as a long and then cast to int. For
                // example, "4278190335" becomes -16776961, which is opaque blue (0xFF0000FF). An
                // unparsable string leaves 0, which as a color is fully transparent.
                temp3 = Long.parseLong(temp2);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            int temp4 = (int) temp3;

            if (detail != null)
                detail.setBackgroundColor(temp4);
        } else {


            // The drawable is looked up by name at runtime instead of through a compiled R
            // reference.
            int imageResource = getResources().getIdentifier("shadow_left", "drawable", getPackageName());

            if (detail != null)

                detail.setBackgroundResource(imageResource);

        }
    }


    /**
     * Builds a send intent addressed to the email string resource with a fixed subject. When no
     * app can handle it, a snackbar explains this instead of throwing.
     */
    private void sendEmail() {


        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setDataAndType(Uri.parse("mailto:"), "text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ context.getString(R.string.email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "New Playlist Manager");


        try {
            this.context.startActivity(Intent.createChooser(intent, "Send mail..."));

        } catch (ActivityNotFoundException ex) {
            showSnackbar("There is no email client installed.");
        }

    }

    /**
     * A null path is replaced by an android.resource URI for the drawable named playlist, built
     * from its package, type and entry names, so Glide can load the default through the same call.
     */
    public void setHeaderImage(Uri path) {
        if (headerImage != null) {
            if (path == null) {

                Resources resources = getResources();
                int resId = getResources().getIdentifier("playlist", "drawable", getPackageName());
                Uri uriPath =
                        new Uri
                                .Builder()
                                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                .authority(resources.getResourcePackageName(resId))
                                .appendPath(resources.getResourceTypeName(resId))
                                .appendPath(resources.getResourceEntryName(resId))
                                .build();
                path = uriPath;
            }

            Glide
                    .with(context)
                    .f()
                    .load(path)
                    .into(headerImage);
        }
    }


    /**
     * A non-null path is decoded at the nav header's pixel size and set as the header's
     * background. Any failure shows the error and clears the stored header image path. A null path
     * restores the primary color.
     */
    public void setHeaderBackground(String path) {
        if (headerLayout != null ) {
            if (path != null ) {
                try {
                    Resources resources = context.getResources();
                    Bitmap bitmap = loadScaledBitmap(path,
                            resources.getDimensionPixelSize(R.dimen.nav_header_image_width),
                            resources.getDimensionPixelSize(R.dimen.nav_header_image_height));

                    Drawable backgroundDrawable = new BitmapDrawable(getResources(), bitmap);

                    headerLayout.setBackground(backgroundDrawable);

                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(context.getString(R.string.attention), e.getMessage());
                    selectionPrefs.setHeaderImagePath(null, context);
                }

            }
            else {

                headerLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds into options, the second
     * decodes with the sample size calculated from those bounds, so a large photo is never fully
     * loaded at full size.
     */
    public static Bitmap loadScaledBitmap(String filePath, int width, int height){

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);

    }


    /**
     * Doubles the sample size while halving the image still meets both requested sizes. For
     * example, a 2000x1000 image with a requested 400x200 has halves 1000x500; at size 1 both fit,
     * so it becomes 2; 500x250 fits, so it becomes 4; 250x125 is below 400x200, so 4 is returned
     * and the decoded image is 500x250. An image already within bounds returns 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Tries three rating targets in turn: the market scheme, then another app-store scheme, then
     * the store's web page. Each ActivityNotFoundException moves on to the next target.
     */
    public void rateApp() {

        try {

            Intent rateIntent = createMarketIntent("market://details");
            startActivity(rateIntent);

        } catch (ActivityNotFoundException e){

            e.printStackTrace();

            try{

                Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName()));
                startActivity(rateIntent);

            } catch (ActivityNotFoundException exception){

                exception.printStackTrace();

                Intent rateIntent = createMarketIntent("https://play.google.com/store/apps/details");

                startActivity(rateIntent);
            }

        }

    }

    /**
     * Appends the package as an id query; for a prefix P and package Q the URI is P?id=Q.
     * NO_HISTORY keeps the store screen out of this app's back stack once the user leaves it.
     */
    private Intent createMarketIntent(String uriPrefix) {

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("%s?id=%s", uriPrefix, getPackageName())));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            //noinspection deprecation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return intent;
    }

    /**
     * Returns null for every name, mode and factory instead of opening a database through this
     * activity.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return null;
    }
}
