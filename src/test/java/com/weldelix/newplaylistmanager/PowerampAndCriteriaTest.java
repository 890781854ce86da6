/*
 * Robolectric tests drive the app's Poweramp page, its playlist details screen, the rating export,
 * import and tag-sync services, and the criteria and custom-rule playlist screens. They run
 * against a music folder registered in both the media store and a Poweramp content provider. Every
 * test first calls start(), which tags two files, registers the folder, adds the two Poweramp
 * playlists and opens the Poweramp page. The tests then tap views, menus and dialogs through the
 * helpers below and check the exported files, provider rows, Android playlists and notices.
 * Background work is awaited with waitUntil, so most checks repeat the awaited condition as an
 * assertion.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import standin.PowerampPlayerService;
import standin.PowerampProvider;

/**
 * The Poweramp page and its playlist details, ratings and the rating services, and
 * playlists by criteria and by custom rules. Poweramp's library holds the four test files and
 * two playlists: Calm (first.mp3) and Mix (second.mp3, third.m4a, fourth.flac).
 */
@RunWith(RobolectricTestRunner.class)
public class PowerampAndCriteriaTest {

    /**
     * Content URI of Poweramp's file table; rate() writes to it and playerFiles() reads it, both
     * keyed by the folder_files.name column.
     */
    private static final Uri PLAYER_FILES = Uri.parse("content://com.maxmpz.audioplayer.data/files");

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Folder the app writes its M3U, CSV, ratings and error-log files into; the tests read their
     * results from here.
     */
    private final File exports = new File(Environment.getExternalStorageDirectory(), "playlist_manager");
    /**
     * Set by start() on each test, so helpers that use it (rate, audioId and the file checks) must
     * run after start().
     */
    private File music;
    /**
     * Handle kept from start() so a test can rescan the folder after adding files, as the ratings
     * test does.
     */
    private PowerampProvider poweramp;

    @Test
    public void powerampPageListsPlaylistsAndOpensOne() throws Exception {
        Playlist_Fragment_Activity main = start();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagercontainer);
        // Four pages in the pager, with the Poweramp page at index 1, which is the page start()
        // switches to.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Poweramp", pager.getAdapter().getPageTitle(1));
        AbsListView list = playlists(main);
        // Calm is listed before Mix even though start() adds Mix first, so the row order does not
        // follow insertion order.
        assertEquals("Calm|1 Tracks", row(list, 0, R.id.title, R.id.tracks));
        assertEquals("Mix|3 Tracks", row(list, 1, R.id.title, R.id.tracks));

        // The click on row 1 only records an intent; the details activity is built from that
        // recorded intent on the next lines.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        FragmentActivity details = Robolectric.buildActivity(PowerampPlaylist_Details_Activity.class, opened).setup().get();
        AppHost.idle();
        assertEquals("Mix", details.getTitle().toString());
        View screen = details.findViewById(R.id.detailholder);
        AbsListView grid = (AbsListView) screen.findViewById(R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Grid rows show file name, artist and album on three lines, for example
        // "third.m4a\nWaves\nBeta" for Mix's second track.
        assertEquals("third.m4a\nWaves\nBeta", row(grid, 1, R.id.title));

        // A tap plays the tapped track, whichever row was drawn last.
        grid.getAdapter().getView(2, null, grid);
        // The click passes no view and position 0, after row 2 was the last one built, so the
        // adapter must resolve the track from the position alone; the expected song is second.mp3,
        // Mix's first track.
        grid.performItemClick(null, 0, 0);
        AppHost.idle();
        Fragment play = details.getSupportFragmentManager().findFragmentByTag("playSong");
        assertEquals(new File(music, "second.mp3").getPath(), play.getArguments().getString("SongPath"));
        ((PlaySongFragment) play).dismiss();

        // Switches the details screen from the grid to the list layout, whose checkboxes the tick
        // and delete steps below use.
        screen.findViewById(R.id.menu_list).performClick();
        AbsListView tracks = (AbsListView) screen.findViewById(R.id.list);
        assertEquals(View.VISIBLE, tracks.getVisibility());
        // Row 1 of the list is third.m4a, so the editor must receive exactly that file's
        // media-store id.
        tick(tracks, 1);
        shadowOf(details).clickMenuItem(R.id.poweramp_editmp3);
        AppHost.idle();
        Fragment editor = details.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        assertEquals("[" + audioId("third.m4a") + "]", editor.getArguments().getStringArrayList("audioIds").toString());
        // commitNow removes the editor synchronously, so it cannot interfere with the menu item
        // and dialog that follow.
        details.getSupportFragmentManager().beginTransaction().remove(editor).commitNow();

        // Tick all, then delete: the confirmation must not lose the ticks.
        ((CheckBox) screen.findViewById(R.id.maincheckBox)).setChecked(true);
        // The delete item opens a confirmation dialog; only its OK button performs the deletion.
        shadowOf(details).clickMenuItem(R.id.poweramp_delete_tracks_from_sdcard);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        // All three of Mix's files must be gone from disk, while Calm's first.mp3, which is not in
        // Mix, must stay.
        assertFalse(new File(music, "second.mp3").exists() || new File(music, "third.m4a").exists()
                || new File(music, "fourth.flac").exists());
        assertTrue(new File(music, "first.mp3").exists());
    }

    @Test
    public void playlistsExportCopyDeleteAndPlay() throws Exception {
        Playlist_Fragment_Activity main = start();
        AbsListView list = playlists(main);
        contextItem(main, list, 1, 20);
        // The M3U uses CRLF line ends: a header line, then two lines per track, an info line and
        // the path, so with three tracks the third path sits at index 6 (1 and 2 for second.mp3, 3
        // and 4 for third.m4a, 5 and 6 for fourth.flac).
        String[] m3u = read(new File(exports, "Mix.m3u")).split("\r\n");
        assertEquals("#EXTM3U - Mix", m3u[0]);
        assertTrue(m3u[1], m3u[1].endsWith(",Sines - Alpha - second.mp3"));
        assertEquals(new File(music, "second.mp3").getPath(), m3u[2]);
        assertEquals(new File(music, "fourth.flac").getPath(), m3u[6]);

        contextItem(main, list, 1, 50);
        // Robolectric records started services without running them, so the intent is fetched here
        // and fed to PowerampPlayerService by hand.
        Intent command = shadowOf(main).getNextStartedService();
        assertEquals("com.maxmpz.audioplayer/.player.PlayerService", command.getComponent().flattenToShortString());
        assertEquals(20, command.getIntExtra("cmd", 0));
        PowerampPlayerService player = Robolectric.buildService(PowerampPlayerService.class, command).create()
                .startCommand(0, 1).get();
        // The queue holds Mix's three tracks in playlist order, starting with second.mp3.
        assertEquals(new File(music, "second.mp3").getPath(), player.getQueue().get(0));
        assertEquals(3, player.getQueue().size());

        tick(list, 0);
        tick(list, 1);
        // With both rows ticked, the CSV export writes one file per playlist, named after it;
        // Mix.csv is compared in full and Calm.csv only for existence.
        shadowOf(main).clickMenuItem(R.id.poweramp_export_csv);
        assertEquals("track,artist,album,duration,rating,times played,year\r\nSecond Song,Sines,Alpha,575,0,0,2001\r\n"
                + "Third Song,Waves,Beta,500,0,0,2001\r\nFourth Song,Waves,Gamma,500,0,0,2001\r\n",
                read(new File(exports, "Mix.csv")));
        assertTrue(new File(exports, "Calm.csv").exists());
        tick(list, 0);
        shadowOf(main).clickMenuItem(R.id.poweramp_export_selected);
        assertTrue(new File(exports, "Calm.m3u").exists());

        tick(list, 0);
        tick(list, 1);
        shadowOf(main).clickMenuItem(R.id.poweramp_pamptoandroid);
        // The copy to Android playlists runs in the background, so the test waits until both
        // playlists have members before comparing their play order.
        waitUntil(() -> members("Mix").length() > 0 && members("Calm").length() > 0);
        assertEquals("second.mp3 third.m4a fourth.flac", members("Mix"));
        assertEquals("first.mp3", members("Calm"));

        tick(list, 0);
        // Only row 0 (Calm) is ticked, so after the deletion one row remains and it must be Mix.
        shadowOf(main).clickMenuItem(R.id.poweramp_delete_selected_playlists);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Mix|3 Tracks", row(list, 0, R.id.title, R.id.tracks));
        // Deleting all playlists asks for confirmation first; after OK the list must end up empty.
        shadowOf(main).clickMenuItem(R.id.poweramp_delete_playlists);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void ratingsExportImportZeroAndWriteTags() throws Exception {
        Playlist_Fragment_Activity main = start();
        // Poweramp also holds a copy of second.mp3 in another folder: one name, two files.
        File copies = new File(music, "Copies");
        copies.mkdirs();
        // The copy gives Poweramp two rows named second.mp3; because rate() matches by name, both
        // copies get rating 4 and 7 plays.
        Files.copy(new File(music, "second.mp3").toPath(), new File(copies, "second.mp3").toPath());
        poweramp.scan(music);
        rate("second.mp3", 4, 7);
        rate("third.m4a", 2, 1);
        rate("fourth.flac", 5, 3);

        shadowOf(main).clickMenuItem(R.id.export_pamp);
        File ratings = new File(exports, "poweramp_ratings.txt");
        // split drops trailing empty strings, so the newline that ends the last entry adds no
        // extra line to the count of five.
        waitUntil(() -> read(ratings).split("\n").length == 5);
        String exported = read(ratings);
        // Each exported entry is four quoted fields joined by "##": the name, the rating, the play
        // count and one more field, which is "0" here.
        assertTrue(exported, exported.contains("\"third.m4a\"##\"2\"##\"1\"##\"0\"\n"));
        assertEquals(5, exported.split("\n").length);

        shadowOf(main).clickMenuItem(R.id.zeropampratings);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        // Zeroing clears only the ratings: play counts stay as set, for example 7 on both
        // second.mp3 rows.
        waitUntil(() -> playerFiles().equals("first.mp3 0/0, fourth.flac 0/3, second.mp3 0/7, second.mp3 0/7, third.m4a 0/1"));
        assertEquals("first.mp3 0/0, fourth.flac 0/3, second.mp3 0/7, second.mp3 0/7, third.m4a 0/1", playerFiles());

        shadowOf(main).clickMenuItem(R.id.import_pamp);
        waitUntil(() -> playerFiles().contains("fourth.flac 5/3"));
        // The import restores ratings by name, so both second.mp3 rows get 4 back, and first.mp3,
        // never rated, stays 0.
        assertEquals("first.mp3 0/0, fourth.flac 5/3, second.mp3 4/7, second.mp3 4/7, third.m4a 2/1", playerFiles());

        // Context item 40 on Mix writes ratings into the tags of Mix's files; the FLAC tag is
        // polled because the write runs in the background.
        contextItem(main, playlists(main), 1, 40);
        File flac = new File(music, "fourth.flac");
        waitUntil(() -> tagRating(flac) == 255);
        // Rating 4 becomes MP3 popularity 196 with play count 7, rating 2 becomes MP4 rating 64,
        // and rating 5 becomes FLAC rating 255, as the wait above checks; first.mp3 is not in Mix
        // and keeps popularity 0.
        assertEquals(Integer.valueOf(196), new Mp3TagEditor().getPopularity2(new File(music, "second.mp3")));
        assertEquals(7, new Mp3TagEditor().getPlayCount2(new File(music, "second.mp3")));
        assertEquals(Integer.valueOf(64), new Mp4TagEditor().getRating(new File(music, "third.m4a")));
        assertEquals(Integer.valueOf(0), new Mp3TagEditor().getPopularity2(new File(music, "first.mp3")));
    }

    @Test
    public void servicesSyncRatingsBothWays() throws Exception {
        Playlist_Fragment_Activity main = start();
        rate("second.mp3", 4, 7);
        rate("third.m4a", 2, 1);
        rate("fourth.flac", 5, 3);
        // The service is run by hand and awaited through its finishing notice, which is returned
        // here so its tap intent can be checked.
        Notification done = runService(main, R.id.pa2popm, servicepa2popm.class, R.string.pa2PopTagupdateFinished);
        assertEquals(Integer.valueOf(196), new Mp3TagEditor().getPopularity2(new File(music, "second.mp3")));
        assertEquals(7, new Mp3TagEditor().getPlayCount2(new File(music, "second.mp3")));
        assertEquals(Integer.valueOf(64), new Mp4TagEditor().getRating(new File(music, "third.m4a")));
        assertEquals(255, new FlacTagEditor().getRating(new File(music, "fourth.flac")));
        String log = read(new File(exports, "pa2popmErrorLog.txt"));
        // The log has a success line per updated path and ends with the count of updated files,
        // which is 3 here, one for each rated file.
        assertTrue(log, log.contains(new File(music, "third.m4a").getPath() + " " + app.getString(R.string.updated_success)) && log.endsWith("3 " + app.getString(R.string.updated)));
        // Tapping the finished notice must open the error log as text through an ACTION_VIEW
        // intent.
        Intent view = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/*", view.getType());
        assertTrue(view.getData().toString().endsWith("pa2popmErrorLog.txt"));

        // Tags are changed on first.mp3 (popularity 128) and fourth.flac (rating 64) so the
        // reverse sync has two differing files to pick up.
        new Mp3TagEditor().setPopularityFrame(new File(music, "first.mp3"), "a@b.c", 128, 2);
        new FlacTagEditor().setRating(new File(music, "fourth.flac"), 64);
        runService(main, R.id.popm2pa, servicepopm2pa.class, R.string.Pop2paTagupdateFinished);
        // Popularity 128 maps back to rating 3 and FLAC rating 64 to rating 2, while play counts
        // stay as they were in Poweramp; the log count is 2, matching these two files.
        assertEquals("first.mp3 3/0, fourth.flac 2/3, second.mp3 4/7, third.m4a 2/1", playerFiles());
        log = read(new File(exports, "popm2paErrorLog.txt"));
        assertTrue(log, log.contains(new File(music, "first.mp3").getPath() + " " + app.getString(R.string.updated_success)) && log.endsWith("2 " + app.getString(R.string.updated)));
    }

    @Test
    public void criteriaMakePlaylistsOfTickedValues() throws Exception {
        Playlist_Fragment_Activity main = start();
        rate("third.m4a", 4, 1);
        rate("fourth.flac", 4, 3);
        // With m3u_export on, making a playlist also writes an M3U file into the exports folder,
        // checked below for ARTIST_1.m3u.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("m3u_export", true).commit();
        criteriaActivity criteria = openCriteria(main);
        // Criterion 0 lists artists: Sines has first.mp3 and second.mp3, and Waves has third.m4a
        // and fourth.flac.
        assertEquals("Sines=2 Tracks; Waves=2 Tracks; ", pickCriterion(criteria, 0));
        // Nothing ticked: no playlist dialog.
        shadowOf(criteria).clickMenuItem(R.id.add_to_playlist);
        AppHost.idle();
        // The add menu item with nothing ticked must not open the playlist dialog.
        assertNull(criteria.getSupportFragmentManager().findFragmentByTag("detailDiag"));
        tick(criteriaGrid(criteria), 1);
        shadowOf(criteria).clickMenuItem(R.id.add_to_playlist);
        // Row 1 (Waves) is ticked and the suggested name is kept; it is "ARTIST 1", and its M3U is
        // written as ARTIST_1.m3u.
        newPlaylist(criteria, null);
        waitUntil(() -> members("ARTIST 1").length() > 0);
        assertEquals("fourth.flac third.m4a", members("ARTIST 1"));
        waitUntil(() -> new File(exports, "ARTIST_1.m3u").exists());
        assertTrue(read(new File(exports, "ARTIST_1.m3u")).contains(new File(music, "third.m4a").getPath()));

        // Rating, with Poweramp: the four-star files go into an existing playlist.
        new PlaylistFileManager().createPlaylist(app, "Favourites");
        // Criterion 7 groups by rating: the two files rated 4 show as "****", and the two never
        // rated show as "Not rated".
        assertEquals("****=2 Tracks; Not rated=2 Tracks; ", pickCriterion(criteria, 7));
        tick(criteriaGrid(criteria), 0);
        shadowOf(criteria).clickMenuItem(R.id.add_to_playlist);
        existingPlaylist(criteria, "Favourites");
        waitUntil(() -> members("Favourites").length() > 0);
        assertEquals("fourth.flac third.m4a", members("Favourites"));
        // Once more: they go after the playlist's tracks.
        tick(criteriaGrid(criteria), 0);
        shadowOf(criteria).clickMenuItem(R.id.add_to_playlist);
        existingPlaylist(criteria, "Favourites");
        // A second add into the same playlist appends, so Favourites grows from two to four
        // entries in that order.
        waitUntil(() -> members("Favourites").split(" ").length == 4);
        assertEquals("fourth.flac third.m4a fourth.flac third.m4a", members("Favourites"));

        // Recently added from tomorrow finds nothing: the picked playlist keeps its tracks.
        recentlyAdded(criteria, 1);
        existingPlaylist(criteria, "Favourites");
        waitUntil(() -> criteria.getSupportFragmentManager().findFragmentByTag("messageBox") != null);
        assertEquals("fourth.flac third.m4a fourth.flac third.m4a", members("Favourites"));

        // Recently added: files added today, earlier than now.
        recentlyAdded(criteria, 0);
        newPlaylist(criteria, null);
        waitUntil(() -> members("RECENTLY ADDED").length() > 0);
        assertEquals("first.mp3 fourth.flac second.mp3 third.m4a", members("RECENTLY ADDED"));
    }

    @Test
    public void everyCriterionListsItsValuesAndFindsItsTracks() throws Exception {
        criteriaActivity criteria = openCriteria(start());
        // Only second.mp3 and fourth.flac get 2 plays, so criterion 8 lists the values 0 and 2,
        // and its last value, 2, finds just those two files.
        rate("second.mp3", 0, 2);
        rate("fourth.flac", 0, 2);
        // Menu position, the values listed with their counts, the tracks of the last value.
        String all = "first.mp3 fourth.flac second.mp3 third.m4a";
        // Each case holds the menu position, the expected value list and the sorted names of the
        // last value's tracks; positions 1 to 3 find first.mp3 and third.m4a because start() gave
        // only those two an album artist, composer and genre.
        String[][] criteriaCases = {{"1", "Various=2 Tracks; ", "first.mp3 third.m4a"},
                {"2", "Bach=2 Tracks; ", "first.mp3 third.m4a"}, {"3", "Ambient=2 Tracks; ", "first.mp3 third.m4a"},
                {"4", "2001=4 Tracks; ", all}, {"5", "2000 to 2010=4 Tracks; ", all},
                {"6", "Up to 5 mins=4 Tracks; ", all}, {"8", "0=2 Tracks; 2=2 Tracks; ", "fourth.flac second.mp3"}};
        for (String[] criterion : criteriaCases) {
            assertEquals(criterion[1], pickCriterion(criteria, Integer.parseInt(criterion[0])));
            AbsListView grid = criteriaGrid(criteria);
            // Ticks the last row, which for single-value criteria is the only one, then saves it
            // under a name holding the menu position.
            tick(grid, grid.getAdapter().getCount() - 1);
            shadowOf(criteria).clickMenuItem(R.id.add_to_playlist);
            String name = "Criterion " + criterion[0];
            newPlaylist(criteria, name);
            waitUntil(() -> members(name).length() > 0);
            // The names are sorted because the members' play order is not what these cases check.
            assertEquals(criterion[2], sorted(members(name)));
        }
    }

    @Test
    public void customRulesMakeASortedPlaylist() throws Exception {
        criteriaActivity criteria = openCriteria(start());
        // Item 10 of the criteria menu opens the custom-rule screen; it is built from the intent
        // that the menu item records.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(10);
        setcriteriaActivity rules = Robolectric.buildActivity(setcriteriaActivity.class,
                shadowOf(criteria).getNextStartedActivity()).setup().get();
        addRule(rules, 0, 0, "Sines");
        ((Spinner) rules.findViewById(R.id.andor)).setSelection(1);
        addRule(rules, 2, 0, "GAMMA");
        rules.onUserInteraction();
        ((Spinner) rules.findViewById(R.id.sort)).setSelection(6);
        AppHost.idle();
        // The rule text keeps the casing of the generated SQL: both columns go through lower() and
        // the values are lowercased, so "GAMMA" becomes gamma.
        assertEquals("lower(artist) =sines OR lower(album) = gamma", text(rules, R.id.rule_text));
        assertEquals("title, ", text(rules, R.id.sort_text));
        // Each sort choice is appended to the sort text: 6 added "title, ", then 2 and 1 add
        // album_artist and artist.
        for (int sort : new int[]{2, 1}) {
            ((Spinner) rules.findViewById(R.id.sort)).setSelection(sort);
            AppHost.idle();
        }
        assertEquals("title, album_artist, artist, ", text(rules, R.id.sort_text));
        rules.findViewById(R.id.create_playlist).performClick();
        newPlaylist(rules, "Custom");
        waitUntil(() -> members("Custom").length() > 0);
        // By title: First Song, Fourth Song, Second Song.
        assertEquals("first.mp3 fourth.flac second.mp3", members("Custom"));
        // Again into that playlist: the tracks go after its own.
        addRule(rules, 0, 0, "Sines");
        rules.findViewById(R.id.create_playlist).performClick();
        existingPlaylist(rules, "Custom");
        waitUntil(() -> members("Custom").split(" ").length == 5);
        assertEquals("first.mp3 fourth.flac second.mp3 first.mp3 second.mp3", members("Custom"));

        // Cleared rules leave nothing behind: a genre-only rule finds the genre's tracks.
        addRule(rules, 0, 0, "Waves");
        // Clear rules empties the rule list, so the Waves rule added just before has no effect on
        // the next playlist.
        rules.findViewById(R.id.clear_rules).performClick();
        // Criterion 8 is genre; only first.mp3 and third.m4a were tagged Ambient by start().
        addRule(rules, 8, 0, "ambient");
        rules.findViewById(R.id.create_playlist).performClick();
        newPlaylist(rules, "Ambient");
        waitUntil(() -> members("Ambient").length() > 0);
        assertEquals("first.mp3 third.m4a", sorted(members("Ambient")));
        // A rule after a genre rule: the genre's tracks by that artist.
        addRule(rules, 8, 0, "ambient");
        ((Spinner) rules.findViewById(R.id.andor)).setSelection(0);
        addRule(rules, 0, 0, "Sines");
        rules.findViewById(R.id.create_playlist).performClick();
        newPlaylist(rules, "Ambient Sines");
        waitUntil(() -> members("Ambient Sines").length() > 0);
        assertEquals("first.mp3", members("Ambient Sines"));

        // A null check binds no value: the tracks without a composer.
        rules.findViewById(R.id.clear_rules).performClick();
        // Criterion 3 with operator 5 and an empty value finds the files without a composer:
        // second.mp3 and fourth.flac, the two that start() did not tag with Bach.
        addRule(rules, 3, 5, "");
        rules.findViewById(R.id.create_playlist).performClick();
        newPlaylist(rules, "No Composer");
        waitUntil(() -> members("No Composer").length() > 0);
        assertEquals("fourth.flac second.mp3", sorted(members("No Composer")));

        // Track numbers compare as numbers: 2 is below 10.
        rules.findViewById(R.id.clear_rules).performClick();
        // Criterion 4 with operator 3 and "10" must match all four files; a text comparison would
        // put "2" above "10" and drop files.
        addRule(rules, 4, 3, "10");
        rules.findViewById(R.id.create_playlist).performClick();
        newPlaylist(rules, "Early");
        waitUntil(() -> members("Early").length() > 0);
        assertEquals("first.mp3 fourth.flac second.mp3 third.m4a", sorted(members("Early")));
    }

    // ---- helpers -----------------------------------------------------------------------------

    /**
     * The music folder (first.mp3 and third.m4a also with genre, composer and album artist) in
     * the media store and in Poweramp with its two playlists; the app started on the Poweramp page.
     */
    private Playlist_Fragment_Activity start() throws Exception {
        // Tags first.mp3 and third.m4a before the media store and Poweramp read the folder, so
        // both registries see the genre, composer and album artist that the criteria tests count.
        music = AppHost.musicFolder();
        for (String name : new String[]{"first.mp3", "third.m4a"}) {
            AudioFile audio = AudioFileIO.read(new File(music, name));
            Tag tag = audio.getTag();
            tag.setField(FieldKey.GENRE, "Ambient");
            tag.setField(FieldKey.COMPOSER, "Bach");
            tag.setField(FieldKey.ALBUM_ARTIST, "Various");
            audio.commit();
        }
        AppHost.mediaStore(music);
        poweramp = AppHost.poweramp(music);
        poweramp.addPlaylist("Mix", new File(music, "second.mp3"), new File(music, "third.m4a"),
                new File(music, "fourth.flac"));
        poweramp.addPlaylist("Calm", new File(music, "first.mp3"));
        // Opens the Poweramp page, pager index 1, and idles so its playlist list is loaded before
        // the tests read it.
        Activity main = AppHost.start(true);
        ((ViewPager) main.findViewById(R.id.viewpagercontainer)).setCurrentItem(1);
        AppHost.idle();
        return (Playlist_Fragment_Activity) main;
    }

    private static AbsListView playlists(Playlist_Fragment_Activity main) {
        // The Poweramp page is the PlaylistFragment2 among the activity's fragments; if there is
        // none, the test fails with an AssertionError.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlaylistFragment2) {
                return (AbsListView) fragment.getView().findViewById(R.id.grid);
            }
        }
        throw new AssertionError("no Poweramp page");
    }

    /** The texts of a row's views, joined by "|". */
    private static String row(AbsListView list, int position, int... ids) {
        // A fresh row is built from the adapter for each call, so the result reflects the
        // adapter's data rather than the views on screen.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        }
        return texts.toString();
    }

    private static void tick(AbsListView list, int position) {
        // The checkbox is set on a freshly built row, so the tick only counts if the adapter
        // records it from the box's change listener.
        View row = list.getAdapter().getView(position, null, list);
        // Layouts name their row checkbox checkBox1 or checkBox; the first one found is used.
        View box = row.findViewById(R.id.checkBox1);
        ((CheckBox) (box != null ? box : row.findViewById(R.id.checkBox))).setChecked(true);
    }

    /** Taps the row's dot button, then the item of the context menu it opens. */
    private static void contextItem(Activity main, AbsListView list, int position, int item) {
        // Tapping the row's dot button first tells the activity which row the context menu belongs
        // to.
        list.getAdapter().getView(position, null, list).findViewById(R.id.dot_menu).performClick();
        // The context menu item is delivered straight to the activity with the given id rather
        // than by tapping a shown menu.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        AppHost.idle();
    }

    /** Sets a file's rating and play count in Poweramp, as playing it there would. */
    private void rate(String name, int rating, int plays) {
        ContentValues values = new ContentValues();
        values.put("rating", rating);
        values.put("played_times", plays);
        // Matches by file name, so every Poweramp row with that name gets the same rating and play
        // count.
        app.getContentResolver().update(PLAYER_FILES, values, "folder_files.name = ?", new String[]{name});
    }

    /** Poweramp's files as "name rating/plays", by name. */
    private String playerFiles() {
        // Ordered by name, so duplicate names come out next to each other, as with the two
        // second.mp3 rows.
        Cursor files = app.getContentResolver().query(PLAYER_FILES, new String[]{"folder_files.name", "rating",
                "played_times"}, null, null, "folder_files.name");
        StringBuilder text = new StringBuilder();
        while (files.moveToNext()) {
            text.append(text.length() > 0 ? ", " : "").append(files.getString(0)).append(' ')
                    .append(files.getInt(1)).append('/').append(files.getInt(2));
        }
        files.close();
        return text.toString();
    }

    private static int tagRating(File flac) {
        try {
            // Returns -1 on any read error so a polling wait keeps going while the tag is being
            // written.
            return new FlacTagEditor().getRating(flac);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Picks the menu item, answers OK, runs the service it started; returns its last notice. */
    private Notification runService(Activity main, int item, Class<? extends android.app.Service> service,
                                    int finished) throws Exception {
        shadowOf(main).clickMenuItem(item);
        // Each service first asks for confirmation; the OK tap is what starts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // The service is created and given one start command by hand, because Robolectric only
        // records the start request.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = app.getString(finished);
        // The service's notice is posted under id 12345; polling stops once its title equals the
        // finishing string passed in.
        waitUntil(() -> title.equals(shadowOf(shadowOf(notices).getNotification(12345)).getContentTitle()));
        Notification done = shadowOf(notices).getNotification(12345);
        assertEquals(title, shadowOf(done).getContentTitle());
        return done;
    }

    /** Taps drawer item 3, playlists by criteria; returns the screen with its criteria menu open. */
    private static criteriaActivity openCriteria(Activity main) {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
        // The drawer row is fetched by adapter position 3 and tapped with a down and up event 5
        // pixels inside its top-left corner.
        View row = drawer.findViewHolderForAdapterPosition(3).itemView;
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        // The new screen is built from the recorded intent; it opens with its criteria menu dialog
        // showing, which pickCriterion relies on.
        criteriaActivity criteria = Robolectric.buildActivity(criteriaActivity.class, next).setup().get();
        AppHost.idle();
        return criteria;
    }

    /** Picks a criterion (menu position), reopening the menu if closed; returns "value=count; ...". */
    private static String pickCriterion(criteriaActivity criteria, int position) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // After an earlier pick the menu dialog is closed, so it is reopened through the recycle
        // menu item.
        if (!menu.isShowing()) {
            shadowOf(criteria).clickMenuItem(R.id.recycle);
            menu = ShadowAlertDialog.getLatestAlertDialog();
        }
        shadowOf(menu).clickOnItem(position);
        AppHost.idle();
        AbsListView grid = criteriaGrid(criteria);
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each grid row yields "value=count; ", for example "Sines=2 Tracks; ".
            values.append(row(grid, i, R.id.criteria_detail)).append('=').append(row(grid, i, R.id.criteria_count)).append("; ");
        }
        return values.toString();
    }

    private static AbsListView criteriaGrid(criteriaActivity criteria) {
        return (AbsListView) criteria.findViewById(R.id.grid);
    }

    /** In the playlist dialog: New, then OK with the name given (null: the name suggested). */
    private static void newPlaylist(FragmentActivity host, String name) throws Exception {
        // The playlist dialog may be shown after background work, so this waits for it before
        // tapping New.
        waitUntil(() -> host.getSupportFragmentManager().findFragmentByTag("detailDiag") != null);
        assertTrue("no playlist dialog", host.getSupportFragmentManager().findFragmentByTag("detailDiag") != null);
        host.getSupportFragmentManager().findFragmentByTag("detailDiag").getView()
                .findViewById(R.id.new_playlist_dialog).performClick();
        AppHost.idle();
        View form = host.getSupportFragmentManager().findFragmentByTag("NewDiag").getView();
        // With null, the suggested name is kept, such as "ARTIST 1" or "RECENTLY ADDED".
        if (name != null) {
            ((EditText) form.findViewById(R.id.new_playlist_name)).setText(name);
        }
        form.findViewById(R.id.okbutton).performClick();
    }

    /** In the playlist dialog: taps the existing playlist of that name. */
    private static void existingPlaylist(FragmentActivity host, String name) throws Exception {
        waitUntil(() -> host.getSupportFragmentManager().findFragmentByTag("detailDiag") != null);
        AbsListView list = (AbsListView) host.getSupportFragmentManager().findFragmentByTag("detailDiag").getView()
                .findViewById(R.id.playlist_listView);
        // A one-element array so the lambda below can store the found position; when the name
        // appears more than once, the last match wins.
        int[] at = {-1};
        waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Column 1 of each row's cursor holds the playlist name; the loop polls until the
                // list is loaded and the name is found.
                at[0] = name.equals(((Cursor) list.getAdapter().getItem(i)).getString(1)) ? i : at[0];
            }
            return at[0] >= 0;
        });
        // Clicks by position and the adapter's item id, without a row view.
        list.performItemClick(null, at[0], list.getAdapter().getItemId(at[0]));
    }

    /** Criteria menu, Recently added, from the day so many days after today. */
    private static void recentlyAdded(criteriaActivity criteria, int days) {
        shadowOf(criteria).clickMenuItem(R.id.recycle);
        // Item 9 of the criteria menu opens a date picker kept as a framework DialogFragment,
        // hence getFragmentManager rather than the support manager.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(9);
        AppHost.idle();
        DatePickerDialog picker = (DatePickerDialog) ((android.app.DialogFragment) criteria.getFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        Calendar day = Calendar.getInstance();
        // Adding days rolls over month and year ends; the picker takes the zero-based month
        // exactly as Calendar returns it.
        day.add(Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void addRule(setcriteriaActivity rules, int criterion, int operator, String value) {
        ((Spinner) rules.findViewById(R.id.criteria)).setSelection(criterion);
        ((Spinner) rules.findViewById(R.id.operator)).setSelection(operator);
        // Idling runs the spinner selection handlers before the value is typed and the rule is
        // added.
        AppHost.idle();
        ((EditText) rules.findViewById(R.id.freetext)).setText(value);
        rules.findViewById(R.id.add_rule).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The display names of an Android playlist's tracks in play order, by space. */
    private String members(String playlist) {
        // Looks up the playlist id by name, then reads the members from the media store's playlist
        // members table of the external volume.
        long id = new PlaylistFileManager().getPlaylistIdByName(app, playlist);
        Cursor tracks = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{"_display_name"}, null, null, "play_order");
        StringBuilder names = new StringBuilder();
        // A null cursor yields "", which the polling waits treat as not yet done.
        while (tracks != null && tracks.moveToNext()) {
            names.append(names.length() > 0 ? " " : "").append(tracks.getString(0));
        }
        if (tracks != null) {
            tracks.close();
        }
        return names.toString();
    }

    private static String sorted(String names) {
        // Sorts the names alphabetically for checks where play order does not matter.
        String[] list = names.split(" ");
        java.util.Arrays.sort(list);
        return String.join(" ", list);
    }

    private String audioId(String name) {
        // Finds the media-store id whose path contains the file's full path; used to check what
        // the tag editor receives.
        return new MediaStoreHelper().findAudioIdByPathContaining(app, new File(music, name).getPath());
    }

    /** The file's text; "" when it cannot be read. */
    private static String read(File file) {
        try {
            // Any failure, including a file not written yet, gives "", so polls on file content
            // simply keep waiting.
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Idles at most 100 rounds while the condition is false and never fails by itself; the
        // assertion after each wait reports a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppHost.idle();
        }
        // One more idle always runs, even when the condition held at once, so pending work queued
        // by the last step is flushed.
        AppHost.idle();
    }
}
