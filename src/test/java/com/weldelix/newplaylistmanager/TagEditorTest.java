/*
 * Exercises Mp3EditDialog end to end under Robolectric, checking its results in the files' own
 * tags read back with jaudiotagger, in the PowerampProvider rating column, and in toasts, dialogs,
 * broadcasts and started intents. Each test builds a music folder through AppHost, and most then
 * call openEditor. openEditor starts the main activity, follows its library menu item into
 * showallMusicActivity, ticks rows of the AllTracksFragment list and opens the dialog from the
 * edit menu. The helpers text, type and tap read, fill and click the dialog's views, and tap also
 * idles the main looper so a click's follow-up work is done before the next assertion. The fields
 * music, library and dialog are per-test state, and music must be set before openEditor or tags
 * are used.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPOPM;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.PowerampProvider;

/**
 * The tag editor (Mp3EditDialog) opened from the library's tracks tab for the ticked tracks.
 * Rows of the tab (sorted by title): 0 first.mp3, 1 fourth.flac, 2 second.mp3, 3 third.m4a.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

    /**
     * The test's music folder; tags, ratings and the file checks resolve names against it.
     */
    private File music;
    /**
     * Kept so the library's fragment manager and shadow stay reachable, and so the activity can be
     * paused and resumed to bring the editor back after the gallery.
     */
    private ActivityController<showallMusicActivity> library;
    /**
     * Found by the fragment tag "mp3Diag"; if no dialog was shown it is null, and text, type and
     * tap then throw.
     */
    private Mp3EditDialog dialog;

    /** Makes the music folder; the cover and extra tags go on first.mp3. */
    private void musicWithTaggedFirst() throws Exception {
        // The tags are committed to the file before any editor opens, so the dialog can only get
        // them by reading first.mp3 itself.
        music = AppHost.musicFolder();
        AudioFile first = AudioFileIO.read(new File(music, "first.mp3"));
        Tag tag = first.getTag();
        tag.setField(FieldKey.GENRE, "Jazz");
        tag.setField(FieldKey.COMMENT, "Calm");
        tag.setField(FieldKey.COMPOSER, "Ann");
        tag.setField(FieldKey.BPM, "120");
        tag.setField(FieldKey.ALBUM_ARTIST, "Various");
        // Stored as 196; showsTheTagsOfTheCurrentTrack expects the editor to show this as 4.
        tag.setField(FieldKey.RATING, "196");
        tag.setField(ArtworkFactory.createArtworkFromFile(cover()));
        first.commit();
    }

    private static File cover() throws Exception {
        // The cover is read from the test classpath as a plain file so it can feed ArtworkFactory
        // and be copied; new File(URI) throws if the resource is not a file URI, such as one
        // inside a jar.
        return new File(TagEditorTest.class.getResource("/audio/cover.png").toURI());
    }

    /** Starts the app, opens the library, ticks the given rows of the tracks tab, picks "edit tags". */
    private void openEditor(int... rows) throws Exception {
        AppHost.mediaStore(music);
        Activity main = AppHost.start(true);
        // The menu item only records a started intent; Robolectric does not launch it, so the
        // library activity is built here from that captured intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.list_albums));
        library = Robolectric.buildActivity(showallMusicActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Idling lets the library's fragments fill their lists before rows are ticked.
        AppHost.idle();
        // Only the AllTracksFragment list is ticked; any other fragment in the manager is passed
        // over.
        for (Fragment f : library.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof AllTracksFragment) {
                ListView list = (ListView) f.getView().findViewById(R.id.list);
                // Each row view is built fresh with a null convertView, and ticking its checkbox
                // is what marks the track, so row numbers follow the title-sorted order given
                // above the class.
                for (int row : rows) {
                    ((CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.checkBox1)).setChecked(true);
                }
            }
        }
        // Idling after the menu click lets the dialog's fragment transaction commit; without it
        // findFragmentByTag would return null.
        shadowOf(library.get()).clickMenuItem(R.id.editmp3);
        AppHost.idle();
        dialog = (Mp3EditDialog) library.get().getSupportFragmentManager().findFragmentByTag("mp3Diag");
    }

    private String text(int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) dialog.getView().findViewById(id)).setText(text);
    }

    private void tap(int id) {
        dialog.getView().findViewById(id).performClick();
        AppHost.idle();
    }

    private String counter(int n, int of) {
        // Builds the counter as the dialog shows it with the localized "of", e.g. counter(2, 3)
        // gives "2 <of> 3".
        return n + " " + dialog.getString(R.string.of) + " " + of;
    }

    private Tag tags(String name) throws Exception {
        // Re-reads the file on every call, so assertions see what the editor last wrote to disk.
        return AudioFileIO.read(new File(music, name)).getTag();
    }

    /** The POPM frames of an mp3 file as "email=rating". */
    private List<String> ratings(String name) throws Exception {
        List<String> ratings = new ArrayList<>();
        // An ID3 POPM frame pairs a user email with a 0–255 rating; a one-entry list shows that a
        // save replaced the frame rather than adding another.
        for (org.jaudiotagger.tag.TagField field : tags(name).getFields("POPM")) {
            FrameBodyPOPM body = (FrameBodyPOPM) ((AbstractID3v2Frame) field).getBody();
            ratings.add(body.getEmailToUser() + "=" + body.getRating());
        }
        return ratings;
    }

    private int powerampRating(String name) {
        // Reads the rating column for one file name; it assumes a matching row, since the result
        // of moveToFirst is not checked.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.withAppendedPath(PowerampProvider.ROOT, "files"),
                new String[]{"rating"}, "folder_files.name =?", new String[]{name}, null);
        c.moveToFirst();
        int rating = c.getInt(0);
        c.close();
        return rating;
    }

    /** Runs the main looper until the condition holds (background loads and tasks), at most 10 s. */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        // At most 100 idle passes, testing the condition before each, so the loop ends early once
        // it holds; the final assert fails the test if it never did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            AppHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a batch task: its progress dialog shows, then goes when the task ends. */
    private static void awaitBatch() {
        // Must run right after the tap that starts the task, since getLatestDialog returns the
        // most recent dialog and the assert requires it to be the task's ProgressDialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void showsTheTagsOfTheCurrentTrack() throws Exception {
        musicWithTaggedFirst();
        // Without this call the Poweramp rating field stays hidden
        // (stepsThroughTheSelectedTracks); here it lets the update below find first.mp3 and store
        // rating 3.
        AppHost.poweramp(music);
        ContentValues rating = new ContentValues();
        rating.put("rating", 3);
        RuntimeEnvironment.getApplication().getContentResolver().update(Uri.withAppendedPath(PowerampProvider.ROOT, "files"),
                rating, "folder_files.name =?", new String[]{"first.mp3"});
        openEditor(0);

        assertEquals("/first.mp3", text(R.id.sourcefiletext));
        assertEquals("Sines", text(R.id.artist));
        assertEquals("First Song", text(R.id.tracktitle));
        assertEquals("Alpha", text(R.id.album));
        assertEquals("2001", text(R.id.year));
        assertEquals("1", text(R.id.trackno));
        assertEquals("Jazz", text(R.id.genre));
        assertEquals("Calm", text(R.id.comment));
        // The tag RATING of 196 set in musicWithTaggedFirst shows as 4.
        assertEquals("4", text(R.id.rating));
        assertEquals("Ann", text(R.id.composer));
        assertEquals("120", text(R.id.bpm));
        assertEquals("Various", text(R.id.albumartist));
        // The provider rating of 3 written above is shown in its own field, apart from the tag
        // rating.
        assertEquals("3", text(R.id.pamprating));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.pamprating).getVisibility());
        ImageView cover = (ImageView) dialog.getView().findViewById(R.id.albumcover);
        // Only widths are compared: the shown bitmap has the cover's width only if the embedded
        // art was loaded from the file.
        assertEquals(android.graphics.BitmapFactory.decodeFile(cover().getPath()).getWidth(),
                ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        // One track: no stepping.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.goright).getVisibility());
    }

    @Test
    public void stepsThroughTheSelectedTracks() throws Exception {
        music = AppHost.musicFolder();
        // Rows 0, 1 and 3 are first.mp3, fourth.flac and third.m4a, so the dialog steps through
        // them in that order and skips second.mp3.
        openEditor(0, 1, 3);
        assertEquals(counter(1, 3), text(R.id.countertext));
        // Without Poweramp its rating stays hidden.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.pamprating).getVisibility());

        // Going left from the first track keeps it and toasts atstart; going right from the last
        // toasts atend and leaves the counter at 3 of 3.
        tap(R.id.goleft);
        assertEquals(dialog.getString(R.string.atstart), ShadowToast.getTextOfLatestToast());
        tap(R.id.goright);
        assertEquals(counter(2, 3), text(R.id.countertext));
        assertEquals("/fourth.flac", text(R.id.sourcefiletext));
        assertEquals("Fourth Song", text(R.id.tracktitle));
        assertEquals("Gamma", text(R.id.album));
        assertEquals("2001", text(R.id.year));
        tap(R.id.goright);
        assertEquals("/third.m4a", text(R.id.sourcefiletext));
        assertEquals("Waves", text(R.id.artist));
        assertEquals("Beta", text(R.id.album));
        assertEquals("1", text(R.id.trackno));
        tap(R.id.goright);
        assertEquals(dialog.getString(R.string.atend), ShadowToast.getTextOfLatestToast());
        assertEquals(counter(3, 3), text(R.id.countertext));
        tap(R.id.goleft);
        assertEquals("Fourth Song", text(R.id.tracktitle));
    }

    @Test
    public void savesTheChangedFieldsOfMp3FlacAndMp4() throws Exception {
        music = AppHost.musicFolder();
        AppHost.poweramp(music);
        openEditor(0, 1, 3);

        type(R.id.tracktitle, "New First");
        type(R.id.rating, "4");
        type(R.id.composer, "Ann, Bob");
        type(R.id.pamprating, "5");
        // OK writes only the current track. The composer typed as "Ann, Bob" is stored in the mp3
        // as "Ann/Bob" but shown back with the comma, and the Poweramp rating 5 goes to the
        // provider rather than the file.
        tap(R.id.okbutton);
        assertEquals("New First", tags("first.mp3").getFirst(FieldKey.TITLE));
        assertEquals("Ann/Bob", tags("first.mp3").getFirst(FieldKey.COMPOSER));
        assertEquals("Ann, Bob", text(R.id.composer));
        assertEquals(5, powerampRating("first.mp3"));
        String owner = dialog.getString(R.string.dummy_email);
        // Tag rating 4 becomes a single POPM frame whose user is the dummy_email string, with
        // value 196.
        assertEquals(java.util.Collections.singletonList(owner + "=196"), ratings("first.mp3"));
        // A second save of the same track replaces the rating; a rating above 5 is 5.
        type(R.id.rating, "9");
        tap(R.id.okbutton);
        // A rating of 9 is clamped to 5, stored as 255, and the field is rewritten to show 5.
        assertEquals(java.util.Collections.singletonList(owner + "=255"), ratings("first.mp3"));
        assertEquals("5", text(R.id.rating));

        tap(R.id.goright);
        type(R.id.album, "New Album");
        type(R.id.bpm, "99");
        type(R.id.rating, "2");
        tap(R.id.okbutton);
        assertEquals("New Album", tags("fourth.flac").getFirst(FieldKey.ALBUM));
        assertEquals("99", tags("fourth.flac").getFirst(FieldKey.BPM));
        // In the FLAC file, rating 2 is written as the text "64" in its RATING field.
        assertEquals("64", tags("fourth.flac").getFirst(FieldKey.RATING));

        tap(R.id.goright);
        type(R.id.albumartist, "Band");
        type(R.id.trackno, "7");
        type(R.id.rating, "4");
        tap(R.id.okbutton);
        // The m4a takes rating 4 as "196", the same value as in the mp3, while untouched fields
        // such as the title keep what they had.
        assertEquals("196", tags("third.m4a").getFirst(FieldKey.RATING));
        assertEquals("4", text(R.id.rating));
        assertEquals("Band", tags("third.m4a").getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("7", tags("third.m4a").getFirst(FieldKey.TRACK));
        assertEquals("Third Song", tags("third.m4a").getFirst(FieldKey.TITLE));
    }

    @Test
    public void showsWriteErrorsInTheMessageBox() throws Exception {
        music = AppHost.musicFolder();
        openEditor(0, 3);
        // Each file is spoilt after it was loaded: the mp3 editor returns the error, the mp4
        // editor throws it.
        for (String name : new String[]{"first.mp3", "third.m4a"}) {
            // Overwriting the file after the dialog loaded it makes the save fail. Either way the
            // failure has to reach a MessageBoxDialogFragment whose title is the attention string
            // and whose message names the file.
            Files.write(new File(music, name).toPath(), "not audio".getBytes("UTF-8"));
            type(R.id.album, "Lost");
            tap(R.id.okbutton);
            Fragment box = library.get().getSupportFragmentManager().findFragmentByTag("messageBox");
            assertTrue(box instanceof MessageBoxDialogFragment);
            assertEquals(dialog.getString(R.string.attention), box.getArguments().getString("Title"));
            assertTrue(box.getArguments().getString("Message"), box.getArguments().getString("Message").contains(name));
            ((MessageBoxDialogFragment) box).dismiss();
            // The box was dismissed above, which removes it, so the next round's lookup by
            // "messageBox" finds only the new one.
            tap(R.id.goright);
        }
    }

    @Test
    public void batchWritesTheTickedFieldsToTheSelectionOrTheAlbum() throws Exception {
        musicWithTaggedFirst();
        openEditor(0, 1, 3);
        type(R.id.album, "Collected");
        type(R.id.genre, "Rock");
        type(R.id.artist, "Nobody");
        // Only fields whose checkbox is ticked are batch-written; artist is typed but left
        // unticked. Ticking album art spreads the current track's cover, which first.mp3 has.
        tap(R.id.albumtextcheckBox);
        tap(R.id.genrecheckbox);
        tap(R.id.albumartcheckBox);
        // This box aims the batch at the three selected files, so unselected second.mp3 keeps
        // album Alpha, and the box is unticked once the batch ends.
        tap(R.id.updateselectioncheckbox);
        tap(R.id.okbutton);
        awaitBatch();
        for (String name : new String[]{"first.mp3", "fourth.flac", "third.m4a"}) {
            Tag tag = tags(name);
            assertEquals(name, "Collected", tag.getFirst(FieldKey.ALBUM));
            assertEquals(name, "Rock", tag.getFirst(FieldKey.GENRE));
            assertNotNull(name, tag.getFirstArtwork());
            // Not ticked: left as it was.
            assertFalse(name, "Nobody".equals(tag.getFirst(FieldKey.ARTIST)));
        }
        assertFalse(((CheckBox) dialog.getView().findViewById(R.id.updateselectioncheckbox)).isChecked());
        assertEquals("Alpha", tags("second.mp3").getFirst(FieldKey.ALBUM));

        // The whole album of the current track (first.mp3: Alpha, with second.mp3), not the selection.
        tap(R.id.albumtextcheckBox);
        tap(R.id.genrecheckbox);
        tap(R.id.albumartcheckBox);
        type(R.id.composer, "Cole");
        tap(R.id.composercheckbox);
        // This batch goes to the current track's album rather than the selection, so fourth.flac,
        // outside it, keeps an empty composer.
        tap(R.id.updatealbumcheckbox);
        tap(R.id.okbutton);
        awaitBatch();
        assertEquals("Cole", tags("first.mp3").getFirst(FieldKey.COMPOSER));
        assertEquals("Cole", tags("second.mp3").getFirst(FieldKey.COMPOSER));
        assertEquals("", tags("fourth.flac").getFirst(FieldKey.COMPOSER));
        assertEquals("Rock", tags("first.mp3").getFirst(FieldKey.GENRE));
        assertEquals("Alpha", tags("second.mp3").getFirst(FieldKey.ALBUM));
    }

    @Test
    public void picksANewCoverFromTheGallery() throws Exception {
        music = AppHost.musicFolder();
        // Copies the cover into the folder so the gallery has at least one image to list.
        Files.copy(cover().toPath(), new File(music, "picture.png").toPath());
        openEditor(2);

        // Tapping the cover starts showGalleryActivity with the track's path in strSourcefile; the
        // test builds that activity itself from the captured intent.
        tap(R.id.albumcover);
        Intent gallery = shadowOf(library.get()).getNextStartedActivity();
        assertEquals(showGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(new File(music, "second.mp3").getPath(), gallery.getStringExtra("strSourcefile"));
        ActivityController<showGalleryActivity> picker = Robolectric.buildActivity(showGalleryActivity.class, gallery).setup();
        AppHost.idle();
        Fragment pictures = picker.get().getSupportFragmentManager().getFragments().get(0);
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) pictures.getView().findViewById(R.id.grid);
        // The grid fills in the background, so the click waits until the adapter has items.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        // Picking an item embeds the picture in second.mp3, broadcasts a media scan for that file
        // and finishes the picker.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
        assertTrue(picker.get().isFinishing());
        assertNotNull(tags("second.mp3").getFirstArtwork());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
        assertEquals(Uri.fromFile(new File(music, "second.mp3")), sent.get(sent.size() - 1).getData());

        // Back in the editor, the new cover shows.
        library.pause().resume();
        AppHost.idle();
        ImageView cover = (ImageView) dialog.getView().findViewById(R.id.albumcover);
        assertEquals(android.graphics.BitmapFactory.decodeByteArray(tags("second.mp3").getFirstArtwork().getBinaryData(), 0,
                tags("second.mp3").getFirstArtwork().getBinaryData().length).getWidth(),
                ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void looksUpTheBpmOnTheWeb() throws Exception {
        music = AppHost.musicFolder();
        // Deletes the whole tag of second.mp3, leaving it without an artist to look up.
        AudioFileIO.delete(AudioFileIO.read(new File(music, "second.mp3")));
        // The page is found once, when the test lets it answer; after that the server answers 404.
        List<String> asked = new ArrayList<>();
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // Port 0 picks a free port. The server is then set as the HTTP proxy through the system
        // properties below, so requests that honour those properties reach this handler whatever
        // host they name.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // Only the first request gets a 200 page with 128 in a "number" span; every later one
            // gets a 404.
            boolean found = asked.size() == 1;
            try {
                // The handler holds its answer until the test counts the latch down, or for 3 s at
                // most, so the field can be checked while the lookup is still running.
                answer.await(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = (found ? "<html><body><span class=\"number\">128</span></body></html>" : "none").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(found ? 200 : 404, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            // Untitled, second.mp3 is listed last.
            openEditor(0, 3);
            // The screen is not held while the page loads.
            tap(R.id.getbpm);
            // The field still reads 0 right after the tap, so the lookup has not blocked the
            // click; counting down then releases the answer.
            assertEquals("0", text(R.id.bpm));
            answer.countDown();
            awaitBatch();
            assertEquals("128", text(R.id.bpm));
            // A proxy receives the full URL as its request URI, so this is the exact page the app
            // asked for first.mp3.
            assertEquals("http://songbpm.com/sines/first", asked.get(0));

            // Not found: the field keeps what it had.
            type(R.id.bpm, "77");
            tap(R.id.getbpm);
            // Two taps, yet only one more request is recorded, so the second tap sends none while
            // the first lookup is running.
            tap(R.id.getbpm);
            awaitBatch();
            assertEquals(2, asked.size());
            assertEquals("77", text(R.id.bpm));

            // An untagged file has no artist to ask for.
            tap(R.id.getbpm);
            tap(R.id.goright);
            assertEquals("/second.mp3", text(R.id.sourcefiletext));
            type(R.id.bpm, "66");
            tap(R.id.getbpm);
            awaitBatch();
            assertEquals(2, asked.size());
            assertEquals("66", text(R.id.bpm));
        } finally {
            // Clears the proxy settings and stops the server even when an assertion fails, so
            // later tests in the same JVM make no requests through them.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void helpOpensTheHelpPage() throws Exception {
        // Opened from the local folder browser, which hands menu items on to the dialog (the
        // tracks tab consumes every item itself).
        music = AppHost.musicFolder();
        AppHost.mediaStore(music);
        Activity main = AppHost.start(true);
        // The browser lists the folder named by pref_local_music_folder, so the setting must point
        // at the test folder before the activity is built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putString(main.getString(R.string.pref_local_music_folder), music.getPath()).commit();
        AppCompatActivity browser = Robolectric.buildActivity(browseLocalFoldersActivity.class).setup().get();
        ListView list = (ListView) browser.findViewById(android.R.id.list);
        // Finds the row by its title text, so the test does not depend on the browser's row order.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View view = list.getAdapter().getView(row, null, list);
            if (((TextView) view.findViewById(R.id.title)).getText().toString().contains("first.mp3")) {
                ((CheckBox) view.findViewById(R.id.checkBox1)).setChecked(true);
            }
        }
        shadowOf(browser).clickMenuItem(R.id.android_editmp3);
        AppHost.idle();
        dialog = (Mp3EditDialog) browser.getSupportFragmentManager().findFragmentByTag("mp3Diag");
        assertEquals("/first.mp3", text(R.id.sourcefiletext));

        // The dialog answers help with an ACTION_VIEW intent for the id3v32_url string.
        shadowOf(browser).clickMenuItem(R.id.help);
        Intent help = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(dialog.getString(R.string.id3v32_url)), help.getData());
    }
}
