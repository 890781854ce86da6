/*
 * Hosts the app's main screen: a tabbed pager of playlist lists, a navigation drawer with a
 * customizable header, and a detail area. Selections from the list fragments come back through the
 * listener methods; each opens a detail fragment in the side container when the layout has one,
 * and a separate details activity otherwise. Whether Poweramp is installed is checked again on
 * each call and shifts every tab index by one, so the adapter, tab titles and options menu must
 * agree on the same order. Images picked for the drawer header return through onActivityResult,
 * are saved as paths in preferences, and are reloaded from those paths when the drawer settles.
 */
package com.weldelix.newplaylistmanager.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.q;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.weldelix.newplaylistmanager.AndroidPlaylistWriter;
import com.weldelix.newplaylistmanager.M3uPlaylistWriter;
import com.weldelix.newplaylistmanager.PermissionsDialog;
import com.weldelix.newplaylistmanager.PlaylistCopier;
import com.weldelix.newplaylistmanager.ProgressController;
import com.weldelix.newplaylistmanager.R;
import com.weldelix.newplaylistmanager.SelectionPreferenceActivity;
import com.weldelix.newplaylistmanager.android.library.showallMusicActivity;
import com.weldelix.newplaylistmanager.criteriaActivity;
import com.weldelix.newplaylistmanager.criteriaActivity_poweramp;
import com.weldelix.newplaylistmanager.folders.browseLocalFoldersActivity;
import com.weldelix.newplaylistmanager.folders.browseShareFolderActivity;
import com.weldelix.newplaylistmanager.helpers.MediaStoreHelper;
import com.weldelix.newplaylistmanager.helpers.PowerampChecker;
import com.weldelix.newplaylistmanager.libraries.FileAccessHelper;
import com.weldelix.newplaylistmanager.libraries.TabPageTransformer;
import com.weldelix.newplaylistmanager.libraries.UriPathResolver;
import com.weldelix.newplaylistmanager.licenses;
import com.weldelix.newplaylistmanager.m3u.M3uDetailsFragment;
import com.weldelix.newplaylistmanager.m3u.M3uFileBrowser;
import com.weldelix.newplaylistmanager.m3u.M3uPlaylistFragment;
import com.weldelix.newplaylistmanager.m3u.SmbDetailsFragment;
import com.weldelix.newplaylistmanager.m3u.SmbPlaylistFragment;
import com.weldelix.newplaylistmanager.m3u.new_m3uPlaylistDetailsActivity;
import com.weldelix.newplaylistmanager.m3u.new_smbPlaylistDetailsActivity;
import com.weldelix.newplaylistmanager.poweramp.PowerampBrowser;
import com.weldelix.newplaylistmanager.poweramp.PowerampDetailsFragment;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylistFragment;
import com.weldelix.newplaylistmanager.poweramp.PowerampPlaylist_Details_Activity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistMainActivity extends AppCompatActivity implements AndroidPlaylistFragment.AndroidPlaylistListener, AndroidPlaylistDetailsFragment.AndroidPlaylistDetailsListener,
        PowerampPlaylistFragment.PowerampPlaylistListener, PowerampDetailsFragment.PowerampDetailsListener, M3uPlaylistFragment.M3uPlaylistListener,
        M3uDetailsFragment.M3uDetailsListener, SmbPlaylistFragment.SmbPlaylistListener, SmbDetailsFragment.SmbDetailsListener, PlaylistSaveDialog.PlaylistSaveListener,
         M3uFileBrowser.M3uFileBrowserListener, PowerampBrowser.PowerampBrowserListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared helpers created with the activity; preferences is a SelectionPreferenceActivity
     * instance used only as an object for its preference getters and setters, never started as an
     * activity.
     */
    private final MediaStoreHelper mediaStore = new MediaStoreHelper();
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private Toolbar toolbar;
    private final Context context = this;
    private final PowerampChecker powerampChecker = new PowerampChecker();
    private final ProgressController progressController = new ProgressController();
    private final PlaylistCopier playlistCopier = new PlaylistCopier();
    private ProgressBar progressBar;
    private final FileAccessHelper fileAccess = new FileAccessHelper(); // For SAF functions
    /**
     * Created in onCreate; it must exist before the pager is attached, and onPrepareOptionsMenu
     * reads the pager's current item.
     */
    private TabPagerAdapter pagerAdapter;
    private View rootView;
    private ViewPager viewPager;
    private NavigationView navigationView;
    private View navHeaderView;
    private ImageView headerAvatar;
    private ImageView headerBackground;
    /**
     * Rebuilt by refreshPersistedUris on start-up and after each new tree grant; the HashSet
     * collapses duplicate URIs.
     */
    final Set<Uri> persistedUris = new HashSet<>();
    private List<UriPermission> persistedPermissions;
    /**
     * Set once in onCreate from whether the inflated layout contains detailContainer; every
     * show/open method uses it to choose between a fragment transaction and starting a separate
     * activity.
     */
    private boolean hasDetailContainer = false;
    private final AndroidPlaylistWriter androidPlaylistWriter = new AndroidPlaylistWriter();
    private final M3uPlaylistWriter m3uPlaylistWriter = new M3uPlaylistWriter();
    private TextView nameTextView;
    private TextView emailTextView;
    private RelativeLayout navHeaderLayout;

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return null;
    }

    private Intent buildStoreIntent(String url) {
        Uri uri = Uri.parse(String.format("%s?id=%s", url, getPackageName()));

        Intent storeIntent;

        if (Build.VERSION.SDK_INT >= 21) {
            storeIntent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store page out of this app's back stack, and MULTIPLE_TASK with
            // NEW_DOCUMENT open it as its own document task.
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;

            storeIntent.addFlags(flags);
        } else {
            storeIntent = new Intent(Intent.ACTION_VIEW, uri);
        }

        return storeIntent;
    }

    public void openRatingPage() {
        try {
            startActivity(buildStoreIntent("market://details"));
        } catch (android.content.ActivityNotFoundException exception) {
            exception.printStackTrace();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName())));
            } catch (android.content.ActivityNotFoundException exception2) {
                exception2.printStackTrace();
                // Google Play is not installed; get the Play Store web page
                startActivity(buildStoreIntent("https://play.google.com/store/apps/details"));
            }
        }
    }



    /**
     * Builds a plain-text send intent addressed to the R.string.email address with a fixed
     * subject, and shows it through a chooser; if nothing can handle it, a snackbar says so
     * instead of crashing.
     */
    private void sendEmail() {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setDataAndType(Uri.parse("mailto:"), "text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{context.getString(R.string.email)});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "New Playlist Manager");

        try {
            context.startActivity(Intent.createChooser(sendIntent,
                    "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            showMessage("There is no email client installed.");
        }
    }

    /**
     * The persisted-URI set is rebuilt first so it reflects current grants before the SD card
     * check runs.
     */
    private void checkStoragePermissions() {
        refreshPersistedUris();

        // Check for sdcard access

        String sdCardPath = mediaStore.getSdCardPath(context); // Get the path to the SDCard
        File sdFile = new File(sdCardPath);  // Create a File object from that path

        // A null result from findAccessibleRoot for the SD card path means no usable access, so
        // the permissions dialog is shown with its comment, button text and "sdcard" picture;
        // otherwise nothing is shown.
        if (fileAccess.findAccessibleRoot(sdFile, context) == null)  {
            // Launch Fragment Dialog to go to settings
            String button = this.getString(R.string.set_sdcard_permissions);
            String dialogComment = this.getString(R.string.setpermissions);
            FragmentManager fm = getSupportFragmentManager();
            PermissionsDialog permissionMenuItem = new PermissionsDialog();
            Bundle setBackground = new Bundle();
            setBackground.putInt("ACTION_CODE", 0);
            setBackground.putString("COMMENT", dialogComment);
            setBackground.putString("BUTTON", button);
            setBackground.putString("PICTURE", "sdcard");
            permissionMenuItem.setArguments(setBackground);
            permissionMenuItem.show(fm, "ACTION_CODE");
        }
    }

    /**
     * Anchors a long snackbar to the activity's content view, so it works whichever fragment is
     * visible.
     */
    private void showMessage(String someMessage) {
        Snackbar.make(findViewById(android.R.id.content), someMessage, Snackbar.LENGTH_LONG).show();

    }

    /**
     * The title comes from "smbPlaylistName" only when a bundle is given; a null bundle still
     * opens the details, with null fragment arguments in two-pane mode or an intent without extras
     * in single-pane mode.
     */
    @Override
    public void showSmbPlaylist(Bundle playlistBundle) {
        Fragment smbPlaylistDetailsFragment;
        if (playlistBundle != null) {
            setTitle(playlistBundle.getString("smbPlaylistName"));
        }
        if (hasDetailContainer) {
            smbPlaylistDetailsFragment = new SmbDetailsFragment();
            smbPlaylistDetailsFragment.setArguments(playlistBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Put this fragment into the detail container
            transaction.replace(R.id.detailContainer, smbPlaylistDetailsFragment);
            transaction.commit();
        } else {
            Intent smbIntent = new Intent(this, new_smbPlaylistDetailsActivity.class);
            if(playlistBundle!=null) {

                smbIntent.putExtra("fullpath", playlistBundle.getString("fullpath"));
                smbIntent.putExtra("smbPlaylistName",playlistBundle.getString("smbPlaylistName"));

            }
            // Request code 1001 is not among the codes onActivityResult checks, so its result only
            // reaches the superclass.
            startActivityForResult(smbIntent,1001);
        }
    }

    @Override
    public void showProgress() {
        // showProgress and showProgressIndicator both show the same shared progress bar through
        // the controller.
        progressController.show(progressBar);
    }

    @Override
    public void hideProgress() {
        progressController.hide(progressBar);
    }

    @Override
    public void showProgressIndicator() {
        progressController.show(progressBar);
    }

    @Override
    public void copyPlaylists(ArrayList <String> playlists, String source, Boolean overwrite) {

        // Copies only when at least one playlist is named and a source is given; the start message
        // appears first and the copier's returned text is then shown in a second snackbar.
        if(playlists.size()>0&&source!=null) {
            showMessage(context.getString(R.string.copystarted));
            String message = playlistCopier.copyPlaylists(context,playlists,source,overwrite);
            showMessage(message);
        } else {
            // Incomplete information; tell the user
            String case1 = getString(R.string.incomplete);
            showMessage(case1);
        }
    }

    @Override
    public void addToAndroidPlaylists(ArrayList<Long> playlistIds, ArrayList<String> items, String name) {
        int size = playlistIds.size();
        int i = 0;
        do {
            long playlistId = playlistIds.get(i);
            androidPlaylistWriter.addToPlaylist(context, playlistId, items, name);
        } while (++i < size);
    }

    /**
     * These lifecycle and configuration overrides only call the superclass and add no behavior of
     * their own.
     */
    protected void onPause() {
        super.onPause();
    }


    protected void onPostResume() {
        super.onPostResume();
    }

    public void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * Picks the options menu from the current tab; each case clears first so menus never stack.
     * With Poweramp tab 0 gets the Poweramp menu and tabs 1 to 3 get the Android, M3U and SMB
     * menus; without it the same three menus sit at tabs 0 to 2. For example, the M3U tab is index
     * 2 with Poweramp and index 1 without.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int currentTab = viewPager.getCurrentItem();

        if (powerampChecker.isPowerampInstalled(context)) {
            switch (currentTab) {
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
        // The two checks are complementary, so exactly one switch runs; an index with no case
        // leaves the menu as it was.
        if (!powerampChecker.isPowerampInstalled(context)) {
            switch (currentTab) {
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


    /**
     * Same two-pane or single-pane choice as showSmbPlaylist, keyed on "m3uPlaylistName";
     * openAndroidPlaylist also calls it with null to fill the detail pane.
     */
    @Override
    public void showM3uPlaylist(Bundle playlistBundle) {
        Fragment m3uPlaylistDetailsFragment;
        if (playlistBundle != null) {
            setTitle(playlistBundle.getString("m3uPlaylistName"));
        }
        if (hasDetailContainer) {
            m3uPlaylistDetailsFragment = new M3uDetailsFragment();
            m3uPlaylistDetailsFragment.setArguments(playlistBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Put this fragment into the detail container
            transaction.replace(R.id.detailContainer, m3uPlaylistDetailsFragment);
            transaction.commit();
        } else {
            Intent m3uIntent = new Intent(this, new_m3uPlaylistDetailsActivity.class);
            if(playlistBundle!=null) {
                m3uIntent.putExtra("fullpath", playlistBundle.getString("fullpath"));
                m3uIntent.putExtra("m3uPlaylistName",playlistBundle.getString("m3uPlaylistName"));
            }
            startActivityForResult(m3uIntent,1001);
        }
    }

    @Override
    public void exportM3uPlaylists(ArrayList <String> playlists, ArrayList <String> fileNames, String destinationDirectory) {
        // Passes the playlists, file names and destination directory to the writer unchanged.
        m3uPlaylistWriter.exportPlaylists(context, playlists, fileNames, destinationDirectory);
    }

    /**
     * A null id, in two-pane mode only, shows an M3U details fragment with no arguments, and any
     * exception from that is swallowed; in single-pane mode a null id does nothing.
     */
    @Override
    public void openAndroidPlaylist(@Nullable Long playlistId) {
        if (playlistId!=null) {
            // Cleanup runs only while the preference is set, and the flag is cleared after one
            // full pass, so it happens once per enablement; a null cursor leaves the flag set for
            // the next open.
            if (preferences.isPlaylistCleanupEnabled(context)) {
                //Clean up the playlist of any non-existent items
                Cursor allPlaylistItems; // A cursor with all the playlist items
                allPlaylistItems = mediaStore.getPlaylistMembers(context, playlistId);
                if (allPlaylistItems != null) {
                    // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                    // loop body never runs.
                    allPlaylistItems.moveToFirst();
                    while (!allPlaylistItems.isAfterLast()) {
                        //Column indexes of the id and the file path
                        int idColumn = allPlaylistItems.getColumnIndex(MediaStore.Audio.Playlists.Members._ID);
                        int playlistDataColumn = allPlaylistItems.getColumnIndex(MediaStore.Audio.Media.DATA);
                        try {
                            File songFile = null;
                            String songFilePath = allPlaylistItems.getString(playlistDataColumn);
                            // The member id is parsed before the file check, so a row whose id is
                            // missing or not numeric throws NumberFormatException and is skipped
                            // without being removed.
                            int songIdInt = Integer.parseInt(allPlaylistItems.getString(idColumn));
                            try {
                                // A null path makes the File constructor throw; that is caught,
                                // songFile stays null, and the member is treated as missing and
                                // removed.
                                songFile = new File(songFilePath);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A member whose file no longer exists on disk is removed from the
                            // playlist; removal failures are printed and the loop moves on.
                            if (songFile == null || !songFile.exists()) {
                                //playlist item is corrupt and needs to be deleted
                                try {
                                    mediaStore.removePlaylistMember(context, playlistId, songIdInt);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        allPlaylistItems.moveToNext();
                    }
                    allPlaylistItems.close();
                    preferences.setPlaylistCleanup(context, false);
                }
            }
            Bundle playlistBundle = new Bundle();
            playlistBundle.putLong("playlist_Id", playlistId);
            if (hasDetailContainer) {
                AndroidPlaylistDetailsFragment playlistDetailsFragment = new AndroidPlaylistDetailsFragment();
                playlistDetailsFragment.setArguments(playlistBundle);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Put this fragment into the detail container
                transaction.replace(R.id.detailContainer, playlistDetailsFragment);
                transaction.commit();
            } else {
                Intent detailsActivity = new Intent(this, Playlist_Details_Activity.class);
                // In single-pane mode the whole bundle is stored as the extra under "playlist_Id",
                // not the bare long, and the activity is started without expecting a result.
                detailsActivity.putExtra("playlist_Id", playlistBundle);
                startActivity(detailsActivity);
            }
        } else {
            try {
                if(hasDetailContainer) {
                    showM3uPlaylist(null);
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Same layout choice as the Android playlists, but the single-pane activity is started for
     * result with code 1001; the nested-bundle extra is the same as in openAndroidPlaylist.
     */
    @Override
    public void showPowerampDetails(long playlistId) {
        Bundle playlistBundle = new Bundle();
        playlistBundle.putLong("playlist_Id", playlistId);
        if (hasDetailContainer) {
            PowerampDetailsFragment powerampPlaylistDetailsFragment = new PowerampDetailsFragment();
            powerampPlaylistDetailsFragment.setArguments(playlistBundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Put this fragment into the detail container
            transaction.replace(R.id.detailContainer, powerampPlaylistDetailsFragment);
            transaction.commit();
        } else {
            Intent detailsActivity = new Intent(this, PowerampPlaylist_Details_Activity.class);
            detailsActivity.putExtra("playlist_Id", playlistBundle);
            startActivityForResult(detailsActivity, 1001);
        }
    }

    /**
     * Pager adapter whose tab order depends on Poweramp: with it, Poweramp, Android, M3U, SMB;
     * without it, Android, M3U, SMB.
     */
    public class TabPagerAdapter extends q {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Fragments are built through the fragment manager's factory with this activity's
            // class loader, so a factory set on the manager is honored. Positions outside the tab
            // count return null.
            FragmentFactory factory = getSupportFragmentManager().getFragmentFactory();
            //If the user has poweramp, a tab to manage poweramp playlists will be shown
            if (powerampChecker.isPowerampInstalled(context)) {
                if (position == 0) {
                    Fragment poweramp = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), PowerampPlaylistFragment.class.getName());
                    return poweramp;
                } else if (position == 1) {
                    Fragment android = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), AndroidPlaylistFragment.class.getName());
                    return android;
                } else if (position == 2) {
                    Fragment m3u = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), M3uPlaylistFragment.class.getName());
                    return m3u;
                } else if (position == 3) {
                    Fragment smb = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), SmbPlaylistFragment.class.getName());
                    return smb;
                } else {
                    return null;
                }

            } else {
                if (position == 0) {
                    Fragment android = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), AndroidPlaylistFragment.class.getName());
                    return android;
                } else if (position == 1) {
                    Fragment m3u = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), M3uPlaylistFragment.class.getName());
                    return m3u;
                } else if (position == 2) {
                    Fragment smb = factory.instantiate(PlaylistMainActivity.this.getClassLoader(), SmbPlaylistFragment.class.getName());
                    return smb;
                } else {
                    getCount();
                    return null;
                }
            }
        }

        @Override
        public int getCount() {
            // If Poweramp is installed there is an extra tab for Poweramp playlists
            if (powerampChecker.isPowerampInstalled(context)) {
                return 4;
            } else {
                return 3;
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {

            //Set correct pages names; if poweramp is present the first page is for Poweramp
            // otherwise for android
            if (powerampChecker.isPowerampInstalled(context)) {
                if (position == 0) {
                    //for Poweramp the first tab is the Poweramp tab
                    return context.getString(R.string.poweramp);
                } else if (position == 1) {
                    //and in that case the second is android
                    return context.getString(R.string.android);
                } else if (position == 2) {
                    return context.getString(R.string.m3u);
                } else if (position == 3) {
                    return context.getString(R.string.smb);
                } else {
                    return null;
                }

            } else {
                if (position == 0) {
                    //without Poweramp the first tab is the android tab
                    return context.getString(R.string.android);
                } else if (position == 1) {
                    return context.getString(R.string.m3u);
                } else if (position == 2) {
                    return context.getString(R.string.smb);
                } else if (position == 3) {
                    return context.getString(R.string.smb);
                } else {
                    return null;
                }
            }
        }

        /**
         * These overrides only delegate to the superclass.
         */
        @Override
        public void d(@NonNull ViewGroup container) {
            super.d(container);
        }

        @Override
        public void t(@NonNull ViewGroup container) {
            super.t(container);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Clears the set and refills it from the content resolver's current persisted grants; the raw
     * permission list is also kept in persistedPermissions.
     */
    private void refreshPersistedUris() {
        // Collect all the URIs that we hold persisted permissions for
        persistedUris.clear();
        persistedPermissions = getContentResolver().getPersistedUriPermissions();
        for (UriPermission perm : persistedPermissions) {
            Uri uri = perm.getUri();
            persistedUris.add(uri);
        }
    }

    public void reqPermExtSdCard(View view) {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Code 42 expects a document tree URI; on RESULT_OK it takes both read and write
        // persistable permission so the grant survives restarts, then rebuilds the URI set to
        // include it.
        if (requestCode == 42) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                if (treeUri != null) {

                    // Persist the URI permission
                    ContentResolver resolver = getContentResolver();
                    resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    refreshPersistedUris();
                }
            }
        }
        // Code 30 is the avatar picker; -1 is RESULT_OK. The resolved file path is saved for later
        // drawer reloads, while the picked URI itself is shown right away.
        if (requestCode == 30 && resultCode == -1) {
            Uri imageUri = resultData.getData();
            String path = UriPathResolver.getPath(getApplicationContext(), imageUri);
            preferences.setAvatarPath(path, context);
            if (imageUri != null) {
                loadPlaylistImage(imageUri);
            }
        }
        // Code 35 is the header-background picker, handled the same way as the avatar but saved
        // under the background preference.
        if (requestCode == 35 && resultCode == -1) {
            Uri backgroundUri = resultData.getData();

            String bgpath = UriPathResolver.getPath(getApplicationContext(), backgroundUri);
            preferences.setHeaderBackgroundPath(bgpath, context);

            if (backgroundUri != null) {
                loadBackgroundImage(backgroundUri);
            }
        }
    }

    public void loadPlaylistImage(Uri someimage) {
        if (headerAvatar != null) {
            Uri avatar = someimage;
            if (avatar == null) {
                //load a default image
                Resources resources = getResources();
                int resId = getResources().getIdentifier("playlist", "drawable", getPackageName()); // Getting image id

                avatar = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                        .authority(resources.getResourcePackageName(resId))
                        .appendPath(resources.getResourceTypeName(resId))
                        .appendPath(resources.getResourceEntryName(resId))
                        .build();
            }
            try {

                // The chosen image is requested for the avatar, and a second request for
                // R.drawable.playlist is passed to s0 before the load targets the view; exceptions
                // are printed, leaving the old image.
                RequestBuilder<Drawable> thumbnail = Glide.with(context).load(avatar);
                thumbnail.s0(Glide.with(headerAvatar).load(R.drawable.playlist));
                thumbnail.into(headerAvatar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-null URI is loaded into the header background image; a null one paints the header
     * layout with colorPrimary and passes the null URI to Glide for the image view instead of a
     * stored picture.
     */
    public void loadBackgroundImage(Uri someimage) {
        if (headerBackground != null) {
            Uri background = someimage;
            if (background != null) {
                try {
                    RequestBuilder<Drawable> thumbnail = Glide.with(context).load(background);
                    thumbnail.s0(Glide.with(headerBackground).load(R.drawable.playlist));
                    thumbnail.into(headerBackground);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                //fall back to the primary color
                navHeaderLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                Glide.with(context).load(background).into(headerBackground);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        /* set up the rootView member that will be used in
		findViewById() calls */

        rootView = findViewById(android.R.id.content);

        progressBar = rootView.findViewById(R.id.progressBar);

        // Only the large-screen layout contains detailContainer; its presence sets the two-pane
        // flag used by every show/open method and applies the detail background.
        if (rootView.findViewById(R.id.detailContainer) != null) {
            //if that view exists then we are dealing with a big screen and appropriate
            // Background needs to be applied
            hasDetailContainer = true;

            applyDetailBackground();

        } else {
            hasDetailContainer = false;
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        pagerAdapter.notifyDataSetChanged();

        viewPager = rootView.findViewById(R.id.viewpagercontainer);
        viewPager.setPageTransformer(true, new TabPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current tab alive, so neighboring list fragments are
        // not rebuilt on every swipe.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float v, int i1) {
            }

            public void b(int position) {

            }

            public void c(int position) {
                position = viewPager.getCurrentItem();
            }
        });


        toolbar = rootView.findViewById(R.id.my_toolbar);

        setSupportActionBar(toolbar);

		/* The toolbar is set as action bar to make the drawer toggle known. */
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception p) {
            p.printStackTrace();
        }

        DrawerLayout drawer = rootView.findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's home button; its state change hook also
        // refreshes the header images.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }

            public void c(View drawerView) {
                super.c(drawerView);
            }

            public void onDrawerStateChanged(int newState) {
                if (newState == 2) {
                    String bg = preferences.getHeaderBackgroundPath(context);
                    if (bg != null) {
                        String path = "file://" + bg;
                        Uri imgUri = Uri.parse(path);
                        loadBackgroundImage(imgUri);
                    }
                    String av = preferences.getAvatarPath(context);
                    if (av != null) {
                        String path = "file://" + av;
                        Uri imgUri = Uri.parse(path);
                        loadPlaylistImage(imgUri);
                    }
                }
            }
        };
        drawer.addDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open or closed state.
        toggle.syncState();

        String emailDeveloper = context.getString(R.string.emaildeveloper);
        String emailDeveloper2 = context.getString(R.string.email);
        navigationView = rootView.findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // inflate the header view at runtime
        navHeaderView = navigationView.inflateHeaderView(R.layout.nav_header);
        navHeaderLayout = navHeaderView.findViewById(R.id.nav_header);

        // we can now look up items within the `header`

        headerAvatar = navHeaderView.findViewById(R.id.circleView);
        headerBackground = navHeaderView.findViewById(R.id.nav_background);
        nameTextView = navHeaderView.findViewById(R.id.name);
        // The name line shows the emaildeveloper string and the email line the email address;
        // tapping the email line starts sendEmail.
        nameTextView.setText(emailDeveloper);
        emailTextView = navHeaderView.findViewById(R.id.email);
        emailTextView.setText(emailDeveloper2);
        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail();
            }
        });

        // Tapping the avatar opens the system document picker for images with request code 30,
        // handled in onActivityResult.
        headerAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Filter to show only images, using the image MIME data type.
                intent.setType("image/*");

                startActivityForResult(intent, 30);
            }
        });

        // Tapping elsewhere on the header picks a background image under request code 35.
        navHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // Filter to only show results that can be "opened", such as a
                // file (as opposed to a list of contacts or timezones)
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Filter to show only images, using the image MIME data type.
                intent.setType("image/*");

                startActivityForResult(intent, 35);
            }
        });

        // A long press clears both saved paths and reloads both views with null, giving the
        // default avatar and the primary-color background; returning true consumes the press.
        navHeaderLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                preferences.setAvatarPath(null, context);
                preferences.setHeaderBackgroundPath(null, context);

                loadBackgroundImage(null);
                loadPlaylistImage(null);
                return true;
            }
        });

        //check if access to the extSDcard has been granted
        checkStoragePermissions();
    }

    /**
     * Every branch ends by closing the drawer and returning true, including ids that match no
     * case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        //Check to see which item was being clicked and perform appropriate action
        switch (id) {
            case R.id.goldstar:
                openRatingPage();
                break;

            case R.id.list_albums:
                startActivity(new Intent(context, showallMusicActivity.class));
            break;

            case R.id.folder_smallest:
                // Above Android Q a generic view intent for any type is started with code 10001,
                // which onActivityResult does not check; older versions open the local folder
                // browser.
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType("*/*");
                        startActivityForResult(intent, 10001);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    startActivity(new Intent(context, browseLocalFoldersActivity.class));
                }
            break;

            case R.id.folder_network:
                startActivity(new Intent(context, browseShareFolderActivity.class));
                break;

            case R.id.criteria:
                // The criteria screen has a Poweramp variant chosen by the same check the tabs
                // use.
                if (powerampChecker.isPowerampInstalled(context)) {
                    startActivity(new Intent(context, criteriaActivity_poweramp.class));
                } else {
                    startActivity(new Intent(context, criteriaActivity.class));
                }
                break;

            case R.id.permissions:
                FragmentManager fm = getSupportFragmentManager();
                // Unlike the start-up SD card check, this dialog gets only ACTION_CODE 0, without
                // comment, button or picture arguments.
                PermissionsDialog permissionMenuItem = new PermissionsDialog();
                Bundle setBackground = new Bundle();
                setBackground.putInt("ACTION_CODE", 0);
                permissionMenuItem.setArguments(setBackground);
                permissionMenuItem.show(fm, "ACTION_CODE");
                break;

            case R.id.settings:
                startActivity(new Intent(context, SelectionPreferenceActivity.class));
                break;

            case R.id.help:
                Intent help = new Intent(
                        android.content.Intent.ACTION_VIEW, Uri
                        .parse(getString(R.string.createplaylist_url)));
                // Each web link starts only when some app can resolve the view intent, so no
                // ActivityNotFoundException is possible here; otherwise the tap just closes the
                // drawer.
                if (help.resolveActivity(getPackageManager()) != null) {
                    startActivity(help);
                }
                break;

            case R.id.support:
                Intent support = new Intent(
                        android.content.Intent.ACTION_VIEW, Uri
                        .parse(context.getString(R.string.support_url)));
                if (support.resolveActivity(getPackageManager()) != null) {
                    startActivity(support);
                }
                break;

            case R.id.privacy_statement:
                Intent privacy = new Intent(
                        android.content.Intent.ACTION_VIEW, Uri
                        .parse(getString(R.string.privacy_url)));
                if (privacy.resolveActivity(getPackageManager()) != null) {
                    startActivity(privacy);
                }
                break;

            case R.id.license:

                startActivity(new Intent(context, licenses.class));
                break;

            case R.id.exit:
                finish();
                break;

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * onCreate calls this only in two-pane mode, but the null checks keep it harmless if the
     * container is absent.
     */
    public void applyDetailBackground() {
        CoordinatorLayout detailContainer = rootView.findViewById(R.id.detailContainer);
        // Use the background color selected in the preferences,
        // otherwise the default shadow drawable
        if (preferences.isBackgroundColorSet(this)) {
            String somecolor = preferences.getBackgroundColor(this);
            Long colorlong = 0L;
            try {
                // The preference holds a decimal color; on a parse failure colorlong stays 0,
                // which as an int is a fully transparent color.
                colorlong = Long.parseLong(somecolor);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // intValue keeps the low 32 bits as ARGB, e.g. "4294901760" (0xFFFF0000) becomes
            // -65536, opaque red.
            int pickedbackgroundcolor = colorlong.intValue();
            if (detailContainer != null) {
                detailContainer.setBackgroundColor(pickedbackgroundcolor);
            }
        } else {
            // getIdentifier returns 0 when no "shadow_left" drawable exists, and
            // setBackgroundResource(0) then removes the background.
            int someresource = this.getResources().getIdentifier("shadow_left", "drawable", this.getPackageName());
            if (detailContainer != null) {
                detailContainer.setBackgroundResource(someresource);
            }
        }
    }


}
