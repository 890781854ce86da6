/*
 * Shows the app's settings screen, built from the app_preferences XML, and also holds the typed
 * getters and setters over the default SharedPreferences that other screens call with their own
 * Context. onCreate wires two preference clicks and logs a Firebase screen event. onPostCreate
 * grafts a toolbar above the settings list and applies the stored state of the three SMB m3u
 * switches, which the code keeps mutually exclusive. While the screen is resumed it listens for
 * changes: turning one SMB switch on clears the other two stored flags and disables their widgets,
 * and turning background selection on opens MainColorPicker. A click on the reset preference runs
 * ResetDateTask, which rewrites date_modified of every track in the helper's cursor to
 * getResetDate, off the main thread.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SelectionPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Only ResetDateTask.resetDates uses this helper, to get the cursor of tracks whose dates it
     * rewrites.
     */
    private final MediaStoreHelper mediaStoreHelper = new MediaStoreHelper();
    /**
     * Holds the activity itself, so anonymous listeners and the inner task can pass it wherever a
     * Context is needed; every preference read made by this screen goes through it.
     */
    private final Context context = this;
    /**
     * Set to the root content view as the last step of onPostCreate.
     */
    View contentView;
    /**
     * Assigned in onCreate, which uses it to record the current screen and log one event.
     */
    private FirebaseAnalytics analytics;

    protected void onRestart() {
        super.onRestart();
    }


    /**
     * The preference hierarchy is inflated first because findPreference only returns entries after
     * addPreferencesFromResource has loaded them. Both lookups below assume their keys exist in
     * app_preferences; a missing key returns null, and the setOnPreferenceClickListener call would
     * then throw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.app_preferences);
        final Preference preferenceReset = findPreference(getString(R.string.reset_date));

        // Each click creates a new ResetDateTask, since an AsyncTask instance can execute only
        // once. Returning true marks the click as handled.
        preferenceReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ResetDateTask rt = new ResetDateTask();
                rt.execute();
                return true;
            }
        });

        final Preference restart_new = findPreference(getString(R.string.background_new_selected));
        // This click only shows the restart notice in a dialog. Opening the colour picker for the
        // same key happens in onSharedPreferenceChanged, and only when the stored value turns
        // true.
        restart_new.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final String message = getString(R.string.restart_app);
                showMessage(context, message);
                return true;
            }
        });
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(context);
        // Records this screen and logs an event named SelectionPrefAct that carries one parameter
        // with that same name and value. It runs on every onCreate, including each time the
        // activity is recreated.
        analytics.setCurrentScreen(this, "SelectionPrefAct", null /* class override */);
        Bundle bundle = new Bundle();
        bundle.putString("SelectionPrefAct", "SelectionPrefAct");
        analytics.logEvent("SelectionPrefAct", bundle);


    }


    /**
     * Runs after onCreate and state restore, when PreferenceActivity's own layout exists, so the
     * list view can be found here and a toolbar inserted above it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
// Add Back arrow to Toolbar
        Drawable upArrow = getResources().getDrawable(R.drawable.back_arrow);
        // SRC_ATOP keeps the arrow's shape and paints its opaque pixels white, to match the white
        // title text set below.
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        View lvSettings = findViewById(android.R.id.list);
        // Climbs three parents from the list view to reach the vertical container of
        // PreferenceActivity's layout. The climb depends on that exact nesting, and the cast
        // throws ClassCastException if that ancestor is not a LinearLayout.
        LinearLayout parent = (LinearLayout) lvSettings.getParent().getParent().getParent();
        Toolbar toolbar = null;
        // Inflating with the parent but attachToRoot false gives the toolbar LinearLayout layout
        // params without adding it yet. It is added at index 0 further down so it sits above the
        // list.
        toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, parent, false);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(upArrow);
        // Get the version name
        View v = getLayoutInflater().inflate(R.layout.view_search, null);
        TextView tv2 = (TextView) v.findViewById(R.id.textVersion);
        // The two string resources are joined directly, with no separator in between, so any space
        // between the label and the number must be part of the resources.
        tv2.setText(getString(R.string.version) + getString(R.string.versionName));
        toolbar.addView(v);
        parent.addView(toolbar, 0);

        // The navigation arrow closes the screen, the same as the home menu item in both menu
        // handlers.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The change listener only fires on later changes, so the stored switch state is applied
        // to the widgets here. Each check disables the two switches other than the one stored on.
        // If two flags were stored true, for example NoShare and smbm3u, the first and third
        // checks together disable all three switches.
        if (isSmbM3uNoShareEnabled(context)) disableNasSwitches();
        if (isSmbM3uNasEnabled(context)) disableNoShareSwitches();
        if (isSmbM3uEnabled(context)) disableNasNoShareSwitches();
        contentView = this.findViewById(android.R.id.content);
    }


    /**
     * Opens the settings help URL from resources in whatever app handles ACTION_VIEW; the View
     * argument is not read. startActivity throws ActivityNotFoundException if no installed app can
     * handle the intent.
     */
    public void showHelp(View view) {
        String settingsUrl = getString(R.string.settings_url);
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(settingsUrl));
        startActivity(i);

    }

    /**
     * Returning true keeps the menu shown, with its items unchanged.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Inflates the menu that holds the help item, which onMenuItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.getsupporturl, menu);
        return true;
    }

    /**
     * Help opens the same URL as showHelp, and home closes the screen. Every item, matched or not,
     * is reported as handled by returning true, and super is not called.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.help) {
            String settingsUrl = getString(R.string.settings_url);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(settingsUrl));
            startActivity(i);
        } else if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Home finishes the screen and still delegates to the superclass, whose result is returned for
     * every item.
     */
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            default:

                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers this activity as the listener while it is in the foreground, and onPause
     * unregisters it. The two calls must stay paired: changes made while the screen is paused
     * produce no callback here, which is why onPostCreate applies the stored switch state itself.
     */
    @Override
    protected void onResume() {
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);


        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, mirroring the order in onResume, so no callbacks
        // arrive once the screen leaves the foreground.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }


    /**
     * Receives the key of each changed preference and compares it with string resources, so those
     * resource strings must equal the keys used in app_preferences. The checks are separate ifs,
     * but one key matches at most one of them as long as the resource strings differ.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        boolean mGoogleAnalyticsEnabled = isGoogleAnalyticsEnabled(context);

        if (key.equals(getString(R.string.background_new_selected))) {
            // Opens the colour picker only when the switch has just turned on; turning it off
            // starts nothing.
            Boolean isSelected = isBackgroundNewSelected(context);
            if (isSelected) {

                Intent intent = new Intent(context,
                        MainColorPicker.class);
                startActivity(intent);
            }
        }

        if (key.equals(getString(R.string.smbm3usetting))) {
            onSmbM3uChanged();
        }
        if (key.equals(getString(R.string.smbm3uNassetting))) {
            onSmbM3uNasChanged();
        }

        if (key.equals(getString(R.string.smbm3uNoShare_setting))) {
            onSmbM3uNoShareChanged();
        }

        if (key.equals(getString(R.string.selected_random_option))) {

        }
        if (key.equals(getString(R.string.stamp_selected))) {
        }
    }

    /**
     * Display alert dialog with message
     */
    public void showMessage(Context context, String msg) {
        // Builds the dialog on the given context with a single neutral OK button that only
        // dismisses it. The title and button text always come from this activity's resources,
        // whatever context is passed in.
        android.support.v7.app.AlertDialog mdialog = new android.support.v7.app.AlertDialog.Builder(context).create();
        mdialog.setTitle(getString(R.string.attention));
        mdialog.setMessage(msg);
        mdialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        mdialog.show();
    }

    /**
     * Turning NoShare on clears the stored smbm3u and Nas flags and the server-name flag, then
     * disables the Nas and smbm3u switches; turning it off re-enables those two. Clearing a flag
     * that was true fires onSharedPreferenceChanged again, and the else branch of that handler
     * re-enables switches, so the disable call must stay after the clears.
     */
    public void onSmbM3uNoShareChanged() {
        Context context = this;
        if (isSmbM3uNoShareEnabled(context)) {
            clearSmbM3uEnabled(context);
            clearSmbM3uNas(context);
            clearServerName(context);
            disableNasSwitches();
        } else {
            SwitchPreference sPNas = (SwitchPreference) findPreference(getString(R.string.smbm3uNassetting));
            sPNas.setEnabled(true);
            SwitchPreference sPNoShare = (SwitchPreference) findPreference(getString(R.string.smbm3usetting));
            sPNoShare.setEnabled(true);
        }

    }

    /**
     * Disables the switches under smbm3uNassetting and smbm3usetting, the two other than NoShare.
     * The casts assume both keys are SwitchPreferences in app_preferences.
     */
    public void disableNasSwitches() {
        SwitchPreference sPNas = (SwitchPreference) findPreference(getString(R.string.smbm3uNassetting));
        sPNas.setEnabled(false);

        SwitchPreference sPNoShare = (SwitchPreference) findPreference(getString(R.string.smbm3usetting));
        sPNoShare.setEnabled(false);

    }

    /**
     * Does for the Nas switch what onSmbM3uNoShareChanged does for NoShare. Turning it on clears
     * smbm3u, NoShare and the server-name flag, then disables the smbm3u and NoShare switches;
     * turning it off re-enables them. The disable call stays last for the same re-entry reason.
     */
    public void onSmbM3uNasChanged() {
        Context context = this;
        if (isSmbM3uNasEnabled(context)) {
            clearSmbM3uEnabled(context);
            clearSmbM3uNoShare(context);
            clearServerName(context);

            disableNoShareSwitches();
        } else {
            SwitchPreference sPEnabled = (SwitchPreference) findPreference(getString(R.string.smbm3usetting));
            sPEnabled.setEnabled(true);
            SwitchPreference sPNoShare = (SwitchPreference) findPreference(getString(R.string.smbm3uNoShare_setting));
            sPNoShare.setEnabled(true);
        }
    }

    /**
     * Disables the switches under smbm3usetting and smbm3uNoShare_setting, the two other than Nas.
     */
    public void disableNoShareSwitches() {
        SwitchPreference sPEnabled = (SwitchPreference) findPreference(getString(R.string.smbm3usetting));
        sPEnabled.setEnabled(false);

        SwitchPreference sPNoShare = (SwitchPreference) findPreference(getString(R.string.smbm3uNoShare_setting));
        sPNoShare.setEnabled(false);
    }

    /**
     * Turning smbm3u on clears the Nas and NoShare flags, but leaves the server-name flag, and
     * then disables both of their switches; turning it off re-enables them. Clearing a flag
     * re-enters the change listener here as well, so the disable call stays after the clears.
     */
    public void onSmbM3uChanged() {
        Context context = this;
        if (isSmbM3uEnabled(context)) {

            clearSmbM3uNas(context);

            clearSmbM3uNoShare(context);

            disableNasNoShareSwitches();
        } else {
            SwitchPreference sPNas = (SwitchPreference) findPreference(getString(R.string.smbm3uNassetting));
            sPNas.setEnabled(true);
            SwitchPreference sPNoShare = (SwitchPreference) findPreference(getString(R.string.smbm3uNoShare_setting));
            sPNoShare.setEnabled(true);
        }
    }

    public void disableNasNoShareSwitches() {

        SwitchPreference sPNas = (SwitchPreference) findPreference(getString(R.string.smbm3uNassetting));
        sPNas.setEnabled(false);
        SwitchPreference sPNoShare = (SwitchPreference) findPreference(getString(R.string.smbm3uNoShare_setting));
        sPNoShare.setEnabled(false);
    }

    /**
     * Each boolean getter below reads its key with a default, then reads it again using the first
     * result as the default. The second read returns the same stored value, so the result is the
     * stored boolean, or the default when the key is absent. A key stored as another type makes
     * getBoolean throw ClassCastException.
     */
    public boolean isM3uEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.m3usetting);

        Boolean mSetting = defaultSharedPreferences.getBoolean(defaultKey,
                false);

        mSetting = defaultSharedPreferences.getBoolean(defaultKey,
                mSetting);
        return mSetting;

    }

    /**
     * Flag for the smbm3usetting switch, one of the three SMB options kept exclusive above;
     * reports false when the key is absent.
     */
    public boolean isSmbM3uEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.smbm3usetting);
        Boolean mSetting = defaultSharedPreferences.getBoolean(defaultKey,
                false);
        mSetting = defaultSharedPreferences.getBoolean(
                defaultKey, mSetting);
        return mSetting;
    }

    /**
     * Writes false with apply, which updates memory at once and persists in the background.
     * Listeners on the default preferences are notified only if the stored value actually changed,
     * and that notification is how the switch handlers above re-enter.
     */
    public void clearSmbM3uEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.smbm3usetting);
        Boolean mSetting = false;
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(defaultKey, mSetting);
        editor.apply();
        return;
    }

    /**
     * Flag for the Nas switch; reports false when the key is absent.
     */
    public boolean isSmbM3uNasEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.smbm3uNassetting);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    /**
     * Writes false under the Nas key, in the same way as clearSmbM3uEnabled.
     */
    public void clearSmbM3uNas(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.smbm3uNassetting);
        Boolean oSetting = false;
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(defaultKey, oSetting);
        editor.apply();
        return;
    }

    /**
     * Flag for the NoShare switch; reports false when the key is absent.
     */
    public boolean isSmbM3uNoShareEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.smbm3uNoShare_setting);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    /**
     * Clears the NoShare flag. As with the other clears, the method returns before the write
     * reaches disk, because apply persists in the background.
     */
    public void clearSmbM3uNoShare(Context context) {

        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.smbm3uNoShare_setting);

        Boolean oSetting = false;
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(defaultKey, oSetting);
        editor.apply();
        return;
    }

    /**
     * isDeleteAfterCopyOrMove returns this same value, so both report the one stored m3u_export
     * flag, false when absent.
     */
    public boolean isM3uExportEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.m3u_export);

        Boolean mSetting = defaultSharedPreferences.getBoolean(defaultKey,
                false);

        mSetting = defaultSharedPreferences.getBoolean(defaultKey,
                mSetting);
        return mSetting;
    }

    public boolean isOsEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.ossetting);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    public boolean isSmbOsEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.smbossetting);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    /**
     * A boolean flag under servername_setting in the default preferences, separate from the server
     * name string that getServerName reads from the shareDetails file.
     */
    public boolean isServerNameEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.servername_setting);

        Boolean sSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        sSetting = defaultSharedPreferences
                .getBoolean(defaultKey, sSetting);
        return sSetting;
    }

    /**
     * Sets only the boolean servername_setting flag to false; the servername string kept in
     * shareDetails is left in place.
     */
    public void clearServerName(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.servername_setting);

        Boolean sSetting = false;

        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(defaultKey, sSetting);
        editor.apply();
        return;
    }

    /**
     * Reads from the private preferences file shareDetails, not from the default preferences;
     * returns null when no servername has been saved there.
     */
    public String getServerName(Context context) {
        String serverName = null;

        SharedPreferences shareDetails = context.getSharedPreferences("shareDetails", Context.MODE_PRIVATE);
        serverName = shareDetails.getString("servername", null);
        return serverName;
    }

    /**
     * Reports false when the key is absent.
     */
    public boolean isPlaylistCopyEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.playlistcopy_setting);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    //-------------------------------------------------------------------
    // Google Analytics
    //-------------------------------------------------------------------
    public boolean isStampSelected(Context context) {
        // Gates getResetDate: while this is false, the reset date comes from the resource default
        // and the stored value is not read.
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.stamp_selected);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    /**
     * Unlike most boolean getters here it defaults to true, so it reports true until false is
     * stored.
     */
    public boolean isGoogleAnalyticsEnabled(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.google_analytics);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, true);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    /**
     * This getter and the next two default to true when their key is absent, so each reports true
     * until false is stored.
     */
    public boolean isShowArtistsPlaylist(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.show_artists_playlist_key);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, true);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    public boolean isUpdatePowerampFromPopm(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.updatePowerampFromPopm_key);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, true);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    public boolean isShowFilenameInLog(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.show_filename_in_log_key);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, true);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    /**
     * Stores the given flag and always returns true. A null argument throws NullPointerException
     * when it is unboxed for putBoolean. isPlaylistVerification reads the same key, with default
     * true.
     */
    public boolean setPlaylistVerification(Context context, Boolean playlist_verification) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.playlist_verification);


        Boolean setting = playlist_verification;


        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean(defaultKey, setting);
        editor.apply();
        return true;
    }

    /**
     * Defaults to true, so it reports true until setPlaylistVerification stores false.
     */
    public boolean isPlaylistVerification(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.playlist_verification);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, true);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    /**
     * Reports false when the key is absent.
     */
    public boolean isPlayPlaylist(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context
                .getString(R.string.play_playlist);

        Boolean oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences
                .getBoolean(defaultKey, oSetting);
        return oSetting;
    }

    /**
     * Defaults to true when the key is absent.
     */
    public boolean isDeleteMergedPlaylists(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.delete_merged_playlists);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, true);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    /**
     * The 4th argument of onPlaylistPicked: whether the receiving screen also exports an m3u.
     */
    public boolean isDeleteAfterCopyOrMove(Context context) {
        // Delegates to isM3uExportEnabled, so it reads the m3u_export key with default false
        // rather than a key of its own.
        return isM3uExportEnabled(context);
    }

    //-------------------------------------------------------------------
    // Checks whose callers act on neither outcome
    //-------------------------------------------------------------------
    public boolean isDarkTheme(Context context) {
        // This check and the next three return false without reading the context or any
        // preference.
        return false;
    }

    public boolean isPreferenceEnabled(Context context) {
        return false;
    }

    public boolean isPreferenceSet(Context context) {
        return false;
    }

    public boolean isSettingEnabled(Context context) {
        return false;
    }

    //-------------------------------------------------------------------
    // Load the defaults of app_preferences (keeps values already set)
    //-------------------------------------------------------------------
    public void configure(Activity activity) {
        // With readAgain false, the XML defaults are applied only if they have never been applied
        // to the default preferences; later calls leave storage unchanged. loadPreferences below
        // makes the identical call.
        PreferenceManager.setDefaultValues(activity, R.xml.app_preferences, false);
    }

    public void loadPreferences(Activity activity) {
        PreferenceManager.setDefaultValues(activity, R.xml.app_preferences, false);
    }

    //-------------------------------------------------------------------
    // Flags stored for a later refresh or rescan of the library
    //-------------------------------------------------------------------
    public void setRefreshNeeded(Context context, boolean refreshNeeded) {
        // Uses literal keys rather than string resources, so any reader must use refresh_needed
        // and rescan_needed verbatim. apply writes in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("refresh_needed", refreshNeeded).apply();
    }

    public void setRescanNeeded(Context context, boolean rescanNeeded) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("rescan_needed", rescanNeeded).apply();
    }

    /**
     * Shared string lookup on the default preferences. It returns itemDefault only when the key is
     * absent, not when the key holds an empty string, so callers that need a value check for empty
     * themselves, as getQPlaylistName does. A non-string value stored under the key throws
     * ClassCastException.
     */
    public String getPreference(String itemKey, String itemDefault,
                                Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String sChoice = defaultSharedPreferences
                .getString(itemKey, itemDefault);
        return sChoice;
    }

    public String getSelectedRandomOption(Context context) {

        // The random option is read as a string with the selection_default resource as its
        // default; an empty stored string is returned as is.
        String itemKey = context.getString(R.string.selected_random_option);
        String itemDefault = context
                .getString(R.string.selection_default);
        String sChoice = getPreference(itemKey, itemDefault, context);

        return sChoice;
    }

    //-------------------------------------------------------------------
    // Save name of loaded drawer Picture...
    //-------------------------------------------------------------------
    protected void setDrawerPicture(String picture_selected, Context context) {
        // Stores the chosen drawer picture name. Passing null removes the key, after which
        // getDrawerPicture returns null.
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String itemKey = context.getString(R.string.drawerPicture);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, picture_selected);
        editor.apply();
    }

    public String getDrawerPicture(Context context) {
        // Defaults to null, so callers get null until setDrawerPicture has stored a name.
        String itemKey = context.getString(R.string.drawerPicture);
        SharedPreferences defaultSharedPreferences = null;

        defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, null);

        return sChoice;
    }

    //-------------------------------------------------------------------
    // Save name of loaded nav header Background Picture...
    //-------------------------------------------------------------------
    protected void setNavHeaderBackground(String picture_selected, Context context) {

        // Follows the same storage pattern as setDrawerPicture, under the nav header background
        // key; passing null removes the key.
        String itemKey = context.getString(R.string.navheaderBackground);

        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, picture_selected);
        editor.apply();
    }

    public String getNavHeaderBackground(Context context) {

        // Returns null when no background name has been stored.
        String itemKey = context.getString(R.string.navheaderBackground);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey,
                null);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Save manual playlist key...
    //-------------------------------------------------------------------
    protected void setManualPlaylistKey(String manualKey, Context context) {
        // Stores the manual playlist key string under its resource key; passing null removes the
        // entry.
        String itemKey = context.getString(R.string.manual_playlist_key);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, manualKey);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Reset Date Preference
    //-------------------------------------------------------------------
    public long getResetDate(Context context) {

        // Both the stored value and the default are decimal strings that are parsed into a long.
        String itemKey = context.getString(R.string.reset_date);
        String itemDefault = context
                .getString(R.string.reset_date_default);
        Long sChoice = null;
        // While stamp selection is off, the reset_date_default resource is parsed and returned,
        // and any stored value is ignored. If that parse fails, the stack trace is printed and
        // control falls through to the stored-value path below.
        if (!isStampSelected(context)) {

            try {
                return Long.valueOf(Long.parseLong(itemDefault));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        try {
            // A stored "1500000000" returns 1500000000. A non-numeric stored value falls back to
            // parsing the default, which throws NumberFormatException if the default is not
            // numeric either.
            sChoice = Long.valueOf(getPreference(itemKey, itemDefault, context));
        } catch (NumberFormatException e) {
            sChoice = Long.valueOf(itemDefault);
        }
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Get Preference for manual playlist name
    //-------------------------------------------------------------------
    public String getManualPlaylistName(Context context) {
        String sChoice;
        // Returns the stored name, or the template resource when the key is absent; an empty
        // stored name is returned unchanged.
        String itemKey = context.getString(R.string.manual_playlist_name);
        String itemDefault = context
                .getString(R.string.manual_playlist_name_template);
        sChoice = getPreference(itemKey, itemDefault, context);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Get Preference for Q playlist name
    //-------------------------------------------------------------------
    public String getQPlaylistName(Context context) {
        String sChoice;
        // Unlike getManualPlaylistName, an empty stored name is also replaced by the template, so
        // the result is empty only if the template resource itself is empty.
        String itemKey = context.getString(R.string.qPlaylist_name);
        String itemDefault = context
                .getString(R.string.new_playlist_name_qtemplate);
        sChoice = getPreference(itemKey, itemDefault, context);
        if (sChoice.length() == 0) {
            sChoice = context
                    .getString(R.string.new_playlist_name_qtemplate);
        }
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Get Preference for Criteria Selection
    //-------------------------------------------------------------------
    public String getCriteriaSelected(Context context) {
        // An empty stored string falls back to Criteria_selected_default, the same as an absent
        // key; for example, "" becomes the default.
        String sChoice;
        String itemDefault = context
                .getString(R.string.Criteria_selected_default);
        String itemKey = context
                .getString(R.string.Criteria_selected);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        if (sChoice.length() == 0) {
            sChoice = itemDefault;
        }
        return sChoice;

    }

    protected void setCriteriaSelected(Context context, String criteria_selected) {
        // Writes the criteria string that getCriteriaSelected reads back.
        String itemKey = context.getString(R.string.Criteria_selected);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, criteria_selected);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Get Preference for Max no of Q albums
    //-------------------------------------------------------------------
    public int getMaxQAlbums(Context context) {
        // The limit is stored as a string. For example, "25" yields 25, while "" or "abc" throws
        // NumberFormatException, and the default resource is parsed instead; that resource must be
        // numeric, or the fallback throws too.
        String sChoice;
        int maxQNoAlbums;
        String itemKey = context.getString(R.string.qmaxno_albums);
        String itemDefault = context
                .getString(R.string.maxQno_albums_default);
        sChoice = getPreference(itemKey, itemDefault, context);
        try {
            maxQNoAlbums = Integer.valueOf(sChoice).intValue();
        } catch (NumberFormatException e) {
            maxQNoAlbums = Integer.valueOf(
                    context.getString(R.string.maxQno_albums_default))
                    .intValue();
        }
        return maxQNoAlbums;
    }

    //-------------------------------------------------------------------
    // Get Preference for Max no of Q tracks
    //-------------------------------------------------------------------
    public int getMaxQTracks(Context context) {
        // Uses the same parse-with-fallback as getMaxQAlbums, applied to the track limit and its
        // own default resource.
        String sChoice;
        int maxQNoTracks;
        String itemKey = context.getString(R.string.qmaxno_tracks);
        String itemDefault = context
                .getString(R.string.maxQno_tracks_default);
        sChoice = getPreference(itemKey, itemDefault, context);
        try {
            maxQNoTracks = Integer.valueOf(sChoice).intValue();
        } catch (NumberFormatException e) {
            maxQNoTracks = Integer.valueOf(
                    context.getString(R.string.maxQno_tracks_default))
                    .intValue();
        }
        return maxQNoTracks;
    }

    //-------------------------------------------------------------------
    // Get Preference for Local Music folder
    //-------------------------------------------------------------------
    public String getLocalMusicFolder(Context context) {

        // The default is the external storage root path, used both when the key is absent and when
        // an empty string is stored.
        String itemKey = context.getString(R.string.pref_local_music_folder);
        String itemDefault = Environment.getExternalStorageDirectory()
                .toString();
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        if (sChoice.length() == 0) {
            sChoice = itemDefault;
        }
        return sChoice;

    }

    //-------------------------------------------------------------------
    // Set Local Music folder
    //-------------------------------------------------------------------
    protected void setLocalMusicFolder(Context context, String localMusicFolder) {
        // Stores the folder path that getLocalMusicFolder reads.
        String itemKey = context.getString(R.string.pref_local_music_folder);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, localMusicFolder);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Set Local export folder
    //-------------------------------------------------------------------
    protected void setLocalExportFolder(Context context,
                                        String localExportFolder) {
        // Stores the folder path that getLocalExportFolder reads.
        String itemKey = context.getString(R.string.pref_local_export_folder);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, localExportFolder);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Get Preference for Local export folder
    //-------------------------------------------------------------------
    public String getLocalExportFolder(Context context) {

        // The default is the empty string, so the empty check leaves the result unchanged, and
        // callers receive "" when no export folder is set.
        String itemKey = context.getString(R.string.pref_local_export_folder);
        String itemDefault = "";
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        if (sChoice.length() == 0) {
            sChoice = itemDefault;
        }
        return sChoice;

    }

    //-------------------------------------------------------------------
    // Set external m3u export folder
    //-------------------------------------------------------------------
    protected void setM3uExportFolder(Context context,
                                      String m3uExportFolder) {
        // Stores the folder path that getM3uExportFolder reads.
        String itemKey = context.getString(R.string.pref_m3u_export_folder);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, m3uExportFolder);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Get external m3u export folder
    //-------------------------------------------------------------------
    public String getM3uExportFolder(Context context) {
        String sChoice;
        String itemKey = context.getString(R.string.pref_m3u_export_folder);
        String itemDefault = null;
        // The default is the external storage root, then "/", the default_folder resource and a
        // trailing "/". For example, a root of /storage/emulated/0 and a resource value X give
        // /storage/emulated/0/X/.
        itemDefault = "/" + context.getString(R.string.default_folder) + "/";
        itemDefault = Environment.getExternalStorageDirectory()
                + itemDefault;
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        // An empty stored string falls back to that default as well, so the result always ends in
        // a folder path.
        if (sChoice.length() == 0) {
            sChoice = itemDefault;
        }

        return sChoice;
    }

    //-------------------------------------------------------------------
    // Get external nas m3u playlist folder
    //-------------------------------------------------------------------
    public String getNasPlaylistFolder(Context context) {

        String itemKey = context.getString(R.string.pref_nas_playlist_folder);
        String itemDefault = getNasMusicFolder(context);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        return sChoice;

    }

    //-------------------------------------------------------------------
    // Set nas m3u play list folder
    //-------------------------------------------------------------------
    protected void setNasPlaylistFolder(Context context,
                                        String nasPlaylistFolder) {
        String itemKey = context.getString(R.string.pref_nas_playlist_folder);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, nasPlaylistFolder);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Set Nas music folder
    //-------------------------------------------------------------------
    protected void setNasMusicFolder(Context context, String nasMusicFolder) {
        // Stores the value that getNasMusicFolder returns ahead of its built default.
        String itemKey = context.getString(R.string.pref_nas_music_folder);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, nasMusicFolder);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Get Nas music folder
    //-------------------------------------------------------------------
    protected String getNasMusicFolder(Context context) {
        // return smb url for nas music folder
        String itemKey = context.getString(R.string.pref_nas_music_folder);
        SharedPreferences shareDetails = context.getSharedPreferences("shareDetails", Context.MODE_PRIVATE);
        String file = "smb://" + shareDetails.getString("ip", null)
                + "/" + shareDetails.getString("share", null)
                + "/";
        String itemDefault = file;
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // A stored value, even an empty one, takes precedence over the built URL.
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Get New Background Colour to change to
    //-------------------------------------------------------------------
    protected String getNewBackgroundSelected(Context context) {
        // return string value of new background colour
        String itemKey = context.getString(R.string.new_background_selected);
        // The colour is kept as a string, and background_colour_default is returned when none is
        // stored.
        String itemDefault = context.getString(R.string.background_colour_default);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Set New Background Colour to change to
    //-------------------------------------------------------------------
    protected void setNewBackgroundSelected(Context context, String newBackgroundSelected) {
        // Stores the colour string that getNewBackgroundSelected reads.
        String itemKey = context.getString(R.string.new_background_selected);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, newBackgroundSelected);
        editor.apply();


    }

    //-------------------------------------------------------------------
    // Set New Text Colour (Large text) to change to
    //-------------------------------------------------------------------
    protected void setTextViewLarge(Context context, String textviewlarge) {
        // The three text-colour setters write their string under TextViewLarge, TextViewMedium and
        // TextViewSmall respectively, and the matching getters share text_colour_default as their
        // default.
        String itemKey = context.getString(R.string.TextViewLarge);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, textviewlarge);
        editor.apply();


    }

    //-------------------------------------------------------------------
    // Get New Text Colour (Large text) to change to
    //-------------------------------------------------------------------
    protected String getTextViewLarge(Context context) {
        // return string value of new text colour
        String itemKey = context.getString(R.string.TextViewLarge);
        String itemDefault = context.getString(R.string.text_colour_default);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Set New Text Colour (Medium text) to change to
    //-------------------------------------------------------------------
    protected void setTextViewMedium(Context context, String textviewlarge) {
        String itemKey = context.getString(R.string.TextViewMedium);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, textviewlarge);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Get New Text Colour (Medium text) to change to
    //-------------------------------------------------------------------
    protected String getTextViewMedium(Context context) {
        // return string value of new text colour
        String itemKey = context.getString(R.string.TextViewMedium);
        String itemDefault = context.getString(R.string.text_colour_default);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Set New Text Colour (Small text) to change to
    //-------------------------------------------------------------------
    protected void setTextViewSmall(Context context, String textviewlarge) {
        String itemKey = context.getString(R.string.TextViewSmall);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(itemKey, textviewlarge);
        editor.apply();
    }

    //-------------------------------------------------------------------
    // Get New Text Colour (Small text) to change to
    //-------------------------------------------------------------------
    protected String getTextViewSmall(Context context) {
        // return string value of new text colour
        String itemKey = context.getString(R.string.TextViewSmall);
        String itemDefault = context.getString(R.string.text_colour_default);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String sChoice = defaultSharedPreferences.getString(itemKey, itemDefault);
        return sChoice;
    }

    //-------------------------------------------------------------------
    // Boolean state for background_new_selected colours
    //-------------------------------------------------------------------
    public boolean isBackgroundNewSelected(Context context) {
        // Defaults to false. The change listener opens MainColorPicker when this value turns true.
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        String defaultKey = context.getString(R.string.background_new_selected);

        Boolean oSetting = defaultSharedPreferences.getBoolean(defaultKey, false);

        oSetting = defaultSharedPreferences.getBoolean(defaultKey,
                oSetting);
        return oSetting;
    }

    public String getPlaylistDetailsLayout(Context context) {
        // Each layout getter defaults to the literal "grid" when its key is absent, and the second
        // read returns the same value. Whatever string the matching setter stored is returned
        // unchanged.
        String state = "";
        String defaultKey = context.getString(R.string.Playlist_Details_Fragment_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    /**
     * Stores the layout string that getPlaylistDetailsLayout reads. Each later layout setter
     * follows this pattern with its own resource key, paired with the getter that reads that key.
     */
    protected void setPlaylistDetailsLayout(Context context, String playlistDetails_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.Playlist_Details_Fragment_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, playlistDetails_layout);
        editor.apply();
    }

    public String getPowerampPlaylistLayout(Context context) {
        String state = "";
        String defaultKey = context.getString(R.string.PowerampPlaylist_Details_Fragment_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    protected void setPowerampPlaylistLayout(Context context, String powerampPlaylist_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.PowerampPlaylist_Details_Fragment_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, powerampPlaylist_layout);
        editor.apply();
    }

    public String getM3uPlaylistLayout(Context context) {
        String state = "";
        String defaultKey = context.getString(R.string.m3uPlaylist_Details_Fragment_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    protected void setM3uPlaylistLayout(Context context, String m3uPlaylist_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.m3uPlaylist_Details_Fragment_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, m3uPlaylist_layout);
        editor.apply();
    }

    protected void setShowAllTracksLayout(Context context, String showAllTracks_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.ShowAllTracksFragment_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, showAllTracks_layout);
        editor.apply();
    }

    public String getShowAllTracksLayout(Context context) {
        String state = "";
        String defaultKey = context.getString(R.string.ShowAllTracksFragment_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    protected void setCriteriaActivityLayout(Context context, String criteriaActivity_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.CriteriaActivity_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, criteriaActivity_layout);
        editor.apply();
    }

    public String getCriteriaActivityLayout(Context context) {
        String state = "";
        String defaultKey = context.getString(R.string.CriteriaActivity_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    public String getShowAllAlbumsLayout(Context context) {
        String state = "";
        String defaultKey = context.getString(R.string.ShowAllAlbumsFragment_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    protected void setShowAllAlbumsLayout(Context context, String showAllAlbums_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.ShowAllAlbumsFragment_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, showAllAlbums_layout);
        editor.apply();
    }

    public String getShowAllArtistsLayout(Context context) {
        String state = "";
        String defaultKey = context.getString(R.string.ShowAllArtistsFragment_layout);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        state = defaultSharedPreferences.getString(defaultKey, "grid");
        state = defaultSharedPreferences.getString(defaultKey, state);
        return state;
    }

    protected void setShowAllArtistsLayout(Context context, String showAllArtists_layout) {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String defaultKey = context.getString(R.string.ShowAllArtistsFragment_layout);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putString(defaultKey, showAllArtists_layout);
        editor.apply();
    }

    /**
     * Runs resetDates on a background thread between two toasts shown on the UI thread. As a
     * non-static inner class, it uses the outer activity's context field, helper and getResetDate.
     */
    private class ResetDateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground starts.
            Toast.makeText(getApplicationContext(),
                    getString(R.string.reset_date_message),
                    Toast.LENGTH_LONG).show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs on the worker thread; resetDates always returns null, which is then passed on
            // to onPostExecute.
            return resetDates(params);
        }


        @Override
        protected void onPostExecute(Void result) {

            // Runs back on the UI thread once resetDates has returned.
            showComplete(result);
        }


        /**
         * Set date_modified of every track in the media store to the reset date
         */
        protected Void resetDates(Void... params) {
            Context context = SelectionPreferenceActivity.this.context;
            Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The cursor must include the _ID column; otherwise getColumnIndex returns -1 and
            // getString throws. A null cursor skips the loop entirely, and only the completion
            // toast appears.
            Cursor mediastoreAudioCursor = mediaStoreHelper.getAllTracksCursor(context);

            String column_modified = MediaStore.Audio.Media.DATE_MODIFIED;
            String[] selection;

            if (mediastoreAudioCursor != null) {
                // Read once before the loop, so every track receives the same value.
                Long reset_date = getResetDate(context);
                ContentResolver resolver = context.getContentResolver();

                // On an empty cursor isAfterLast is already true, so the loop body never runs.
                mediastoreAudioCursor.moveToFirst();
                while (!mediastoreAudioCursor.isAfterLast()) {
                    String stringValue = mediastoreAudioCursor.getString(mediastoreAudioCursor.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
                    selection = new String[]{column_modified};
                    String where = new String(MediaStore.Audio.Media._ID + " =? ");
                    String selection1[] = {stringValue};
                    // Queries the DATE_MODIFIED column for this single _ID. The update below runs
                    // once for each row this query returns, so an id with no matching row produces
                    // no update.
                    Cursor idCursor = resolver.query(uri, selection, where, selection1, null);
                    if (idCursor != null) {
                        if (idCursor.moveToFirst()) {
                            do {
                                ContentValues values = new ContentValues();
                                values.put(column_modified, reset_date);
                                // Writes reset_date, unboxed from the Long, into date_modified,
                                // using the same _id selection argument as the query.
                                resolver.update(uri, values, "_id =? ", selection1);
                            } while (idCursor.moveToNext());
                            idCursor.close();
                        }

                    }
                    mediastoreAudioCursor.moveToNext();
                }
                // Closes the track cursor after every row has been visited.
                mediastoreAudioCursor.close();

            }
            return null;
        }

        /**
         * Shows the completion toast. super.onPostExecute is AsyncTask's own method, which does
         * nothing by default.
         */
        protected void showComplete(Void result) {
            Toast.makeText(getApplicationContext(), getString(R.string.process_complete),
                    Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }
    }

}
