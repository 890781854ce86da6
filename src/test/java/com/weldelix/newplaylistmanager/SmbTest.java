/*
 * Runs end-to-end Robolectric tests of the app's SMB screens against a real Samba daemon listening
 * on loopback. The Samba class rule writes its own smb.conf and password database into a temp
 * folder, starts smbd once for the whole class and kills its pids afterwards. fillShare rebuilds
 * the same tree of folders and files in the exported share before each test. Tests drive
 * activities, menus and dialogs through Robolectric shadows; because SMB work finishes in the
 * background, the waitFor helpers keep idling the main looper until a fragment or a new list
 * adapter appears. Assertions then check the rows shown, the stored preferences and the files on
 * the share or in the playlist folder.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** SMB shares and SMB playlists, against a local Samba (smbd on 127.0.0.1:445, NT1). */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {

    /**
     * Samba accounts must match an existing system user, so the login name running the tests is
     * registered with smbpasswd and typed into every share form.
     */
    static final String USER = System.getProperty("user.name");
    /**
     * Registered by smbpasswd in before() and typed into the forms; the error test types a
     * different value to get a logon failure.
     */
    static final String PASSWORD = "secret";

    /** Starts smbd with its own config, state and share in a temp folder; stops it after. */
    static final class Samba extends ExternalResource {
        /**
         * Temp root holding smb.conf, every Samba state folder and the share; after() empties and
         * removes it.
         */
        File dir;
        /**
         * The folder exported as the [music] share; fillShare clears and refills it before each
         * test.
         */
        File share;

        @Override
        protected void before() throws Exception {
            // A fresh temp directory keeps smbd's locks, state, cache and logs out of the system
            // locations.
            dir = Files.createTempDirectory("smbtest").toFile();
            share = new File(dir, "share");
            // Each folder the config below names must exist before smbpasswd or smbd run, so all
            // seven are created first.
            String[] sub = {"share", "private", "lock", "state", "cache", "pid", "log"};
            for (String s : sub) {
                new File(dir, s).mkdirs();
            }
            String d = dir.getAbsolutePath();
            // Only NT1 and newer dialects are accepted, only the loopback interface is bound,
            // NetBIOS is off, every state path points under dir, printing is disabled, and one
            // writable share named music maps to the share folder.
            String conf = "[global]\n server role = standalone server\n server min protocol = NT1\n"
                    + " interfaces = lo\n bind interfaces only = yes\n disable netbios = yes\n smb ports = 445\n"
                    + " lock directory = " + d + "/lock\n state directory = " + d + "/state\n"
                    + " cache directory = " + d + "/cache\n private dir = " + d + "/private\n"
                    + " pid directory = " + d + "/pid\n ncalrpc dir = " + d + "/lock/ncalrpc\n"
                    + " log file = " + d + "/log/log.%m\n passdb backend = tdbsam:" + d + "/private/passdb.tdb\n"
                    + " load printers = no\n printcap name = /dev/null\n disable spoolss = yes\n"
                    + "[music]\n path = " + share.getAbsolutePath() + "\n read only = no\n";
            // Written before both commands run, because smbpasswd (-c) and smbd (-s) read this
            // file.
            Files.write(new File(dir, "smb.conf").toPath(), conf.getBytes("UTF-8"));
            // With -s, smbpasswd reads the new password twice from standard input, hence PASSWORD
            // twice; -a adds USER to the tdbsam database under private.
            run(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", d + "/smb.conf", "-a", "-s", USER);
            // -D makes smbd detach, so run returns once it has forked and the port is polled
            // below.
            run("", "smbd", "-D", "-s", d + "/smb.conf");
            // Polls up to 20 seconds: each failed connect waits 100 ms and retries, a successful
            // connect returns at once, and running past the deadline throws with the last connect
            // error as cause.
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                try (Socket socket = new Socket("127.0.0.1", 445)) {
                    return;
                } catch (IOException e) {
                    if (System.currentTimeMillis() > end) {
                        // Port 445 is privileged, so a daemon started without root never binds it
                        // and the poll ends here.
                        throw new IllegalStateException("smbd does not listen on 127.0.0.1:445 (it needs root)", e);
                    }
                    Thread.sleep(100);
                }
            }
        }

        @Override
        protected void after() {
            // smbd and the RPC helper it starts on demand (share listing) write their pids here.
            File[] pids = new File(dir, "pid").listFiles();
            // listFiles gives null when the folder is missing; that case is treated as no pid
            // files.
            for (File pid : pids == null ? new File[0] : pids) {
                try {
                    // Each pid file holds one process id, trimmed of its newline; a failed kill is
                    // only printed so the remaining pids and the folder removal still run.
                    run("", "kill", new String(Files.readAllBytes(pid.toPath()), "UTF-8").trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // delete empties dir but keeps it, so the root is removed separately.
            delete(dir);
            dir.delete();
        }

        /**
         * Runs one command to completion, feeding input through its standard input.
         */
        private static void run(String input, String... command) throws Exception {
            // Standard error is merged into standard output so a single read collects both for the
            // failure message.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Input is written and the stream closed before reading, so a command waiting for end
            // of input, such as smbpasswd -s, can proceed.
            process.getOutputStream().write(input.getBytes("UTF-8"));
            process.getOutputStream().close();
            // All output is read before waitFor, so a child that fills the pipe cannot block while
            // the test waits on it.
            String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
            // A nonzero exit status throws with the whole command line and its output.
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + ": " + out);
            }
        }
    }

    /**
     * As a class rule, smbd starts once before the first test and stops after the last one.
     */
    @ClassRule
    public static final Samba SAMBA = new Samba();

    /** The share: two folders, audio files, and a file the browser leaves out. */
    @Before
    public void fillShare() throws Exception {
        // Removes what earlier tests left behind (added folders, copied playlists, a deleted
        // Jazz), then rebuilds the tree, whose root lists as ../music, Jazz/, Rock/, top.mp3.
        delete(SAMBA.share);
        File rock = new File(SAMBA.share, "Rock");
        new File(rock, "Live").mkdirs();
        new File(SAMBA.share, "Jazz").mkdirs();
        // notes.txt is the file the browser leaves out; Jazz stays empty and Rock/Live has no
        // files.
        for (File f : new File[]{new File(rock, "one.mp3"), new File(rock, "two.flac"), new File(rock, "notes.txt"),
                new File(SAMBA.share, "top.mp3")}) {
            Files.write(f.toPath(), "x".getBytes("UTF-8"));
        }
    }

    /**
     * Deletes depth-first but keeps f itself, so the share folder exported by smbd always exists.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            delete(c);
            c.delete();
        }
    }

    // ---- job 1 -----------------------------------------------------------------------------

    @Test
    public void shareDetailsAreScannedPickedCheckedAndKept() throws Exception {
        browseShareFolderActivity browser = openShareBrowser(AppHost.start(true));
        // With nothing saved, the browser asks for the share details.
        View form = ((CollectShareDetailsDialog) fragment(browser, "Diag")).getView();
        type(form, R.id.input_ip, "127.0.0.1");
        type(form, R.id.input_servername, "NAS");
        type(form, R.id.input_username, USER);
        type(form, R.id.input_password, PASSWORD);
        // Moving focus to the share name field starts the share scan, which ends with the
        // showShares list.
        form.findViewById(R.id.input_sharename).requestFocus();
        SingleChoiceDialogFragment shares = (SingleChoiceDialogFragment) waitForFragment(browser, "showShares");
        ListView choices = ((AlertDialog) shares.getDialog()).getListView();
        assertEquals(1, choices.getCount()); // IPC$ is left out
        assertEquals("music", choices.getItemAtPosition(0).toString());
        // Picking a share writes its name into the form's share name field.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        assertEquals("music", text(form, R.id.input_sharename));

        // 300 is outside the 0–255 range of an IPv4 part, so OK must flag the field and store
        // nothing under shareDetails.
        type(form, R.id.input_ip, "300.1.2.3");
        form.findViewById(R.id.okbutton).performClick();
        assertEquals(browser.getString(R.string.invalid_ip), ((EditText) form.findViewById(R.id.input_ip)).getError().toString());
        assertFalse(browser.getSharedPreferences("shareDetails", 0).contains("ip"));

        type(form, R.id.input_ip, "127.0.0.1");
        form.findViewById(R.id.okbutton).performClick();
        // With a valid address, OK stores the details and lists the share root.
        assertEquals(rows("../music", "Jazz/", "Rock/", "top.mp3"), waitForRows(browser));

        // The details are kept: the dialog opened from the menu shows them again.
        shadowOf(browser).clickMenuItem(R.id.set_share_details);
        AppHost.idle();
        View again = fragment(browser, "shareDiag").getView();
        assertEquals("127.0.0.1", text(again, R.id.input_ip));
        assertEquals("NAS", text(again, R.id.input_servername));
        assertEquals(USER, text(again, R.id.input_username));
        assertEquals("music", text(again, R.id.input_sharename));
        // Closed while it scans, the dialog shows no result.
        again.findViewById(R.id.input_sharename).requestFocus();
        // Taken right after focus starts the second scan, this is the dialog that scan shows; the
        // test then waits for it to close once the form is dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        ((DialogFragment) fragment(browser, "shareDiag")).dismiss();
        // Applies the dismissal at once so the wait below sees the form already gone.
        browser.getSupportFragmentManager().executePendingTransactions();
        waitFor(() -> !progress.isShowing());
    }

    // ---- job 2 -----------------------------------------------------------------------------

    @Test
    public void browsingGoesIntoFoldersAndBackRefreshesAndAddsAFolder() throws Exception {
        browseShareFolderActivity browser = connectedBrowser(AppHost.start(true));
        // Row 2 is Rock/ (row 0 is the up row, row 1 Jazz/), so the browser shows Rock's content.
        assertEquals(rows("../Rock", "Live/", "one.mp3", "two.flac"), tap(browser, 2)); // notes.txt left out
        ListView list = (ListView) browser.findViewById(android.R.id.list);
        // Row 1 is the Live/ folder and row 2 the song one.mp3, each checked by the drawable
        // resource its icon came from.
        assertEquals(R.drawable.folder_network, icon(list, 1));
        assertEquals(R.drawable.playlist, icon(list, 2));
        list.performItemClick(null, 2, 2); // a song: nothing opens, the folder stays Rock/
        AppHost.idle();
        // A folder added from the menu is made in the folder shown and is appended as the last
        // row.
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Demos");
        dialog.findViewById(R.id.okbutton).performClick();
        assertTrue(new File(SAMBA.share, "Rock/Demos").isDirectory());
        assertEquals(rows("../Rock", "Live/", "one.mp3", "two.flac", "Demos/"), waitForRows(browser));

        // Row 0, the up row ../Rock, goes back to the share root.
        assertEquals(rows("../music", "Jazz/", "Rock/", "top.mp3"), tap(browser, 0));
        // The folder is listed in the background, so a folder made after that shows on the next visit.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            new File(SAMBA.share, "Jazz/R&B").mkdir();
        });
        // The replacement executor runs the listing first and only then makes Jazz/R&B, so this
        // listing of Jazz still shows only its up row.
        assertEquals(rows("../Jazz"), tap(browser, 1));
        // null restores the default executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tap(browser, 0);
        assertEquals(rows("../Jazz", "R&B/"), tap(browser, 1));
        // Row 1 is R&B/; the Demos folder below checks that a name with & is accepted inside it.
        tap(browser, 1);
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Demos");
        dialog.findViewById(R.id.okbutton).performClick();
        assertTrue(new File(SAMBA.share, "Jazz/R&B/Demos").isDirectory());
        // The test expects the refresh menu item to list the share root even though Jazz/R&B was
        // shown.
        assertEquals(rows("../music", "Jazz/", "Rock/", "top.mp3"), menu(browser, R.id.share_refresh));
    }

    // ---- job 3 -----------------------------------------------------------------------------

    @Test
    public void shownFolderBecomesTheNasMusicOrPlaylistFolder() throws Exception {
        browseShareFolderActivity browser = connectedBrowser(AppHost.start(true));
        tap(browser, 2);
        // Used here only to read the folders the browser stored.
        SelectionPreferenceActivity settings = new SelectionPreferenceActivity();
        shadowOf(browser).clickMenuItem(R.id.default_smbmusic_folder);
        assertEquals("smb://127.0.0.1/music/Rock/", settings.getNasMusicFolder(browser));
        tap(browser, 1);
        shadowOf(browser).clickMenuItem(R.id.set_playlist_default_folder);
        // Setting the playlist folder leaves the music folder stored earlier unchanged.
        assertEquals("smb://127.0.0.1/music/Rock/Live/", settings.getNasPlaylistFolder(browser));
        assertEquals("smb://127.0.0.1/music/Rock/", settings.getNasMusicFolder(browser));
    }

    // ---- job 4 -----------------------------------------------------------------------------

    @Test
    public void longPressedFolderAndFileFillNewAndExistingSmbPlaylists() throws Exception {
        // A known folder is set so the playlist written below can be found by path.
        ownM3uFolder();
        browseShareFolderActivity browser = connectedBrowser(AppHost.start(true));
        longPress(browser, 2); // Rock/
        View named = newPlaylistDialog(browser).getView();
        // The name dialog starts with the long-pressed folder's name.
        assertEquals("Rock", text(named, R.id.new_playlist_name));
        type(named, R.id.new_playlist_name, "Road Mix");
        named.findViewById(R.id.okbutton).performClick();
        AppHost.idle();
        // The file name gets the smb_ prefix and the space becomes an underscore: "Road Mix" gives
        // smb_Road_Mix.m3u.
        File playlist = new File(new SelectionPreferenceActivity().getM3uExportFolder(browser), "smb_Road_Mix.m3u");
        List<String> lines = Files.readAllLines(playlist.toPath());
        // Sorted because the order of the written lines is not asserted; Live/ and notes.txt give
        // no lines.
        Collections.sort(lines);
        assertEquals(rows("smb://127.0.0.1/music/Rock/one.mp3", "smb://127.0.0.1/music/Rock/two.flac"), lines);

        // Row 3 is top.mp3, whose long-press shows the existing playlists to add to.
        longPress(browser, 3); // top.mp3
        ListView existing = (ListView) fragment(browser, "sharediag").getView().findViewById(R.id.playlist_listView);
        assertEquals("smb_Road_Mix.m3u", existing.getItemAtPosition(0));
        existing.performItemClick(null, 0, 0);
        AppHost.idle();
        // The song is appended after the two lines written from Rock, as the third line.
        assertEquals("smb://127.0.0.1/music/top.mp3", Files.readAllLines(playlist.toPath()).get(2));
    }

    @Test
    public void playlistLinesFollowThePathSettings() throws Exception {
        browseShareFolderActivity browser = connectedBrowser(AppHost.start(true));
        String song = "smb://127.0.0.1/music/Rock/one.mp3";
        assertEquals(song, browser.translatePath(song));
        // Each switch is stored before translatePath reads it; this one drops the smb: prefix.
        setting(R.string.smbm3usetting, true);
        assertEquals("//127.0.0.1/music/Rock/one.mp3", browser.translatePath(song));
        // Backslashes replace slashes, the leading // becoming \\.
        setting(R.string.smbossetting, true);
        assertEquals("\\\\127.0.0.1\\music\\Rock\\one.mp3", browser.translatePath(song));
        // The server name typed in connectedBrowser, NAS, replaces the address.
        setting(R.string.servername_setting, true);
        assertEquals("\\\\NAS\\music\\Rock\\one.mp3", browser.translatePath(song));
        setting(R.string.smbm3usetting, false);
        // Without the share prefix the path becomes relative with .., keeping the backslashes.
        setting(R.string.smbm3uNoShare_setting, true);
        assertEquals("..\\music\\Rock\\one.mp3", browser.translatePath(song));
        setting(R.string.smbossetting, false);
        assertEquals("../music/Rock/one.mp3", browser.translatePath(song));
        setting(R.string.smbm3uNoShare_setting, false);
        // Paths are made relative to the NAS music folder, which here is the share root, so the
        // share name becomes ..
        setting(R.string.smbm3uNassetting, true); // relative to the NAS music folder, the share root by default
        assertEquals("../Rock/one.mp3", browser.translatePath(song));
    }

    // ---- job 5 -----------------------------------------------------------------------------

    @Test
    public void smbPageListsCountsOpensAndDeletesTickedOrAllPlaylists() throws Exception {
        // mix.m3u has no smb_ prefix and is left off the page; smb_b has an #EXTM3U header and
        // smb_c is empty.
        File folder = playlists("smb_b.m3u", "#EXTM3U\r\nsmb://x/3.mp3\r\n", "smb_a.m3u", "smb://x/1.mp3\r\nsmb://x/2.mp3\r\n",
                "smb_c.m3u", "", "mix.m3u", "/x/1.mp3\r\n");
        Activity main = AppHost.start(true);
        ListView page = smbPage(main);
        // Three smb_ files are listed, sorted so smb_a is row 0 and smb_b row 1.
        assertEquals(3, page.getCount());
        View row = page.getAdapter().getView(0, null, page);
        assertEquals("smb_a.m3u", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // smb_a has two song lines, so its row reads 2 plus the Tracks label.
        assertEquals("2 " + main.getString(R.string.Tracks), ((TextView) row.findViewById(R.id.tracks)).getText().toString());

        // Opening a row starts the details screen with the playlist name and the folder as extras.
        page.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(smbPlaylistDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("smb_b.m3u", open.getStringExtra("m3uPlaylistName"));
        assertEquals(folder, new File(open.getStringExtra("fullpath")));

        page.getOnItemLongClickListener().onItemLongClick(page, null, 1, 1); // ticks smb_b
        shadowOf(main).clickMenuItem(R.id.delete_playlists);
        assertFalse(new File(folder, "smb_b.m3u").exists());
        assertEquals(2, smbPage(main).getCount());

        // After smb_b's deletion smb_a is row 0; its dot menu's item with id 20 deletes it.
        smbPage(main).getChildAt(0).findViewById(R.id.dot_menu).performClick();
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(20)); // "Delete" in its menu
        assertFalse(new File(folder, "smb_a.m3u").exists());

        // Delete all asks first; after OK only smb_ files go, so mix.m3u survives and the page is
        // empty.
        shadowOf(main).clickMenuItem(R.id.smb_delete_playlists);
        ShadowDialog.getLatestDialog().findViewById(R.id.okbutton).performClick();
        assertFalse(new File(folder, "smb_c.m3u").exists());
        assertTrue(new File(folder, "mix.m3u").exists());
        assertEquals(0, smbPage(main).getCount());
    }

    @Test
    public void openedSmbPlaylistDropsTickedLinesAndReordersByDrag() throws Exception {
        // The header line is not a track, so the list shows four rows.
        File folder = playlists("smb_a.m3u", "#EXTM3U\r\na.mp3\r\nb.mp3\r\nc.mp3\r\nd.mp3\r\n");
        Activity main = AppHost.start(true);
        smbPage(main).performItemClick(null, 0, 0);
        Activity details = Robolectric.buildActivity(smbPlaylistDetailsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.idle();
        ListView list = (ListView) details.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        list.getChildAt(1).findViewById(R.id.checkBox1).performClick(); // b.mp3
        shadowOf(details).clickMenuItem(R.id.delete_tracks);
        File playlist = new File(folder, "smb_a.m3u");
        // Rewriting the file drops the ticked b.mp3 and the header line.
        assertEquals(rows("a.mp3", "c.mp3", "d.mp3"), Files.readAllLines(playlist.toPath()));

        // Long-press d.mp3 and drop it on the first row; the drop carries the clip the drag started
        // with (path, "\\^", position).
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        // After the deletion d.mp3 sits at row 2, which the clip's position matches.
        ClipData dragged = new ClipData("d", new String[]{"text/plain"}, new ClipData.Item("d.mp3\\^2"));
        // The drag starts over row 2, drops on row 0 and ends; only the drop carries the clip.
        drag(list, DragEvent.ACTION_DRAG_STARTED, 2, null);
        drag(list, DragEvent.ACTION_DROP, 0, dragged);
        drag(list, DragEvent.ACTION_DRAG_ENDED, 0, null);
        // d.mp3 moves to the front and the rest keep their order.
        assertEquals(rows("d.mp3", "a.mp3", "c.mp3"), Files.readAllLines(playlist.toPath()));
    }

    // ---- job 6 -----------------------------------------------------------------------------

    @Test
    public void tickedSmbPlaylistsAreCopiedToTheNasPlaylistFolder() throws Exception {
        // Copying to the share only happens with this switch on.
        setting(R.string.playlistcopy_setting, true);
        ownM3uFolder();
        playlists("smb_a.m3u", "smb://x/1.mp3\r\n", "smb_b.m3u", "smb://x/3.mp3\r\n");
        Activity main = AppHost.start(true);
        browseShareFolderActivity browser = connectedBrowser(main);
        tap(browser, 2);
        // Rock, shown after tapping row 2, becomes the NAS playlist folder the copy writes into.
        shadowOf(browser).clickMenuItem(R.id.set_playlist_default_folder);

        ListView page = smbPage(main);
        // Row 1 is smb_b, so only that file is ticked.
        page.getOnItemLongClickListener().onItemLongClick(page, null, 1, 1); // ticks smb_b
        shadowOf(main).clickMenuItem(R.id.copyToShare);
        // The copy is polled until it has content, because it is written in the background.
        final File copy = new File(SAMBA.share, "Rock/smb_b.m3u");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return copy.length() > 0;
            }
        });
        // Content is compared byte for byte, so the CRLF line end must survive the copy.
        assertEquals("smb://x/3.mp3\r\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        assertFalse(new File(SAMBA.share, "Rock/smb_a.m3u").exists());

        // The copy cleared the ticks: a second Copy says that nothing is ticked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(main).clickMenuItem(R.id.copyToShare);
        AppHost.idle();
        assertEquals(main.getString(R.string.nothing_ticked),
                ((TextView) main.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    // ---- error paths -----------------------------------------------------------------------

    @Test
    public void wrongPasswordAndUnknownShareAreReported() throws Exception {
        browseShareFolderActivity browser = openShareBrowser(AppHost.start(true));
        View form = fragment(browser, "Diag").getView();
        type(form, R.id.input_ip, "127.0.0.1");
        type(form, R.id.input_username, USER);
        // A wrong password makes the share scan fail with a message box instead of the share list.
        type(form, R.id.input_password, "wrong");
        form.findViewById(R.id.input_sharename).requestFocus();
        DialogFragment refusal = (DialogFragment) waitForFragment(browser, "messageBox");
        assertTrue(refusal.getArguments().getString("Message"), refusal.getArguments().getString("Message").startsWith("Logon failure"));
        assertNull(browser.getSupportFragmentManager().findFragmentByTag("showShares"));
        refusal.dismiss();
        AppHost.idle();

        type(form, R.id.input_password, PASSWORD);
        // An unknown share is still accepted by OK, so the browser opens and shows only the up
        // row.
        type(form, R.id.input_sharename, "nomusic");
        form.findViewById(R.id.okbutton).performClick();
        assertEquals(rows("../nomusic"), waitForRows(browser));
        String message = ((DialogFragment) fragment(browser, "messageBox")).getArguments().getString("Message");
        // The message starts with the connection error text followed by address/share/.
        assertTrue(message, message.startsWith(browser.getString(R.string.connection_error) + " 127.0.0.1/nomusic/"));
    }

    @Test
    public void badFolderNamesEmptyFoldersAndAMissingNasFolderWriteNothing() throws Exception {
        setting(R.string.playlistcopy_setting, true);
        File folder = playlists("smb_a.m3u", "smb://x/1.mp3\r\n");
        Activity main = AppHost.start(true);
        browseShareFolderActivity browser = connectedBrowser(main);
        // The folder shown is the share root, where a folder named a+b is refused and nothing is
        // made.
        shadowOf(browser).clickMenuItem(R.id.addfolder);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("a+b");
        dialog.findViewById(R.id.okbutton).performClick();
        assertFalse(new File(SAMBA.share, "a+b").exists());

        // Row 1 is Jazz/, which holds no audio, so accepting the proposed name must write no
        // playlist.
        longPress(browser, 1); // Jazz/, no audio in it
        View named = newPlaylistDialog(browser).getView();
        named.findViewById(R.id.okbutton).performClick();
        AppHost.idle();
        // No own m3u folder was set here, so the check looks in the configured default folder
        // returned by playlists.
        assertFalse(new File(folder, "smb_Jazz.m3u").exists());

        tap(browser, 1);
        shadowOf(browser).clickMenuItem(R.id.set_playlist_default_folder);
        // The NAS playlist folder is deleted on the server after being stored, so the copy has
        // nowhere to go.
        assertTrue(new File(SAMBA.share, "Jazz").delete());
        ListView page = smbPage(main);
        page.getOnItemLongClickListener().onItemLongClick(page, null, 0, 0);
        shadowOf(main).clickMenuItem(R.id.copyToShare);
        AppHost.idle();
        // The copy reports invalid_default and does not recreate Jazz.
        assertEquals(main.getString(R.string.invalid_default),
                ((DialogFragment) fragment((FragmentActivity) main, "messageBox")).getArguments().getString("Message"));
        assertFalse(new File(SAMBA.share, "Jazz").exists());
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Starts the app and taps drawer item 2 (network shares); returns the share browser. */
    static browseShareFolderActivity openShareBrowser(Activity main) {
        // Drawer item 2 opens the share browser; the started intent is checked and then used to
        // build it.
        AppHost.tapDrawer(main, 2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(browseShareFolderActivity.class.getName(), next.getComponent().getClassName());
        browseShareFolderActivity browser = Robolectric.buildActivity(browseShareFolderActivity.class, next).setup().get();
        AppHost.idle();
        return browser;
    }

    /** The share browser with the share details typed into its dialog, showing the share root. */
    static browseShareFolderActivity connectedBrowser(Activity main) throws Exception {
        browseShareFolderActivity browser = openShareBrowser(main);
        View form = fragment(browser, "Diag").getView();
        type(form, R.id.input_ip, "127.0.0.1");
        type(form, R.id.input_servername, "NAS");
        type(form, R.id.input_username, USER);
        type(form, R.id.input_password, PASSWORD);
        type(form, R.id.input_sharename, "music");
        form.findViewById(R.id.okbutton).performClick();
        assertEquals(rows("../music", "Jazz/", "Rock/", "top.mp3"), waitForRows(browser));
        return browser;
    }

    /** Taps a row of the browser; returns the rows shown after, once the listing reloaded. */
    static List<String> tap(browseShareFolderActivity browser, int position) throws Exception {
        // The adapter shown before the tap is kept so the wait can tell the new listing from the
        // old one.
        ListView list = (ListView) browser.findViewById(android.R.id.list);
        ListAdapter before = list.getAdapter();
        list.performItemClick(list.getChildAt(position), position, position);
        return waitForNewRows(browser, before);
    }

    /**
     * Clicks a menu item of the browser and returns the rows once a new adapter replaces the
     * current one.
     */
    static List<String> menu(browseShareFolderActivity browser, int item) throws Exception {
        ListAdapter before = ((ListView) browser.findViewById(android.R.id.list)).getAdapter();
        shadowOf(browser).clickMenuItem(item);
        return waitForNewRows(browser, before);
    }

    static int icon(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Returns the drawable resource id that the row's icon was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    static void longPress(browseShareFolderActivity browser, int position) {
        ListView list = (ListView) browser.findViewById(android.R.id.list);
        // Calls the list's long-click listener with the row view, since the list has no long-press
        // call of its own.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        AppHost.idle();
    }

    /** Turns a switch of the settings screen on or off. */
    static void setting(int key, boolean on) {
        // commit writes synchronously, so the next read in the app already sees the value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(key), on).commit();
    }

    /** Sets the m3u folder as "Set as m3u folder" does, to one other than the default. */
    static void ownM3uFolder() {
        File lists = new File(Environment.getExternalStorageDirectory(), "Lists");
        lists.mkdirs();
        // The folder is stored with a trailing slash, as the app's own path strings have.
        new SelectionPreferenceActivity().setM3uExportFolder(RuntimeEnvironment.getApplication(), lists + "/");
    }

    /** Writes playlist files (name, content, ...) into the app's playlist folder. */
    static File playlists(String... namesAndContents) throws Exception {
        File folder = new File(new SelectionPreferenceActivity().getM3uExportFolder(RuntimeEnvironment.getApplication()));
        folder.mkdirs();
        // Arguments are read in pairs, even index as file name and odd index as content.
        for (int i = 0; i < namesAndContents.length; i += 2) {
            Files.write(new File(folder, namesAndContents[i]).toPath(), namesAndContents[i + 1].getBytes("UTF-8"));
        }
        return folder;
    }

    /** Shows the SMB page of the main screen (the last one without Poweramp); returns its list. */
    static ListView smbPage(Activity main) {
        ((ViewPager) main.findViewById(R.id.viewpagercontainer)).setCurrentItem(2);
        AppHost.idle();
        // The page's fragment is found among the activity's fragments after the pager moved to
        // page 2 and the looper ran.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof SmbPlaylistFragment) {
                return (ListView) f.getView().findViewById(R.id.grid);
            }
        }
        throw new AssertionError("no SMB page");
    }

    static void drag(ListView list, int action, int row, ClipData data) {
        View target = list.getChildAt(row);
        // The event is placed 5 pixels inside the target row's top-left corner so the list maps it
        // to that row.
        list.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(target.getLeft() + 5)
                .setY(target.getTop() + 5).setClipData(data).build());
    }

    /** Taps "new playlist" in the dialog a long-press opened; returns the name dialog. */
    static Fragment newPlaylistDialog(browseShareFolderActivity browser) {
        // The dialog opened by the long-press has the tag sharediag; its new playlist button opens
        // the name dialog tagged NewDiag.
        fragment(browser, "sharediag").getView().findViewById(R.id.new_playlist_dialog).performClick();
        AppHost.idle();
        return fragment(browser, "NewDiag");
    }

    /**
     * Fails with the tag as message when no fragment has that tag.
     */
    static Fragment fragment(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    /**
     * Waits until a fragment with the tag is attached, then returns it through fragment.
     */
    static Fragment waitForFragment(final FragmentActivity activity, final String tag) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
        return fragment(activity, tag);
    }

    /** The rows the browser shows, once its listing has loaded. */
    static List<String> waitForRows(browseShareFolderActivity browser) throws Exception {
        return waitForNewRows(browser, null);
    }

    /**
     * Waits for an adapter that is set, differs from before and has at least one row, so a listing
     * with no rows runs into the timeout.
     */
    static List<String> waitForNewRows(browseShareFolderActivity browser, final ListAdapter before) throws Exception {
        final ListView list = (ListView) browser.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter() != before && list.getAdapter().getCount() > 0;
            }
        });
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are compared through String.valueOf, so rows must match the adapter items'
            // string forms.
            names.add(String.valueOf(adapter.getItem(i)));
        }
        return names;
    }

    /**
     * Builds a mutable list so it can be compared with equals against the lists read from adapters
     * and files.
     */
    static List<String> rows(String... names) {
        List<String> list = new ArrayList<>();
        for (String n : names) {
            list.add(n);
        }
        return list;
    }

    /** Runs the main looper until the condition holds (background SMB work finishes). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Uses a 30 second wall-clock deadline; each loop idles the main looper so results posted
        // by background work are delivered.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHost.idle();
        }
        // A last idle runs what was posted by the step that made the condition true.
        AppHost.idle();
    }

    static void type(View form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }
}
