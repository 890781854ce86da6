/*
 * Drives the music library browser end to end under Robolectric, checking tabs, detail screens,
 * playlist dialogs, quick query, deletion, playback dialogs and the picture galleries. Most tests
 * call openBrowser. It builds the four tagged songs with AppHost.musicFolder, gives Alpha's first
 * track a cover, registers the media library, starts the app and opens the browser from the main
 * menu. Because loaders and art work off the UI thread, checks go through waitFor, which runs the
 * main looper until a condition holds. The helpers at the bottom set up and read playlists and
 * media rows straight through the content resolver, find dialogs and tabs by tag or type, and lay
 * out adapter views so their rows exist.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The music library browser, its detail screens and dialogs, and the galleries. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The current test's music folder. It is set by openBrowser or by the test itself, and
     * assertPlays builds expected paths from it, so it must be set before that call.
     */
    private File music;

    // ---- The jobs ----

    @Test
    public void browserTabsAreCountedKeepTheirLayoutSortAndShowArt() throws Exception {
        showallMusicActivity browser = openBrowser();
        ViewPager pager = (ViewPager) browser.findViewById(R.id.container);
        // The counts come from musicFolder's tags: 4 files, 3 albums (Alpha, Beta, Gamma) and 2
        // artists (Sines, Waves).
        assertEquals("4 " + browser.getString(R.string.title_tracks), pager.getAdapter().getPageTitle(0));
        assertEquals("3 " + browser.getString(R.string.title_albums), pager.getAdapter().getPageTitle(1));
        assertEquals("2 " + browser.getString(R.string.title_artists), pager.getAdapter().getPageTitle(2));

        AllTracksFragment tracks = tab(browser, AllTracksFragment.class);
        AdapterView<?> grid = view(tracks, R.id.grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The grid shows first. This tap switches the tab to its list view, which the rest of the
        // test reads and the new browser at the end expects again.
        tracks.getView().findViewById(R.id.menu_list).performClick();
        // The album sort: Gamma, Beta, then Alpha's tracks in reverse order.
        shadowOf(browser).clickMenuItem(R.id.sort_album_desc);
        AdapterView<?> list = view(tracks, R.id.list);
        // The sort reloads off the UI thread, hence the wait. Album descending gives Gamma
        // (Fourth), Beta (Third), Alpha (Second, First), so First Song lands at row 3.
        waitFor(() -> "Fourth Song".equals(column(list.getAdapter(), 0, "title")));
        assertEquals("First Song", column(list.getAdapter(), 3, "title"));
        // Fast scroll to "F" lands on its first row.
        assertEquals(0, ((android.widget.SectionIndexer) list.getAdapter()).getPositionForSection(0));
        // The art of Alpha's cover, through the list's item manager; the row reused for Gamma's
        // track, which has no cover, then shows the no-art image.
        android.widget.ListAdapter rows = org.robolectric.util.ReflectionHelpers.getField(list, "mAdapter");
        // Row 3 is First Song, from album Alpha, whose cover openBrowser embedded.
        View reused = rows.getView(3, null, list);
        waitFor(() -> art(reused) != R.drawable.noalbumart);
        // Rebinding the same view to row 0 (Gamma, no cover) must replace Alpha's art. That shows
        // that a recycled row does not keep the art from its last track.
        rows.getView(0, reused, list);
        waitFor(() -> art(reused) == R.drawable.noalbumart);
        // Each art cache keeps a row-sized cover it has loaded: 90x90 pixels are 32400 bytes.
        File big = new File(music, "big.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(90, 90, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", big);
        // The art is swapped: the old artwork field is deleted before the 90x90 PNG is set, so
        // Alpha's cover becomes this bigger image.
        AudioFile first = AudioFileIO.read(new File(music, "first.mp3"));
        first.getTag().deleteArtworkField();
        first.getTag().setField(ArtworkFactory.createArtworkFromFile(big));
        first.commit();
        // Row 3 is still First Song, so this is the Alpha album's id, used by all three caches
        // below.
        long alphaAlbum = Long.parseLong(column(list.getAdapter(), 3, "album_id"));
        // Each of the three classes is checked the same way: a load returns a bitmap, and then
        // getCachedBitmap finds it under the same album id.
        AlbumArtProvider trackArt = new AlbumArtProvider(browser);
        assertNotNull(trackArt.loadAlbumArt(alphaAlbum));
        assertNotNull(trackArt.getCachedBitmap(alphaAlbum));
        AlbumArtCache albumArt = new AlbumArtCache(browser);
        assertNotNull(albumArt.loadAlbumArt(alphaAlbum));
        assertNotNull(albumArt.getCachedBitmap(alphaAlbum));
        AlbumArtCache2 fileArt = new AlbumArtCache2(browser);
        assertNotNull(fileArt.fetchAlbumArt(alphaAlbum));
        assertNotNull(fileArt.getCachedBitmap(alphaAlbum));

        pager.setCurrentItem(1);
        AllAlbumsFragment albums = tab(browser, AllAlbumsFragment.class);
        // The same sort menu item now sorts the albums tab: Gamma, Beta, Alpha. Alpha, with the
        // cover, is at cell 2.
        shadowOf(browser).clickMenuItem(R.id.sort_album_desc);
        AdapterView<?> albumGrid = view(albums, R.id.grid);
        waitFor(() -> "Gamma".equals(column(albumGrid.getAdapter(), 0, "album")));
        android.widget.ListAdapter cells = ReflectionHelpers.getField(albumGrid, "mAdapter");
        // Cell 2 (Alpha) gets its art. Reusing the view for cell 0 (Gamma) must then go back to
        // the no-art image.
        View alpha = cells.getView(2, null, albumGrid);
        waitFor(() -> art(alpha) != R.drawable.noalbumart);
        cells.getView(0, alpha, albumGrid);
        waitFor(() -> art(alpha) == R.drawable.noalbumart);

        pager.setCurrentItem(2);
        ShowAllArtistsFragment artists = tab(browser, ShowAllArtistsFragment.class);
        AdapterView<?> artistGrid = view(artists, R.id.grid);
        // The artist list loads in the background, so its two rows are waited for.
        waitFor(() -> artistGrid.getAdapter().getCount() == 2);
        // Sines comes first and owns Alpha, the one album with art. Waves, at position 1, has
        // none, so the reused cell shows no-art.
        assertEquals("Sines", column(artistGrid.getAdapter(), 0, "artist"));
        android.widget.ListAdapter artistCells = ReflectionHelpers.getField(artistGrid, "mAdapter");
        View sines = artistCells.getView(0, null, artistGrid);
        waitFor(() -> art(sines) != R.drawable.noalbumart);
        artistCells.getView(1, sines, artistGrid);
        waitFor(() -> art(sines) == R.drawable.noalbumart);

        // The tracks' list layout is kept for the next visit.
        showallMusicActivity again = Robolectric.buildActivity(showallMusicActivity.class).setup().get();
        AppHost.idle();
        View listAgain = tab(again, AllTracksFragment.class).getView().findViewById(R.id.list);
        assertEquals(View.VISIBLE, listAgain.getVisibility());
    }

    @Test
    public void trackAlbumAndArtistDetailsOpenFromTheirTabs() throws Exception {
        showallMusicActivity browser = openBrowser();
        AllTracksFragment tracks = tab(browser, AllTracksFragment.class);
        AdapterView<?> grid = view(tracks, R.id.grid);
        // First Song is the first row. On a device the platform's retriever reads its tags.
        ShadowMediaMetadataRetriever.addMetadata(new File(music, "first.mp3").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "First Song");
        // Position 0 of the tracks tab is First Song.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        Intent trackIntent = shadowOf(browser).getNextStartedActivity();
        assertEquals(tracksdetails_Activity.class.getName(), trackIntent.getComponent().getClassName());
        Activity trackDetails = Robolectric.buildActivity(tracksdetails_Activity.class, trackIntent).setup().get();
        AppHost.idle();
        // The size field is the file length in whole KiB by integer division; for example 5000
        // bytes shows "4".
        assertEquals(new File(music, "first.mp3").getAbsolutePath(), text(trackDetails, R.id.textlocationdata));
        assertEquals("First Song", text(trackDetails, R.id.texttrackdata));
        assertEquals(String.valueOf(new File(music, "first.mp3").length() / 1024), text(trackDetails, R.id.textsizedata));
        assertNotNull(((ImageView) trackDetails.findViewById(R.id.image)).getDrawable());

        ViewPager pager = (ViewPager) browser.findViewById(R.id.container);
        pager.setCurrentItem(1);
        AdapterView<?> albums = view(tab(browser, AllAlbumsFragment.class), R.id.grid);
        // The album grid loads separately from the tracks tab, so its three rows are awaited
        // before clicking.
        waitFor(() -> albums.getAdapter().getCount() == 3);
        albums.performItemClick(null, 0, albums.getAdapter().getItemId(0));
        Intent albumIntent = shadowOf(browser).getNextStartedActivity();
        Activity albumDetails = Robolectric.buildActivity(albumsdetails_Activity.class, albumIntent).setup().get();
        AdapterView<?> albumTracks = (AdapterView<?>) albumDetails.findViewById(R.id.albumTrackslistView);
        // Album Alpha holds First Song and Second Song, and row 1 of its track list is Second
        // Song.
        waitFor(() -> albumTracks.getAdapter().getCount() == 2);
        assertEquals("Alpha", text(albumDetails, R.id.title));
        assertEquals("Sines", text(albumDetails, R.id.textartistdata));
        assertEquals("Second Song", column(albumTracks.getAdapter(), 1, "title"));

        pager.setCurrentItem(2);
        AdapterView<?> artists = view(tab(browser, ShowAllArtistsFragment.class), R.id.grid);
        waitFor(() -> artists.getAdapter().getCount() == 2);
        // Position 1 of the artists tab is Waves, and its intent carries the artist name under
        // "Artist".
        artists.performItemClick(null, 1, artists.getAdapter().getItemId(1));
        Intent artistIntent = shadowOf(browser).getNextStartedActivity();
        assertEquals("Waves", artistIntent.getStringExtra("Artist"));
        Activity artistDetails = Robolectric.buildActivity(showartistdetails_Activity.class, artistIntent).setup().get();
        AdapterView<?> artistAlbums = (AdapterView<?>) artistDetails.findViewById(R.id.grid);
        // Waves has two albums, Beta and Gamma. Clicking either one must start the album details
        // screen.
        waitFor(() -> artistAlbums.getAdapter().getCount() == 2);
        artistAlbums.performItemClick(null, 0, artistAlbums.getAdapter().getItemId(0));
        assertEquals(albumsdetails_Activity.class.getName(),
                shadowOf(artistDetails).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tickedTracksAlbumsAndArtistsGoToAnExistingOrNewPlaylist() throws Exception {
        showallMusicActivity browser = openBrowser();
        // The playlist is inserted straight through the resolver, so the picker dialog has a row
        // to choose.
        playlist("Road Trip");
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        // Tracks-tab rows 0 and 1 hold First Song and Fourth Song, as the order checked below
        // shows.
        tick(tracks, 0, R.id.checkBox1);
        tick(tracks, 1, R.id.checkBox1);
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        // pickPlaylist clicks the row of the detailDiag list whose "name" column matches.
        pickPlaylist(browser, "Road Trip");
        waitFor(() -> titles("Road Trip").size() == 2);
        assertEquals("[First Song, Fourth Song]", titles("Road Trip").toString());
        assertEquals(browser.getString(R.string.tracks_added), snackbar(browser));

        ViewPager pager = (ViewPager) browser.findViewById(R.id.container);
        pager.setCurrentItem(1);
        AdapterView<?> albums = view(tab(browser, AllAlbumsFragment.class), R.id.grid);
        tick(albums, 0, R.id.checkBox);
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        // The new-playlist button in detailDiag opens the naming dialog "NewDiag", prefilled with
        // "My playlist 1".
        dialog(browser, "detailDiag").getView().findViewById(R.id.new_playlist_dialog).performClick();
        DialogFragment naming = dialog(browser, "NewDiag");
        assertEquals("My playlist 1", ((TextView) naming.getView().findViewById(R.id.new_playlist_name)).getText().toString());
        ((TextView) naming.getView().findViewById(R.id.new_playlist_name)).setText("Alpha Mix");
        naming.getView().findViewById(R.id.okbutton).performClick();
        waitFor(() -> titles("Alpha Mix").size() == 2);
        // Album 0 is Alpha, so both of its tracks go to the new playlist.
        assertEquals("[First Song, Second Song]", titles("Alpha Mix").toString());

        pager.setCurrentItem(2);
        AdapterView<?> artists = view(tab(browser, ShowAllArtistsFragment.class), R.id.grid);
        waitFor(() -> artists.getAdapter().getCount() == 2);
        // Artist 1 is Waves, and its two tracks are appended to Road Trip, which brings it to four
        // members.
        tick(artists, 1, R.id.checkBox);
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        pickPlaylist(browser, "Road Trip");
        waitFor(() -> titles("Road Trip").size() == 4);
        // Waves' tracks (ids, not titles) go after the two already there.
        assertTrue(titles("Road Trip").subList(2, 4).containsAll(Arrays.asList("Third Song", "Fourth Song")));
    }

    @Test
    public void onWhichPlaylistsListsTheTracksPlaylistsAndOpensOne() throws Exception {
        showallMusicActivity browser = openBrowser();
        long id = playlist("Road Trip");
        // The same track is added twice, yet the dialog below lists Road Trip only once.
        addMember(id, audioId("First Song"));
        addMember(id, audioId("First Song"));
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        // The row's dot menu is opened, and the chosen item is then delivered straight to
        // onMenuItemSelected as a context-menu item.
        rows(tracks).get(0).findViewById(R.id.dot_menu).performClick();
        browser.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.on_playlist));
        AdapterView<?> names = view(dialog(browser, "foundPlaylistsDiag"), R.id.playlist_listView);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("Road Trip", names.getAdapter().getItem(0));
        // The playlist id reaches Playlist_Details_Activity as a string inside the
        // "PLAYLIST_BUNDLE" bundle.
        names.performItemClick(null, 0, 0);
        Intent details = shadowOf(browser).getNextStartedActivity();
        assertEquals(Playlist_Details_Activity.class.getName(), details.getComponent().getClassName());
        assertEquals(String.valueOf(id), details.getBundleExtra("PLAYLIST_BUNDLE").getString("playlist_Id"));
        // A ticked row's own menu takes it in.
        tick(tracks, 1, R.id.checkBox1);
        rows(tracks).get(1).findViewById(R.id.dot_menu).performClick();
        browser.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.editmp3));
        // audioIds holds exactly one media id as a string, Fourth Song's, the track of the ticked
        // row 1.
        assertEquals(Arrays.asList(audioId("Fourth Song")), dialog(browser, "mp3Diag").getArguments().getStringArrayList("audioIds"));
    }

    @Test
    public void deleteRemovesTheFilesAndRowsOfAllTickedTracksAndAlbums() throws Exception {
        showallMusicActivity browser = openBrowser();
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        tick(tracks, 0, R.id.checkBox1);
        tick(tracks, 1, R.id.checkBox1);
        shadowOf(browser).clickMenuItem(R.id.delete_tracks_from_sdcard);
        // The confirm dialog's OK deletes the files at once; they are checked before any wait. The
        // tab's reload is only awaited afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        assertFalse(new File(music, "first.mp3").exists());
        assertFalse(new File(music, "fourth.flac").exists());
        assertTrue(new File(music, "second.mp3").exists());
        // Second Song and Third Song remain.
        waitFor(() -> tracks.getAdapter().getCount() == 2);

        ((ViewPager) browser.findViewById(R.id.container)).setCurrentItem(1);
        AdapterView<?> albums = view(tab(browser, AllAlbumsFragment.class), R.id.grid);
        // Two albums remain, Alpha (Second Song) and Beta (Third Song), because Gamma lost its
        // only track.
        waitFor(() -> albums.getAdapter().getCount() == 2);
        tick(albums, 0, R.id.checkBox);
        tick(albums, 1, R.id.checkBox);
        shadowOf(browser).clickMenuItem(R.id.delete_tracks_from_sdcard);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        assertFalse(new File(music, "second.mp3").exists());
        assertFalse(new File(music, "third.m4a").exists());
        waitFor(() -> albums.getAdapter().getCount() == 0);
        // With every track deleted, the media table itself is empty, not only the tab.
        assertEquals(0, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void quickQueryFiltersAndSortsTheTracksTab() throws Exception {
        showallMusicActivity browser = openBrowser();
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        shadowOf(browser).clickMenuItem(R.id.search);
        View form = dialog(browser, "quickquery").getView();
        // Artist like "av" matches Waves but not Sines, so only Waves' two tracks pass.
        select(form, R.id.criteria, browser.getString(R.string.Artist));
        select(form, R.id.operator, browser.getString(R.string.like));
        ((TextView) form.findViewById(R.id.freetext)).setText("av");
        // Descending is switched on before the sort columns are picked. Each pick then appends
        // "column DESC, " to the sort text, in the order picked.
        form.findViewById(R.id.desc).performClick();
        select(form, R.id.sort, browser.getString(R.string.Album_Artist));
        select(form, R.id.sort, browser.getString(R.string.Artist));
        select(form, R.id.sort, browser.getString(R.string.Track_Title));
        assertEquals("album_artist DESC, artist DESC, title DESC, ", ((TextView) form.findViewById(R.id.sort_text)).getText().toString());
        form.findViewById(R.id.okbutton).performClick();
        // By title descending, Third Song comes before Fourth Song, since "T" sorts after "F".
        waitFor(() -> tracks.getAdapter().getCount() == 2);
        assertEquals("Third Song", column(tracks.getAdapter(), 0, "title"));
        assertEquals("Fourth Song", column(tracks.getAdapter(), 1, "title"));
    }

    @Test
    public void aTrackPlaysFromTheListAndTheDetailScreens() throws Exception {
        showallMusicActivity browser = openBrowser();
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        View row = rows(tracks).get(0);
        // A long press on row 0 opens the "playSong" dialog for First Song.
        tracks.getOnItemLongClickListener().onItemLongClick(tracks, row, 0, tracks.getAdapter().getItemId(0));
        assertPlays(dialog(browser, "playSong"), "First Song", "first.mp3");

        // The first album whose artist is Sines is Alpha. Its row 1 is Second Song.
        Intent album = new Intent().putExtra("AlbumId", albumId("Sines"));
        FragmentActivity albumDetails = Robolectric.buildActivity(albumsdetails_Activity.class, album).setup().get();
        AdapterView<?> albumTracks = (AdapterView<?>) albumDetails.findViewById(R.id.albumTrackslistView);
        waitFor(() -> albumTracks.getAdapter().getCount() == 2);
        // The long-press listener is called directly with position 1, passing no view.
        albumTracks.getOnItemLongClickListener().onItemLongClick(albumTracks, null, 1, 0);
        assertPlays(dialog(albumDetails, "playSong"), "Second Song", "second.mp3");

        // The track details screen is opened by media id alone, as the TrackId extra, and its play
        // button opens the same dialog.
        Intent track = new Intent().putExtra("TrackId", audioId("Third Song"));
        FragmentActivity trackDetails = Robolectric.buildActivity(tracksdetails_Activity.class, track).setup().get();
        AppHost.idle();
        trackDetails.findViewById(R.id.play_song).performClick();
        assertPlays(dialog(trackDetails, "playSong"), "Third Song", "third.m4a");
    }

    @Test
    public void drawerPicturesComeFromTheImageGalleryAndResetToDefaults() throws Exception {
        music = AppHost.musicFolder();
        // cover.png is the only picture in the folder, so each gallery grid shows exactly one
        // cell.
        File picture = copy("cover.png", new File(music, "cover.png"));
        AppHost.mediaStore(music);
        Activity main = AppHost.start(true);
        // The instance is used only for its getters, with the main activity as the context.
        SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

        pickDrawerPicture(main, R.id.circleView, "circle");
        assertEquals(picture.getAbsolutePath(), preferences.getDrawerPicture(main));
        pickDrawerPicture(main, R.id.nav_header, "header");
        assertEquals(picture.getAbsolutePath(), preferences.getNavHeaderBackground(main));
        // Back on the main screen, the drawer shows both pictures.
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");
        ImageView circle = (ImageView) main.findViewById(R.id.circleView);
        // -1 means the drawable was not made from a resource, that is, it came from the picked
        // file.
        assertEquals(-1, shadowOf(circle.getDrawable()).getCreatedFromResId());
        assertTrue(main.findViewById(R.id.nav_header).getBackground() instanceof BitmapDrawable);
        assertEquals(-1, shadowOf(main.findViewById(R.id.nav_header).getBackground()).getCreatedFromResId());

        main.findViewById(R.id.circleView).performClick();
        FragmentActivity gallery = Robolectric.buildActivity(showGalleryforDrawerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // set_defaults clears both stored pictures and closes the gallery. The drawer then falls
        // back to the disc and blue02 resources.
        shadowOf(gallery).clickMenuItem(R.id.set_defaults);
        assertTrue(gallery.isFinishing());
        assertNull(preferences.getDrawerPicture(main));
        assertNull(preferences.getNavHeaderBackground(main));
        ReflectionHelpers.callInstanceMethod(main, "onPostResume");
        assertEquals(R.drawable.disc, shadowOf(circle.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.blue02, shadowOf(main.findViewById(R.id.nav_header).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tappingAGalleryImageEmbedsItAsTheCoverOfMp3Mp4AndFlac() throws Exception {
        music = AppHost.musicFolder();
        copy("cover.png", new File(music, "cover.png"));
        AppHost.mediaStore(music);
        // Each of the three formats, MP3, MP4 audio and FLAC, starts without artwork and must end
        // with the tapped picture embedded.
        for (String name : new String[]{"second.mp3", "third.m4a", "fourth.flac"}) {
            File song = new File(music, name);
            assertNull(AudioFileIO.read(song).getTag().getFirstArtwork());
            // As the tag editor's cover opens it.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), showGalleryActivity.class)
                    .putExtra("strSourcefile", song.getAbsolutePath());
            FragmentActivity gallery = Robolectric.buildActivity(showGalleryActivity.class, intent).setup().get();
            tapFirstImage(gallery, GalleryFragment.class);
            // Success closes the gallery and shows no "messageBox".
            assertTrue(gallery.isFinishing());
            assertNull(gallery.getSupportFragmentManager().findFragmentByTag("messageBox"));
            assertNotNull(name, AudioFileIO.read(song).getTag().getFirstArtwork());
        }
    }

    // ---- Rules and error paths the jobs rest on ----

    @Test
    public void quickQueryNullChecksTakeNoValue() throws Exception {
        showallMusicActivity browser = openBrowser();
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        String[] checks = {browser.getString(R.string.is_not_null), browser.getString(R.string.is_null)};
        // None of the four files has a composer tag, so "is not null" leaves 0 rows and "is null"
        // keeps all 4.
        int[] expected = {0, 4};
        for (int i = 0; i < checks.length; i++) {
            shadowOf(browser).clickMenuItem(R.id.search);
            View form = dialog(browser, "quickquery").getView();
            select(form, R.id.criteria, browser.getString(R.string.Composer));
            select(form, R.id.operator, checks[i]);
            form.findViewById(R.id.okbutton).performClick();
            // Copied into a local because the lambda needs an effectively final value.
            int count = expected[i];
            waitFor(() -> tracks.getAdapter().getCount() == count);
        }
    }

    @Test
    public void trackRowsShowHoursWithPaddedMinutes() throws Exception {
        showallMusicActivity browser = openBrowser();
        ContentValues values = new ContentValues();
        // 3723000 ms is 3723 s, which is 1 h 2 min 3 s. The row should show "1:02:03", with
        // minutes and seconds padded to two digits.
        values.put(MediaStore.Audio.Media.DURATION, 3723000);
        resolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                values, "title = ?", new String[]{"First Song"});
        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        waitFor(() -> "1:02:03".equals(((TextView) rows(tracks).get(0).findViewById(R.id.trackduration)).getText().toString()));
    }

    @Test
    public void addAndDeleteNeedATickAndANewPlaylistNameMustBeNew() throws Exception {
        showallMusicActivity browser = openBrowser();
        playlist("Road Trip");
        // With nothing ticked, add-to-playlist only shows a snackbar and opens no picker.
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        assertEquals(browser.getString(R.string.nothing_ticked), snackbar(browser));
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("detailDiag"));
        shadowOf(browser).clickMenuItem(R.id.delete_tracks_from_sdcard);
        // Delete with nothing ticked opens no confirm dialog at all.
        assertNull(ShadowDialog.getLatestDialog());

        AdapterView<?> tracks = view(tab(browser, AllTracksFragment.class), R.id.grid);
        tick(tracks, 0, R.id.checkBox1);
        shadowOf(browser).clickMenuItem(R.id.add_to_playlist);
        dialog(browser, "detailDiag").getView().findViewById(R.id.new_playlist_dialog).performClick();
        View naming = dialog(browser, "NewDiag").getView();
        ((TextView) naming.findViewById(R.id.new_playlist_name)).setText("Road Trip");
        // Road Trip already exists, so OK shows playlist_exists. No second playlist is made, and
        // the ticked track is not added to the old one.
        naming.findViewById(R.id.okbutton).performClick();
        DialogFragment message = dialog(browser, "messageBox");
        assertEquals(browser.getString(R.string.playlist_exists), message.getArguments().getString("Message"));
        assertEquals(1, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));
        assertTrue(titles("Road Trip").isEmpty());
    }

    @Test
    public void aCoverThatCannotBeWrittenIsReported() throws Exception {
        music = AppHost.musicFolder();
        copy("cover.png", new File(music, "cover.png"));
        File broken = new File(music, "broken.mp3");
        // broken.mp3 holds plain text, so embedding a cover fails. The test expects a warning and
        // the file's bytes unchanged.
        Files.write(broken.toPath(), "not audio".getBytes("UTF-8"));
        AppHost.mediaStore(music);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), showGalleryActivity.class)
                .putExtra("strSourcefile", broken.getAbsolutePath());
        FragmentActivity gallery = Robolectric.buildActivity(showGalleryActivity.class, intent).setup().get();
        tapFirstImage(gallery, GalleryFragment.class);
        DialogFragment message = dialog(gallery, "messageBox");
        assertEquals(gallery.getString(R.string.warning), message.getArguments().getString("Title"));
        assertEquals("not audio", new String(Files.readAllBytes(broken.toPath()), "UTF-8"));
    }

    // ---- Helpers ----

    /** Taps a drawer header view, then the one picture in the gallery it opens. */
    private static void pickDrawerPicture(Activity main, int view, String picture) throws Exception {
        // The header view starts the drawer gallery. Its "picture" extra says which slot is being
        // set, "circle" or "header".
        main.findViewById(view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(picture, intent.getStringExtra("picture"));
        FragmentActivity gallery = Robolectric.buildActivity(showGalleryforDrawerActivity.class, intent).setup().get();
        tapFirstImage(gallery, GalleryDrawerFragment.class);
        assertTrue(gallery.isFinishing());
    }

    /** The gallery grid shows the picture's thumbnail; tapping it picks the picture. */
    private static void tapFirstImage(FragmentActivity gallery, Class<? extends Fragment> type) throws Exception {
        AdapterView<?> grid = view(tab(gallery, type), R.id.grid);
        // Expects exactly one picture in the folder. The thumbnail is also awaited, since the tap
        // is checked only after the cell has its image.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        View cell = rows(grid).get(0);
        waitFor(() -> ((ImageView) cell.findViewById(R.id.image)).getDrawable() != null);
        grid.performItemClick(cell, 0, grid.getAdapter().getItemId(0));
    }

    private void assertPlays(DialogFragment player, String title, String file) {
        // The dialog gets the song by absolute path under "SongPath", and the title is the root
        // view's second child.
        assertEquals(new File(music, file).getAbsolutePath(), player.getArguments().getString("SongPath"));
        assertEquals(title, ((TextView) ((ViewGroup) player.getView()).getChildAt(1)).getText().toString());
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The looper is idled first so that a dialog shown by the last action has been added
        // before the lookup by tag.
        AppHost.idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    private static void pickPlaylist(FragmentActivity activity, String name) throws Exception {
        AdapterView<?> list = view(dialog(activity, "detailDiag"), R.id.playlist_listView);
        // The picker's list loads in the background. Without a row whose name matches, the helper
        // fails with AssertionError.
        waitFor(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(column(list.getAdapter(), i, "name"))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no playlist " + name);
    }

    private static void tick(AdapterView<?> view, int position, int checkBox) throws Exception {
        // The child index is used as the adapter position. rows lays the view out 4000 pixels
        // high, so all four rows are children from position 0.
        waitFor(() -> view.getAdapter().getCount() > position);
        ((CheckBox) rows(view).get(position).findViewById(checkBox)).performClick();
    }

    private static void select(View form, int spinnerId, String entry) {
        AdapterView<?> spinner = (AdapterView<?>) form.findViewById(spinnerId);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Spinner items are compared with equals against the given text. The looper is idled
            // so the app's response to the selection runs before the next step.
            if (entry.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    private static String snackbar(Activity activity) {
        AppHost.idle();
        // Looks up the design library's snackbar text view in the window, and gives null when no
        // snackbar is showing.
        TextView text = (TextView) activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static long playlist(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = resolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // The returned URI ends with the new playlist's id.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static void addMember(long playlistId, String audioId) {
        ContentValues member = new ContentValues();
        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        // Every member gets play order 1, so adding the same track twice gives two members with
        // equal order.
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        resolver()
                .insert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), member);
    }

    /** The titles of a playlist's members in play order. */
    private static List<String> titles(String playlist) {
        List<String> titles = new ArrayList<>();
        // Returns an empty list when no playlist has that name. The playlist id is read from the
        // first column of the match.
        Cursor lists = resolver().query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = ?", new String[]{playlist}, null);
        if (lists.moveToFirst()) {
            Cursor members = resolver().query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", lists.getLong(0)), null, null, null, null);
            while (members.moveToNext()) {
                titles.add(members.getString(members.getColumnIndexOrThrow("title")));
            }
            members.close();
        }
        lists.close();
        return titles;
    }

    private static String audioId(String title) {
        return first(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "title = ?", title);
    }

    private static String albumId(String artist) {
        return first(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, "artist = ?", artist);
    }

    /**
     * Returns the _id of the first row matching the selection, as a string.
     */
    private static String first(Uri uri, String selection, String value) {
        Cursor cursor = resolver().query(uri, null, selection, new String[]{value}, null);
        cursor.moveToFirst();
        String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();
        return id;
    }

    private static int count(Uri uri) {
        Cursor cursor = resolver().query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Music with a cover embedded in Alpha's first track and a picture beside it; the browser
     * opened from the main page's menu. */
    private showallMusicActivity openBrowser() throws Exception {
        // Sets the shared folder, then opens the browser through the main screen's list_albums
        // menu item. It returns only after the tracks tab has all 4 rows.
        music = coverOnFirst(AppHost.musicFolder());
        AppHost.mediaStore(music);
        Activity main = AppHost.start(true);
        shadowOf(main).clickMenuItem(R.id.list_albums);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(showallMusicActivity.class.getName(), intent.getComponent().getClassName());
        showallMusicActivity browser = Robolectric.buildActivity(showallMusicActivity.class, intent).setup().get();
        AllTracksFragment tracks = tab(browser, AllTracksFragment.class);
        waitFor(() -> (view(tracks, R.id.grid)).getAdapter().getCount() == 4);
        return browser;
    }

    /** Embeds cover.png in first.mp3 (album Alpha) and leaves the picture beside it. */
    static File coverOnFirst(File music) throws Exception {
        // The picture is kept beside the songs, so the galleries also find it in the folder.
        File cover = copy("cover.png", new File(music, "cover.png"));
        AudioFile first = AudioFileIO.read(new File(music, "first.mp3"));
        first.getTagOrCreateAndSetDefault().setField(ArtworkFactory.createArtworkFromFile(cover));
        first.commit();
        return music;
    }

    private static File copy(String resource, File target) throws Exception {
        // Resources are read from /audio/ on the test classpath. REPLACE_EXISTING lets a test copy
        // over a file already there.
        try (InputStream in = LibraryTest.class.getResourceAsStream("/audio/" + resource)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    private static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        // The looper is idled first so the pager's fragments are attached. The first fragment of
        // the requested type is returned.
        AppHost.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until the condition holds (loaders and art load off the UI thread). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs AppHost.idle, which sleeps 5 × 20 ms. 100 rounds therefore give a
        // condition about 10 s before the AssertionError.
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
        }
        throw new AssertionError("condition not met");
    }

    private static String column(Adapter adapter, int position, String column) {
        // A cursor adapter's item is its cursor moved to that position, so the column is read from
        // that row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /** The rows the view shows, laid out as on a screen. */
    /** The resource the row's picture was made from; the layout's own no-art image until art shows. */
    static int art(View row) {
        // Works only for rows whose tag is a TrackRowHolder. It gives the resource the art
        // drawable was made from, and -1 for a drawable not made from one.
        return shadowOf(((TrackRowHolder) row.getTag()).albumArtView.getDrawable()).getCreatedFromResId();
    }

    private static List<View> rows(AdapterView<?> view) {
        // A fixed 1080×4000 exact size makes the view lay out its children without a real window,
        // tall enough for every row these tests use.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            rows.add(view.getChildAt(i));
        }
        return rows;
    }

    private static AdapterView<?> view(Fragment fragment, int id) {
        return (AdapterView<?>) fragment.getView().findViewById(id);
    }

    private static android.content.ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
