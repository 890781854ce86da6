/*
 * Robolectric tests that drive the app's Android playlists page and the playlist details screen
 * against the simulated media store. Each test writes playlists straight into the media store
 * through the content resolver, starts the main activity, works rows, menus, ticks and dialogs
 * through the helpers, then checks the outcome by querying the store or reading the files written.
 * Helpers that trigger app work end in settle(), which idles the main looper until no loader of a
 * fragment in SHOWN still has a task running. start() and open() are what add fragments to SHOWN,
 * so they must be used to reach every screen a check reads.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The Android playlists page and the playlist details. */
@RunWith(RobolectricTestRunner.class)
public class AndroidPlaylistsTest {

    /**
     * The folder holding the four test tracks; tests delete files here to make playlist entries
     * point at missing files.
     */
    private File music;
    /**
     * The application's resolver, so setup and checks read and write the same store the app
     * queries.
     */
    private ContentResolver resolver;
    /** Audio ids of first.mp3 (Sines), second.mp3 (Sines), third.m4a (Waves), fourth.flac (Waves). */
    private long a, b, c, d;
    /** The pages and details whose lists the checks read. */
    private static final List<Fragment> SHOWN = new ArrayList<>();

    /**
     * Order matters: the music folder and media store must be in place before id() looks the
     * tracks up by display name, and SHOWN is static, so it must be emptied for each test.
     */
    @Before
    public void music() throws Exception {
        music = AppHost.musicFolder();
        // id() below queries the media store by display name, so this call, which is handed the
        // folder, has to come first.
        AppHost.mediaStore(music);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        a = id("first.mp3");
        b = id("second.mp3");
        c = id("third.m4a");
        d = id("fourth.flac");
        // The app's background tasks run to the end when started, so each check sees their result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // SHOWN outlives the test instance, so without clearing it settle() would keep polling
        // fragments of an earlier test.
        SHOWN.clear();
    }

    @Test
    public void pageListsPlaylistsWithCountsArtistsAndDuration() {
        playlist("Road Trip", a, c);
        playlist("Chill", b);
        // These two are created but the page must show only two rows, so names like these are kept
        // off the page.
        playlist("Old.m3u", a);
        playlist("smb_share.m3u", a);
        Activity main = start();
        ListView list = (ListView) page(main).getView().findViewById(R.id.grid);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is Chill and row 1 Road Trip, as the last check confirms.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Road Trip", text(row, R.id.title));
        assertEquals("2 Tracks", text(row, R.id.tracks));
        // Artists come from the member tracks (a is by Sines, c by Waves), each followed by ", ",
        // the last one included.
        assertEquals("Sines, Waves, ", text(row, R.id.detail));
        // The expected text comes from the app's own formatter applied to the sum of the two
        // tracks' stored durations, so the check does not depend on the format chosen.
        assertEquals(new TimeFormatter().formatDuration(duration(a) + duration(c)), text(row, R.id.duration));
        assertEquals("Chill", text(list.getAdapter().getView(0, null, list), R.id.title));
    }

    @Test
    public void openingShowsTracksKeepsTheLayoutAndDropsMissingFilesOnce() {
        // third.m4a is deleted before the app starts, so the first opening of the playlist meets a
        // missing file.
        long trip = playlist("Road Trip", a, c, d);
        assertTrue(new File(music, "third.m4a").delete());
        Activity main = start();
        PlaylistDetailsFragment details = open(main, 0);
        // Opening removed c from the playlist in the store, leaving a and d in their order.
        assertEquals(Arrays.asList(a, d), members(trip));
        ListView list = (ListView) details.getView().findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // A list row shows title, artist and album on separate lines.
        assertEquals("First Song\nSines\nAlpha", text(row, R.id.title));
        // The grid button shows the grid, and the next opening starts in it.
        details.getView().findViewById(R.id.menu_grid).performClick();
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.grid).getVisibility());
        // A second file goes missing, but the next opening must not drop it: members stay a, d,
        // which is the "once" in the test's name.
        assertTrue(new File(music, "fourth.flac").delete());
        details = open(main, 0);
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.grid).getVisibility());
        assertEquals(View.GONE, details.getView().findViewById(R.id.list).getVisibility());
        assertEquals(Arrays.asList(a, d), members(trip));
    }

    /**
     * Rows start as A list, B list, C list; ticking rows 0 and 1 picks the first two for merging.
     */
    @Test
    public void mergeTickedThenSelectAllRenameAndDelete() {
        playlist("A list", a, b);
        playlist("B list", c);
        long three = playlist("C list", d);
        Activity main = start();
        tick(main, 0);
        tick(main, 1);
        shadowOf(main).clickMenuItem(R.id.android_merge_playlists);
        answer("Both");
        // The merge keeps member order, a and b from A list followed by c from B list.
        assertEquals(Arrays.asList(a, b, c), members(playlistId("Both")));
        // Both sources are gone after merging, so by default merged playlists are deleted.
        assertEquals(Arrays.asList("Both", "C list"), names());
        // Select all ticks every row; a second tap clears them.
        shadowOf(main).clickMenuItem(R.id.select_all_playlists);
        assertEquals(Arrays.asList(true, true), ticks(main));
        shadowOf(main).clickMenuItem(R.id.select_all_playlists);
        assertEquals(Arrays.asList(false, false), ticks(main));
        // Rename from the row's menu.
        menu(main, 1, R.id.RenamePlaylist);
        answer("Evening");
        assertEquals(Arrays.asList("Both", "Evening"), names());
        assertEquals(Arrays.asList(d), members(three));
        tick(main, 1);
        shadowOf(main).clickMenuItem(R.id.android_delete_selected_playlists);
        settle();
        assertEquals(Arrays.asList("Both"), names());
        // Deleting all asks for confirmation; answer(null) just taps OK.
        shadowOf(main).clickMenuItem(R.id.android_delete_playlists);
        answer(null);
        assertEquals(0, names().size());
    }

    @Test
    public void shuffleDedupeAndSortByTheChosenKey() {
        // Dupes holds a three times and b twice; dedupe must keep the first occurrence of each,
        // giving a, b, c.
        playlist("Dupes", a, b, a, c, a, b);
        playlist("Mixed", d, b, a, c);
        Activity main = start();
        // Row 1 is Mixed; the shuffle is random, so only size and contents are checked, not the
        // order.
        menu(main, 1, R.id.Shuffle_Playlist);
        List<Long> shuffled = members(playlistId("Mixed"));
        assertEquals(4, shuffled.size());
        assertTrue(shuffled.containsAll(Arrays.asList(a, b, c, d)));
        tick(main, 0);
        shadowOf(main).clickMenuItem(R.id.android_dedupe);
        settle();
        assertEquals(Arrays.asList(a, b, c), members(playlistId("Dupes")));
        tick(main, 1);
        shadowOf(main).clickMenuItem(R.id.sort_playlist);
        // Lets the fragment transaction that shows the sort dialog run, so the tag lookup below
        // finds it.
        AppHost.idle();
        SortOptionsDialog sort = (SortOptionsDialog) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("sortby");
        assertEquals("Title", sort.listView.getAdapter().getItem(0));
        sort.listView.performItemClick(null, 0, 0);
        settle();
        // Sorting by title, position 0, gives a, d, b, c, the order of the four tracks' titles in
        // the test store.
        assertEquals(Arrays.asList(a, d, b, c), members(playlistId("Mixed")));
    }

    @Test
    public void randomPlaylistFromTheButtonByTracksOrByAlbums() {
        Activity main = start();
        setting(R.string.selected_random_option, main.getString(R.string.track_mode));
        // With track mode and a limit of 3, the name typed next must get exactly three members.
        setting(R.string.qmaxno_tracks, "3");
        page(main).getView().findViewById(R.id.fab).performClick();
        answer("By tracks");
        assertEquals(3, members(playlistId("By tracks")).size());
        setting(R.string.selected_random_option, main.getString(R.string.album_mode));
        setting(R.string.qmaxno_albums, "1");
        page(main).getView().findViewById(R.id.fab).performClick();
        // No name typed, so the default name is the template followed by " 1".
        answer(null);
        List<Long> album = members(playlistId(main.getString(R.string.new_playlist_name_qtemplate) + " 1"));
        // One album is picked at random, so any of the store's three albums is accepted: a and b
        // together, c alone or d alone.
        assertTrue(album.toString(), album.equals(Arrays.asList(a, b)) || album.equals(Arrays.asList(c))
                || album.equals(Arrays.asList(d)));
    }

    @Test
    public void exportTickedOrOneFromItsMenuToM3uFiles() throws Exception {
        playlist("Road Trip", a, c);
        playlist("Chill", b);
        Activity main = start();
        File folder = new File(Environment.getExternalStorageDirectory(), "playlist_manager");
        tick(main, 0);
        tick(main, 1);
        // Both ticked rows are written to the playlist_manager folder, named after the playlist
        // with the space turned into an underscore.
        shadowOf(main).clickMenuItem(R.id.android_export_selected);
        // Each file starts with a #EXTM3U header naming the playlist, then per track an #EXTINF
        // line with the stored duration and "artist - album - title", then the absolute path,
        // every line ending in CRLF.
        assertEquals("#EXTM3U - Chill\r\n#EXTINF:" + duration(b) + ",Sines - Alpha - Second Song\r\n"
                + new File(music, "second.mp3").getAbsolutePath() + "\r\n", read(new File(folder, "Chill.m3u")));
        assertTrue(read(new File(folder, "Road_Trip.m3u")).endsWith("Waves - Beta - Third Song\r\n"
                + new File(music, "third.m4a").getAbsolutePath() + "\r\n"));
        // Relative paths with Windows separators, as set.
        flag(R.string.m3usetting, true);
        flag(R.string.ossetting, true);
        // With both settings on, the path is relative to the export folder with backslashes,
        // climbing out of playlist_manager into Music.
        menu(main, 0, R.id.ExportPlaylist);
        assertTrue(read(new File(folder, "Chill.m3u")).endsWith(",Sines - Alpha - Second Song\r\n..\\Music\\second.mp3\r\n"));
    }

    @Test
    public void copyThenMoveAPlaylistsFilesToAFolderChosenInTheBrowser() throws Exception {
        long trip = playlist("Road Trip", a, c);
        Activity main = start();
        // The menu item starts the folder browser, carrying the playlist's id as the PlaylistId
        // extra.
        menu(main, 0, R.id.Playlist2folder);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(trip, intent.getLongExtra("PlaylistId", 0));
        // A folder name containing an ampersand, to check that such a name can be entered and used
        // as a target.
        new File(Environment.getExternalStorageDirectory(), "R&B").mkdir();
        getLocalFoldersActivity browser = Robolectric.buildActivity(getLocalFoldersActivity.class, intent).setup().get();
        // The folder the tracks are already in keeps them whole.
        long size = new File(music, "first.mp3").length();
        // Copying into Music, where the tracks already are, must leave the file whole rather than
        // truncate it.
        copyOrMove(browser, "Music", false);
        assertEquals(size, new File(music, "first.mp3").length());
        // Entering R&B makes it the shown folder, so the folder added next is created inside it.
        M3uAndFoldersTest.tap(browser.listView, "R&B");
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        answer("Copies");
        File copies = new File(Environment.getExternalStorageDirectory(), "R&B/Copies");
        assertTrue(copies.isDirectory());
        copyOrMove(browser, "Copies", false);
        assertTrue(new File(copies, "first.mp3").isFile() && new File(copies, "third.m4a").isFile());
        assertTrue(new File(music, "first.mp3").isFile());
        // One copy is removed before the move, so the move has to bring it back as well as remove
        // both originals from Music.
        new File(copies, "first.mp3").delete();
        copyOrMove(browser, "Copies", true);
        assertTrue(new File(copies, "first.mp3").isFile() && new File(copies, "third.m4a").isFile());
        assertTrue(!new File(music, "first.mp3").exists() && !new File(music, "third.m4a").exists());
        // A move keeps the playlist as an m3u file and drops it from the MediaStore.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "playlist_manager/Road_Trip.m3u").isFile());
        assertEquals(0, names().size());
        // A folder made next goes into the folder shown, not the one pressed.
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        answer("Live");
        // Copies was only pressed, not entered, so Live lands in R&B, the parent of Copies.
        assertTrue(new File(copies.getParentFile(), "Live").isDirectory());
    }

    @Test
    public void playInAnotherPlayerOrSayNothingCanTakeIt() {
        playlist("Road Trip", a);
        Activity main = start();
        menu(main, 0, R.id.PlayPlaylist);
        // With no player able to take the intent, the app shows its unhandled_action dialog
        // instead.
        assertEquals(main.getString(R.string.unhandled_action), message());
        // After a player that handles the search intent is registered, the same menu item starts
        // it with the playlist's name as the query.
        AppHost.searchPlayer();
        menu(main, 0, R.id.PlayPlaylist);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, sent.getAction());
        assertEquals(MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE, sent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS));
        assertEquals("Road Trip", sent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void detailsDragRemoveTickedAndMoveTickedToTheTop() {
        long trip = playlist("Road Trip", a, b, c, d);
        long twice = playlist("With twice", b, a, b);
        Activity main = start();
        PlaylistDetailsFragment details = open(main, 0);
        // Dragging row 0 onto row 2 of a, b, c, d takes a out and puts it at position 2: b, c, a,
        // d.
        drag((AbsListView) details.getView().findViewById(R.id.grid), 0, 2);
        assertEquals(Arrays.asList(b, c, a, d), members(trip));
        // Once switched to the list, dragging works in the list.
        details.getView().findViewById(R.id.menu_list).performClick();
        AppHost.idle();
        // Dragging row 2 (a) back to row 0 restores a, b, c, d.
        drag((AbsListView) details.getView().findViewById(R.id.list), 2, 0);
        assertEquals(Arrays.asList(a, b, c, d), members(trip));
        // Row 3 is d; moving ticked rows to the top gives d, a, b, c.
        tickTrack(details, 3);
        shadowOf(details.getActivity()).clickMenuItem(R.id.android_move_tracks);
        settle();
        assertEquals(Arrays.asList(d, a, b, c), members(trip));
        // Rows 1 and 3 are now a and c, so deleting them leaves d, b.
        tickTrack(details, 1);
        tickTrack(details, 3);
        shadowOf(details.getActivity()).clickMenuItem(R.id.android_delete_tracks);
        settle();
        assertEquals(Arrays.asList(d, b), members(trip));
        // The move runs after the tap, as on a device: rows ticked by the header box hold until it has run.
        ShadowPausedAsyncTask.overrideExecutor(main.getMainExecutor());
        details.getView().findViewById(R.id.maincheckBox).performClick();
        // The header box ticked both rows and this tap unticks row 0 (d), so only b moves to the
        // top: b, d.
        tickTrack(details, 0);
        shadowOf(details.getActivity()).clickMenuItem(R.id.android_move_tracks);
        settle();
        assertEquals(Arrays.asList(b, d), members(trip));
        // A ticked row's own menu removes it too.
        tickTrack(details, 1);
        AbsListView grid = (AbsListView) details.getView().findViewById(R.id.grid);
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.dot_menu).performClick();
        details.getActivity().onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.android_delete_tracks));
        settle();
        assertEquals(Arrays.asList(b), members(trip));
        // Only the dragged copy moves in a playlist that holds a track twice.
        details = open(main, 1);
        // In b, a, b, dragging row 1 (a) to the top gives a, b, b; neither copy of b moves with
        // it.
        drag((AbsListView) details.getView().findViewById(R.id.list), 1, 0);
        assertEquals(Arrays.asList(a, b, b), members(twice));
    }

    @Test
    public void detailsDeleteTickedFilesEditTagsAndPlayATrack() throws Exception {
        long trip = playlist("Road Trip", a, b, c);
        Activity main = start();
        PlaylistDetailsFragment details = open(main, 0);
        AppCompatActivity screen = (AppCompatActivity) details.getActivity();
        // Rows 0 and 2 are a and c; the tag editor gets their ids as strings in the "audioIds"
        // argument.
        tickTrack(details, 0);
        tickTrack(details, 2);
        shadowOf(screen).clickMenuItem(R.id.android_editmp3);
        AppHost.idle();
        Mp3EditDialog editor = (Mp3EditDialog) screen.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        assertEquals(Arrays.asList(String.valueOf(a), String.valueOf(c)), editor.getArguments().getStringArrayList("audioIds"));
        editor.dismiss();
        tickTrack(details, 1);
        // Row 1 is b; deleting from the card removes the file, its media-store row and its
        // playlist entry.
        shadowOf(screen).clickMenuItem(R.id.android_delete_tracks_from_sdcard);
        answer(null);
        assertTrue(!new File(music, "second.mp3").exists() && new File(music, "first.mp3").exists());
        // column() returns null when no row matches, so this proves b's media-store row is gone.
        assertEquals(null, column("_id", "_id = " + b));
        assertEquals(Arrays.asList(a, c), members(trip));
        // Tapping a track plays it.
        String path = new File(music, "third.m4a").getAbsolutePath();
        // Registers a 1000 ms entry for the file so the shadow player can prepare it; without one
        // PlaySongFragment would catch the failure and not be playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AbsListView grid = (AbsListView) details.getView().findViewById(R.id.grid);
        // After b's removal, position 1 of the grid is c, Third Song.
        grid.performItemClick(null, 1, 1);
        AppHost.idle();
        PlaySongFragment play = (PlaySongFragment) screen.getSupportFragmentManager().findFragmentByTag("playSong");
        assertEquals("Third Song", play.getArguments().getString("Title"));
        assertEquals("Beta", play.getArguments().getString("Album"));
        // The player is a private field of PlaySongFragment, read here by reflection.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(play, "player")).isPlaying());
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    public void pageRefusesWhatItCannotDoAndKeepsHiddenPlaylists() {
        playlist("A list", a);
        playlist("B list", b);
        playlist("Old.m3u", a);
        playlist("smb_share.m3u", a);
        Activity main = start();
        shadowOf(main).clickMenuItem(R.id.android_merge_playlists);
        // Merging with nothing ticked is refused with a snackbar rather than a dialog.
        assertEquals(main.getString(R.string.nothing_ticked), snackbar(main));
        tick(main, 0);
        tick(main, 1);
        shadowOf(main).clickMenuItem(R.id.sort_playlist);
        // Sorting with two rows ticked is refused with the onlyone message.
        assertEquals(main.getString(R.string.onlyone), snackbar(main));
        // A taken name is refused; with deleting after merging off the sources stay.
        flag(R.string.delete_merged_playlists, false);
        tick(main, 0);
        tick(main, 1);
        shadowOf(main).clickMenuItem(R.id.android_merge_playlists);
        // B list already exists, so the merge stops with the playlist_exists dialog and creates
        // nothing.
        answer("B list");
        assertEquals(main.getString(R.string.playlist_exists), message());
        shadowOf(main).clickMenuItem(R.id.android_merge_playlists);
        answer("Both");
        assertEquals(Arrays.asList(a, b), members(playlistId("Both")));
        // With deleting after merging off, both sources stay, and the two names the page hides are
        // still in the store.
        assertEquals(Arrays.asList("A list", "B list", "Both", "Old.m3u", "smb_share.m3u"), names());
        shadowOf(main).clickMenuItem(R.id.android_delete_playlists);
        answer(null);
        // Deleting all removes only the playlists the page lists; the hidden ones stay.
        assertEquals(Arrays.asList("Old.m3u", "smb_share.m3u"), names());
    }

    @Test
    public void sortByFileNameSizeMimeTypeAndTrackNumber() {
        playlist("Mixed", c, a, d);
        Activity main = start();
        // Key 1 sorts by file name: first.mp3, fourth.flac, third.m4a, giving a, d, c.
        sortBy(main, 1);
        assertEquals(Arrays.asList(a, d, c), members(playlistId("Mixed")));
        // Key 8 sorts by MIME type; the expected order is d, c, a.
        sortBy(main, 8);
        assertEquals(Arrays.asList(d, c, a), members(playlistId("Mixed")));
        sortBy(main, 7);
        List<Long> bySize = new ArrayList<>(Arrays.asList(a, c, d));
        // The expected size order is built from the store's own _size values, so it holds whatever
        // the test files weigh.
        Collections.sort(bySize, (x, y) -> column("_size", "_id = " + x).compareTo(column("_size", "_id = " + y)));
        assertEquals(bySize, members(playlistId("Mixed")));
        // Track numbers sort by value: 1, 2, 10.
        ContentValues track = new ContentValues();
        // a is set to 2 and c to 10; compared as text, "10" would come before "2", so the expected
        // d, a, c shows the numeric order.
        track.put("track", 2);
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track, "_id = " + a, null);
        track.put("track", 10);
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track, "_id = " + c, null);
        sortBy(main, 2);
        assertEquals(Arrays.asList(d, a, c), members(playlistId("Mixed")));
    }

    @Test
    public void exportSaysWhenThereIsNothingToWriteOrNoFolder() {
        playlist("Empty");
        playlist("Road Trip", a);
        Activity main = start();
        // Row 0 is Empty, which has no tracks to write.
        menu(main, 0, R.id.ExportPlaylist);
        assertEquals(main.getString(R.string.no_tracks), snackbar(main));
        // The export folder setting points at a folder that does not exist, so the export of Road
        // Trip fails with file_not_found.
        setting(R.string.pref_m3u_export_folder, new File(music, "missing").getPath());
        menu(main, 1, R.id.ExportPlaylist);
        assertEquals(main.getString(R.string.file_not_found), snackbar(main));
    }

    @Test
    public void randomPlaylistIsExportedWhenSetAndDroppedWhenNothingIsFound() {
        flag(R.string.m3u_export, true);
        Activity main = start();
        page(main).getView().findViewById(R.id.fab).performClick();
        answer("Lucky");
        // With the m3u_export flag on, a new random playlist is also written as a file in
        // playlist_manager.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "playlist_manager/Lucky.m3u").isFile());
        // With stamping on, only tracks whose date was reset are picked: none here.
        flag(R.string.stamp_selected, true);
        page(main).getView().findViewById(R.id.fab).performClick();
        answer("Unlucky");
        assertEquals(main.getString(R.string.none_found), snackbar(main));
        // When nothing is found, no playlist named Unlucky is created.
        assertEquals(Arrays.asList("Lucky"), names());
    }

    @Test
    public void aMoveThatFailsKeepsThePlaylist() {
        playlist("Road Trip", a, c);
        Activity main = start();
        // first.mp3 is deleted after the app has started, so the move itself meets the missing
        // file.
        assertTrue(new File(music, "first.mp3").delete());
        menu(main, 0, R.id.Playlist2folder);
        getLocalFoldersActivity browser = Robolectric.buildActivity(getLocalFoldersActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        answer("Copies");
        copyOrMove(browser, "Copies", true);
        // The failure dialog names the missing file, the other file is not moved out, and the
        // playlist is kept.
        assertTrue(message().contains("first.mp3"));
        assertTrue(new File(music, "third.m4a").isFile());
        assertEquals(Arrays.asList("Road Trip"), names());
    }

    @Test
    public void detailsDeleteFilesOfRowsTickedByTheMainBoxAndKeepMissingWhenNotVerifying() {
        // With verification off, the missing third file is not dropped when the playlist is
        // opened.
        flag(R.string.playlist_verification, false);
        long trip = playlist("Road Trip", a, b, c);
        assertTrue(new File(music, "third.m4a").delete());
        Activity main = start();
        PlaylistDetailsFragment details = open(main, 0);
        assertEquals(Arrays.asList(a, b, c), members(trip));
        // All ticked by the main box, then the first unticked: the ticks hold until OK.
        details.getView().findViewById(R.id.maincheckBox).performClick();
        tickTrack(details, 0);
        shadowOf(details.getActivity()).clickMenuItem(R.id.android_delete_tracks_from_sdcard);
        answer(null);
        // Row 0 (a) was unticked, so only the remaining ticked rows are deleted from the card.
        assertTrue(new File(music, "first.mp3").isFile() && !new File(music, "second.mp3").exists());
        assertEquals(Arrays.asList(a, c), members(trip));
    }

    // ---- helpers ----

    /** Starts the app; the start's own permission request is not one of the jobs' intents. */
    private static Activity start() {
        // The drain loop empties the started-activities queue, so a later getNextStartedActivity()
        // returns only intents a test step caused.
        Activity main = AppHost.start(true);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drained
        }
        SHOWN.add(page(main));
        settle();
        return main;
    }

    /** Long-presses the folder's row in the browser and answers the copy-or-move dialog. */
    private static void copyOrMove(getLocalFoldersActivity browser, String folder, boolean move) {
        ListView list = browser.listView;
        int row = 0;
        // Walks the adapter until the folder's name; the folder must be listed.
        while (!folder.equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // A long press on the folder row opens the copy-or-move dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        AppHost.idle();
        View dialog = ((CopyMoveDialog) browser.getSupportFragmentManager().findFragmentByTag("fragment_copy_or_move")).getView();
        // The dialog copies unless the move button is pressed before OK.
        if (move) {
            dialog.findViewById(R.id.moveButton).performClick();
        }
        dialog.findViewById(R.id.okbutton).performClick();
        settle();
    }

    /** Taps the page's row and starts the details activity the app asked for. */
    private PlaylistDetailsFragment open(Activity main, int row) {
        ListView list = (ListView) page(main).getView().findViewById(R.id.grid);
        // Robolectric records the started activity without launching it, so the details activity
        // is built here from that very intent.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Playlist_Details_Activity.class.getName(), intent.getComponent().getClassName());
        AppCompatActivity activity = Robolectric.buildActivity(Playlist_Details_Activity.class, intent).setup().get();
        // The details fragment sits in detailholder; adding it to SHOWN makes settle() wait for
        // its loader too.
        PlaylistDetailsFragment details = (PlaylistDetailsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.detailholder);
        SHOWN.add(details);
        settle();
        return details;
    }

    private long playlist(String name, long... audioIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The new playlist's id is the last path segment of the URI the insert returns.
        long id = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values)
                .getLastPathSegment());
        for (int i = 0; i < audioIds.length; i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioIds[i]);
            // play_order is the index in the arguments, so duplicates are kept and members()
            // returns them in the given order.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
            resolver.insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        }
        return id;
    }

    /** Long-presses a row of the page, which ticks it. */
    private static void tick(Activity main, int row) {
        ListView list = (ListView) page(main).getView().findViewById(R.id.grid);
        // Calls the listener directly with no view, using the position as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
    }

    /** Long-presses a track row and drops it on another. */
    private static void drag(AbsListView view, int from, int to) {
        view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(from), from, from);
        View target = view.getChildAt(to);
        // Drops on the centre of the target row: a row with top 100 and height 50 gives y = 125.
        float x = target.getLeft() + target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        // The drag-started event goes out first, then the drop carries the clip data the long
        // press recorded.
        view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(x).setY(y)
                .setClipData(ShadowWindowManagerGlobal.getLastDragClipData()).build());
        settle();
    }

    /** Ticks the box of a track row on the details page. */
    private static void tickTrack(PlaylistDetailsFragment details, int row) {
        AbsListView grid = (AbsListView) details.getView().findViewById(R.id.grid);
        // Builds a fresh row view for the position and clicks its box, so the tick reaches the
        // adapter whether or not the row is on screen.
        grid.getAdapter().getView(row, null, grid).findViewById(R.id.checkBox1).performClick();
    }

    private static void sortBy(Activity main, int key) {
        menu(main, 0, R.id.Sort_criteria);
        SortOptionsDialog sort = (SortOptionsDialog) ((AppCompatActivity) main).getSupportFragmentManager()
                .findFragmentByTag("sortby");
        // The key is the position in the sort options list; position 0 is Title.
        sort.listView.performItemClick(null, key, key);
        settle();
    }

    /** The text of the snackbar the activity shows. */
    private static String snackbar(Activity activity) {
        // Idles first so the snackbar has been shown before its text is read.
        AppHost.idle();
        return ((TextView) activity.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** The text of the dialog shown last. */
    private static String message() {
        // Reads the commentText view of the latest dialog, which is where the app's message
        // dialogs put their text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.commentText)).getText().toString();
    }

    private static void setting(int key, String value) {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the app sees the value on its next read.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit();
    }

    private static void flag(int key, boolean value) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(key), value).commit();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<Boolean> ticks(Activity main) {
        ListView list = (ListView) page(main).getView().findViewById(R.id.grid);
        // The adapter's own tick state, one entry per page row.
        return ((PlaylistAdapter) list.getAdapter()).getCheckedStates();
    }

    /** Taps the row's menu button and picks the item from the context menu. */
    private static void menu(Activity main, int row, int item) {
        ListView list = (ListView) page(main).getView().findViewById(R.id.grid);
        // Opens the row's menu from a freshly built row view, then delivers the item as a
        // context-menu selection to the activity.
        list.getAdapter().getView(row, null, list).findViewById(R.id.dot_menu).performClick();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(item));
        settle();
    }

    /** Types the text (if any) into the dialog shown last and taps OK. */
    private static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With null the field keeps whatever the dialog put in it, such as a default name.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.editText)).setText(text);
        }
        dialog.findViewById(R.id.okbutton).performClick();
        settle();
    }

    /** Runs what the app's tasks posted, until the lists shown have reloaded (at most ~10 s). */
    private static void settle() {
        // Each round runs what is queued, then checks loader 0 of every shown fragment; a loader
        // with a task still set has not delivered its reload yet.
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            boolean loading = false;
            for (Fragment shown : SHOWN) {
                Object loader = shown.getLoaderManager().getLoader(0);
                loading |= loader != null && ReflectionHelpers.getField(loader, "mTask") != null;
            }
            // Stops as soon as every shown list has reloaded; after the last round it returns
            // without failing.
            if (!loading) {
                return;
            }
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Names come back sorted by name, so checks can compare fixed lists.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"name"},
                null, null, "name");
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    private long playlistId(String name) {
        // Looks the id up through the app's own PlaylistFileManager.
        return new PlaylistFileManager().getPlaylistIdByName(RuntimeEnvironment.getApplication(), name);
    }

    private List<Long> members(long playlistId) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{"audio_id"}, null, null, "play_order");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    private long duration(long audioId) {
        return Long.parseLong(column("duration", "_id = " + audioId));
    }

    private long id(String fileName) {
        // The file name is quoted into the selection, which works for the four test names.
        return Long.parseLong(column("_id", "_display_name = '" + fileName + "'"));
    }

    private String column(String column, String where) {
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{column},
                where, null, null);
        // Only the first matching row is read; with none the result is null.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    private static PlaylistFragment page(Activity main) {
        // Returns the first PlaylistFragment among the activity's fragments, and fails the test if
        // there is none.
        for (Fragment f : ((AppCompatActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistFragment) {
                return (PlaylistFragment) f;
            }
        }
        throw new AssertionError("no Android page");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
