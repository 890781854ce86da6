/*
 * Drives the app's screens under Robolectric and checks what each one does. The checks cover the
 * drawer entries and the intents they start, when the rate prompt appears and which dialog follows
 * each answer, and that settings rows write the keys their reader methods read. They also cover
 * the colour picker's effect on lists and details and the licences list. Most tests fill the media
 * store with AppHost.mediaStore before starting the main activity through AppHost.start. The
 * helpers idle the main looper after each tap, so that dialogs, fragments and preference writes
 * are in place before anything is asserted.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The main screen, drawer, settings, colours, licences, rating prompt, large screens. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        Activity main = AppHost.start(true);
        ShadowActivity shadow = shadowOf(main);
        // The order matches drawer positions 1 to 4, because the loop taps position i + 1;
        // position 0 is the header row that holds the mail button.
        Class<?>[] screens = {browseLocalFoldersActivity.class, browseShareFolderActivity.class,
                criteriaActivity.class, SelectionPreferenceActivity.class};
        for (int i = 0; i < screens.length; i++) {
            AppHost.tapDrawer(main, i + 1);
            Intent next = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The started intent is used to build the target activity, so each screen must also
            // set up without error when opened this way.
            Robolectric.buildActivity((Class<Activity>) screens[i], next).setup();
        }
        // Positions 5 to 8 are the support page, the licences screen, the store entry and exit.
        AppHost.tapDrawer(main, 5);
        Intent support = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(main.getString(R.string.support_url), support.getDataString());
        AppHost.tapDrawer(main, 6);
        assertEquals(licenses.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        AppHost.tapDrawer(main, 7);
        assertEquals("market://details?id=" + main.getPackageName(), shadow.getNextStartedActivity().getDataString());
        AppHost.tapDrawer(main, 8);
        // The last entry finishes the main activity instead of starting anything.
        assertTrue(main.isFinishing());
    }

    @Test
    public void storeFallsBackToTheWebPageAndHeaderMailOpensChooser() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        Activity main = AppHost.start(true);
        String web = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. Only the web address is registered, so the market intent
        // fails and the code has to fall back to the web page.
        shadowOf(main.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        AppHost.tapDrawer(main, 7);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());

        // Checking is turned off again so the chooser intent can start without a registered
        // resolver.
        shadowOf(main.getApplication()).checkActivities(false);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
        drawer.getLayoutManager().findViewByPosition(0).findViewById(R.id.email).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT, and its first recipient must
        // be the app's R.string.email.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** Seeds the prompt's own counters: launches so far, first launch the given days ago. */
    private static void launchesBeforePrompt(int launches, long daysAgo) {
        // The values are written straight into the prompt's own preferences file. For example,
        // daysAgo 6 sets first_launch to now minus 518,400,000 ms. commit writes them
        // synchronously, so the following start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("rate_prompt", 0).edit()
                .putInt("launches", launches)
                .putLong("first_launch", System.currentTimeMillis() - daysAgo * 24L * 3600 * 1000).commit();
    }

    /** The rate dialog now showing under the tag, or null; with the button to press. */
    private static android.app.AlertDialog prompt(Activity main, String tag) {
        // Idling first lets pending fragment transactions finish, so a dialog shown during start
        // can be found by its tag.
        AppHost.idle();
        android.app.DialogFragment f = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        // Null covers both a fragment that was never shown and one that is no longer added.
        return f == null || !f.isAdded() ? null : (android.app.AlertDialog) f.getDialog();
    }

    private static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling after the click lets the next dialog of the chain be shown before it is looked
        // up.
        AppHost.idle();
    }

    @Test
    public void ratePromptShowsWhenDueLaterAsksAgainNeverStops() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        // From the inline notes, each start counts one launch, so seeding 48 makes this start the
        // 49th.
        launchesBeforePrompt(48, 6);
        assertNull(prompt(AppHost.start(true), "rateLater"));      // 6 days, but only 49 launches
        launchesBeforePrompt(49, 4);
        assertNull(prompt(AppHost.start(true), "rateLater"));      // 50 launches, but only 4 days
        launchesBeforePrompt(49, 6);
        Activity main = AppHost.start(true);
        // Neutral is "later": the very next start shows nothing, and only reseeding the counters
        // brings the prompt back.
        press(prompt(main, "rateLater"), DialogInterface.BUTTON_NEUTRAL);   // later
        assertNull(prompt(AppHost.start(true), "rateLater"));
        launchesBeforePrompt(49, 6);
        // Negative is "never": after it, even 60 days and enough launches show no prompt.
        press(prompt(AppHost.start(true), "rateLater"), DialogInterface.BUTTON_NEGATIVE);   // never
        launchesBeforePrompt(49, 60);
        assertNull(prompt(AppHost.start(true), "rateLater"));
    }

    @Test
    public void rateStarsLeadToTheStoreOrTheFeedbackMail() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        launchesBeforePrompt(49, 6);
        Activity main = AppHost.start(true);
        // Positive on the first dialog opens the "rate" dialog. Negative there opens
        // "feedbackEmail", whose positive button sends a mailto intent.
        press(prompt(main, "rateLater"), DialogInterface.BUTTON_POSITIVE);
        press(prompt(main, "rate"), DialogInterface.BUTTON_NEGATIVE);
        press(prompt(main, "feedbackEmail"), DialogInterface.BUTTON_POSITIVE);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.email), mail.getDataString());
        assertNull(prompt(AppHost.start(true), "rateLater"));   // after the mail, not at the next start

        launchesBeforePrompt(49, 6);
        main = AppHost.start(true);
        press(prompt(main, "rateLater"), DialogInterface.BUTTON_POSITIVE);
        // Positive on "rate" opens the store page for this package.
        press(prompt(main, "rate"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        launchesBeforePrompt(49, 6);
        assertNull(prompt(AppHost.start(true), "rateLater"));   // rated: no more prompts
    }

    /** Taps the settings row of the preference with that key, as a finger on the list would. */
    private static void tap(SelectionPreferenceActivity s, int key) {
        // The row is found by comparing identity against the root adapter's items, and the list's
        // item click is performed on it. This runs the same click handling a user tap would,
        // including dialogs and change listeners. If the key is not on the screen, nothing is
        // clicked.
        Preference p = s.findPreference(s.getString(key));
        ListAdapter rows = s.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == p) {
                s.getListView().performItemClick(null, i, i);
            }
        }
        AppHost.idle();
    }

    /** Taps a text field, types the text into its dialog and presses OK. */
    private static void type(SelectionPreferenceActivity s, int key, String text) {
        tap(s, key);
        EditTextPreference field = (EditTextPreference) s.findPreference(s.getString(key));
        // The text is set in the dialog's edit field and the dialog's OK button is clicked, so the
        // value is saved through the preference's own commit path.
        field.getEditText().setText(text);
        ((android.app.AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private static SelectionPreferenceActivity settings() {
        // setup takes the activity through create, start and resume, so the preference screen is
        // built and its listeners are attached.
        return Robolectric.buildActivity(SelectionPreferenceActivity.class).setup().get();
    }

    @Test
    public void settingsAreKeptUnderTheKeysTheirReadersUse() {
        SelectionPreferenceActivity s = settings();
        // Each row pairs a switch's key resource with the reader method that should see it.
        Object[][] switches = {
                {R.string.playlist_verification, (Predicate<Context>) s::isPlaylistVerification},
                {R.string.delete_merged_playlists, (Predicate<Context>) s::isDeleteMergedPlaylists},
                {R.string.show_artists_playlist_key, (Predicate<Context>) s::isShowArtistsPlaylist},
                {R.string.play_playlist, (Predicate<Context>) s::isPlayPlaylist},
                {R.string.m3u_export, (Predicate<Context>) s::isM3uExportEnabled},
                {R.string.m3usetting, (Predicate<Context>) s::isM3uEnabled},
                {R.string.ossetting, (Predicate<Context>) s::isOsEnabled},
                {R.string.smbossetting, (Predicate<Context>) s::isSmbOsEnabled},
                {R.string.servername_setting, (Predicate<Context>) s::isServerNameEnabled},
                {R.string.playlistcopy_setting, (Predicate<Context>) s::isPlaylistCopyEnabled},
                {R.string.updatePowerampFromPopm_key, (Predicate<Context>) s::isUpdatePowerampFromPopm},
                {R.string.show_filename_in_log_key, (Predicate<Context>) s::isShowFilenameInLog},
                {R.string.stamp_selected, (Predicate<Context>) s::isStampSelected},
                {R.string.google_analytics, (Predicate<Context>) s::isGoogleAnalyticsEnabled},
        };
        for (Object[] row : switches) {
            String key = s.getString((Integer) row[0]);
            @SuppressWarnings("unchecked") Predicate<Context> reader = (Predicate<Context>) row[1];
            // The switch's shown state must match the reader before the tap, and the opposite
            // after the tap. This ties each reader to the key its switch writes.
            boolean shown = ((SwitchPreference) s.findPreference(key)).isChecked();
            assertEquals(key, shown, reader.test(s));
            tap(s, (Integer) row[0]);
            assertEquals(key, !shown, reader.test(s));
        }
        // The text fields store strings, and the album and track counts must come back as ints
        // from their readers.
        type(s, R.string.qmaxno_albums, "7");
        type(s, R.string.qmaxno_tracks, "25");
        type(s, R.string.qPlaylist_name, "Random mix");
        type(s, R.string.manual_playlist_name, "Merged");
        assertEquals(7, s.getMaxQAlbums(s));
        assertEquals(25, s.getMaxQTracks(s));
        assertEquals("Random mix", s.getQPlaylistName(s));
        assertEquals("Merged", s.getManualPlaylistName(s));
        // The random mode starts as album mode. Item 1 of the list dialog is track mode, and
        // choosing it must change the reader's result.
        assertEquals(s.getString(R.string.album_mode), s.getSelectedRandomOption(s));
        tap(s, R.string.selected_random_option);
        ListPreference mode = (ListPreference) s.findPreference(s.getString(R.string.selected_random_option));
        ((android.app.AlertDialog) mode.getDialog()).getListView().performItemClick(null, 1, 1);
        AppHost.idle();
        assertEquals(s.getString(R.string.track_mode), s.getSelectedRandomOption(s));
    }

    @Test
    public void smbPathSwitchesStayExclusive() {
        SelectionPreferenceActivity s = settings();
        // Turning on the server-name switch and then the NAS switch leaves only the NAS switch on,
        // so these switches turn each other off.
        tap(s, R.string.servername_setting);
        tap(s, R.string.smbm3uNassetting);
        assertTrue(s.isSmbM3uNasEnabled(s));
        assertFalse(s.isServerNameEnabled(s));
        tap(s, R.string.smbm3usetting);               // greyed: the tap does nothing
        assertFalse(s.isSmbM3uEnabled(s));
        tap(s, R.string.smbm3uNassetting);
        // Turning NAS off and no-share on leaves only no-share set.
        tap(s, R.string.smbm3uNoShare_setting);
        assertFalse(s.isSmbM3uNasEnabled(s));
        assertTrue(s.isSmbM3uNoShareEnabled(s));
        s = settings();                               // the greying is rebuilt on the next visit
        assertFalse(s.findPreference(s.getString(R.string.smbm3uNassetting)).isEnabled());
        assertFalse(s.findPreference(s.getString(R.string.smbm3usetting)).isEnabled());
        // With no-share turned off again, smbm3usetting becomes tappable; once it is on, the
        // no-share switch is greyed out.
        tap(s, R.string.smbm3uNoShare_setting);
        tap(s, R.string.smbm3usetting);
        assertTrue(s.isSmbM3uEnabled(s));
        assertFalse(s.isSmbM3uNoShareEnabled(s));
        assertFalse(s.findPreference(s.getString(R.string.smbm3uNoShare_setting)).isEnabled());
    }

    @Test
    public void resetDateRewritesTrackDatesAndHelpOpensThePage() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        SelectionPreferenceActivity s = settings();
        tap(s, R.string.reset_date);
        // The reset date comes from R.string.reset_date_default parsed as a long. The loop idles
        // up to 50 rounds until all four tracks carry it, since the update may land after the tap
        // returns.
        long expected = Long.parseLong(s.getString(R.string.reset_date_default));
        for (int i = 0; i < 50 && !dates(s).equals(Arrays.asList(expected, expected, expected, expected)); i++) {
            AppHost.idle();
        }
        assertEquals(Arrays.asList(expected, expected, expected, expected), dates(s));
        s.findViewById(R.id.help).performClick();    // the help button in the settings toolbar
        Intent help = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(s.getString(R.string.settings_url), help.getDataString());
    }

    private static List<Long> dates(Context c) {
        List<Long> dates = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion inside the loop fails.
        try (Cursor cursor = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATE_MODIFIED}, null, null, null)) {
            while (cursor.moveToNext()) {
                dates.add(cursor.getLong(0));
            }
        }
        return dates;
    }

    /** An Android playlist holding the first tracks of the stand-in store. */
    private static void playlist(String name, int tracks) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The playlist's id is taken from the last path segment of the returned URI. Members get
        // audio ids 1..tracks, with play order equal to the id.
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        for (int i = 1; i <= tracks; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, i);
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Playlists.Members
                    .getContentUri("external", Long.parseLong(uri.getLastPathSegment())), member);
        }
    }

    /**
     * Returns the first attached fragment of the given type, or null if none is attached.
     */
    private static <T extends Fragment> T page(AppCompatActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static int colour(View view) {
        // Assumes a ColorDrawable background; any other drawable makes the cast throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static int textColour(View row, int id) {
        return ((TextView) row.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void colourSwitchOpensThePickerWhoseColoursListsAndDetailsUse() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        playlist("Road Trip", 2);
        SelectionPreferenceActivity s = settings();
        // Tapping the colour switch must start MainColorPicker.
        tap(s, R.string.background_new_selected);
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(MainColorPicker.class.getName(), next.getComponent().getClassName());
        MainColorPicker picker = Robolectric.buildActivity(MainColorPicker.class, next).setup().get();
        ColorPicker wheel = (ColorPicker) picker.findViewById(R.id.picker);
        // button1 sets the background and the three size buttons set the title, tracks and
        // duration text colours, in that order.
        int[] buttons = {R.id.button1, R.id.buttonLarge, R.id.buttonMedium, R.id.buttonSmall};
        int[] wanted = {0xFF203040, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
        int[] chosen = new int[4];
        for (int i = 0; i < 4; i++) {
            wheel.setColor(wanted[i]);
            // The colour is read back from the wheel after setColor, so the comparisons use what
            // the wheel stored rather than the value that was asked for.
            chosen[i] = wheel.getColor();
            picker.findViewById(buttons[i]).performClick();
        }

        // A fresh main activity must show the chosen background on the Android playlists page and
        // the three text colours on its first row.
        AppCompatActivity main = (AppCompatActivity) AppHost.start(true);
        View android = page(main, PlaylistFragment.class).getView();
        assertEquals(chosen[0], colour(android.findViewById(R.id.mainlayout)));
        ListView list = (ListView) android.findViewById(R.id.grid);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(chosen[1], textColour(row, R.id.title));
        assertEquals(chosen[2], textColour(row, R.id.tracks));
        assertEquals(chosen[3], textColour(row, R.id.duration));

        // Clicking the row starts Playlist_Details_Activity. It is built from that intent so its
        // pane and track rows can be checked for the same colours.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        AppCompatActivity details = Robolectric.buildActivity(Playlist_Details_Activity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idle();
        View pane = page(details, PlaylistDetailsFragment.class).getView();
        assertEquals(chosen[0], colour(pane.findViewById(R.id.mainlayout)));
        ListView tracks = (ListView) pane.findViewById(R.id.list);
        assertEquals(chosen[1], textColour(tracks.getAdapter().getView(0, null, tracks), R.id.title));
    }

    @Test
    public void licencesScreenListsTheLicences() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        Activity main = AppHost.start(true);
        AppHost.tapDrawer(main, 6);
        Activity screen = Robolectric.buildActivity(licenses.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup view = (ViewGroup) screen.findViewById(R.id.licenseview);
        List<String> shown = new ArrayList<>();
        // Only every second child, starting at 0, is read as a licence name, and the expected
        // order is fixed.
        for (int i = 0; i < view.getChildCount(); i += 2) {
            shown.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Android Support Library", "jaudiotagger", "jcifs", "jsoup", "HoloColorPicker"), shown);
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenOpensDetailsBesideTheListOnEveryPage() throws Exception {
        File music = AppHost.musicFolder();
        AppHost.mediaStore(music);
        // AppHost.poweramp adds the extra playlist source, which gives the pager four pages.
        AppHost.poweramp(music).addPlaylist("Calm", new File(music, "first.mp3"));
        playlist("Road Trip", 2);
        File folder = new File(Environment.getExternalStorageDirectory(), "playlist_manager");
        folder.mkdirs();
        // One plain m3u file and one with the smb_ prefix, so the m3u page and the smb page each
        // get a row to tap.
        for (String name : new String[]{"Evening.m3u", "smb_Evening.m3u"}) {
            Files.write(new File(folder, name).toPath(), "#EXTM3U\n/sdcard/Music/first.mp3\n".getBytes());
        }
        // -65536 is 0xFFFF0000 as an int, which is the colour the detail container is expected to
        // show.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("background_new_selected", true).putString("new_background_selected", "-65536").commit();

        // The file of audio id 2, the second member of "Road Trip", is deleted, so that playlist
        // now has a missing track.
        try (Cursor track = RuntimeEnvironment.getApplication().getContentResolver().query(ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2), new String[]{"_data"}, null, null, null)) {
            track.moveToFirst();
            new File(track.getString(0)).delete();   // the playlist's second track is gone
        }

        AppCompatActivity main = (AppCompatActivity) AppHost.start(true);
        assertEquals(0xFFFF0000, colour(main.findViewById(R.id.detailContainer)));
        // Activities started during start-up are cleared, so the final assertNull checks only the
        // row taps.
        shadowOf(main).clearNextStartedActivities();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagercontainer);
        // With Poweramp: Android, Poweramp, m3u and smb pages.
        Class<?>[][] pages = {{PlaylistFragment2.class, PlaylistDetailsFragment2.class},
                {M3uPlaylistFragment.class, M3uPlaylistDetailFragment.class},
                {SmbPlaylistFragment.class, SmbPlaylistDetailsFragment.class},
                {PlaylistFragment.class, PlaylistDetailsFragment.class}};
        for (int i = 0; i < pages.length; i++) {
            // i + 1 modulo 4 runs pages 1, 2, 3 and then 0, so the pager changes page on every
            // pass.
            pager.setCurrentItem((i + 1) % 4);   // paging away clears the pane with a null playlist
            AppHost.idle();
            @SuppressWarnings("unchecked") Fragment list = page(main, (Class<Fragment>) pages[i][0]);
            ListView rows = (ListView) list.getView().findViewById(R.id.grid);
            rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, rows.getItemIdAtPosition(0));
            AppHost.idle();
            // The pane must now hold the detail fragment that belongs to the page just tapped.
            assertTrue(pages[i][1].isInstance(main.getSupportFragmentManager().findFragmentById(R.id.detailContainer)));
        }
        // The clearing did not use up the one-shot removal of missing tracks: it ran on opening.
        try (Cursor members = main.getContentResolver().query(MediaStore.Audio.Playlists.Members
                .getContentUri("external", 1), null, null, null, null)) {
            // Of the two members inserted, only one remains once the missing track has been
            // removed.
            assertEquals(1, members.getCount());
        }
        // No row tap started an activity, because the details opened in the pane.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
