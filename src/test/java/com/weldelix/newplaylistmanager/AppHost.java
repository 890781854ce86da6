package com.weldelix.newplaylistmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.c.a.player.PlayerContract;

import standin.MediaStoreProvider;
import standin.PowerampPlayerService;
import standin.PowerampProvider;

/**
 * The host's part, for the tests and the launcher: the MediaStore stand-in over a music folder,
 * the Poweramp player when asked for, the storage permission granted when the app asks for it,
 * and the start through startUp.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Copies the test audio into Music/ on the emulated storage, tagged as an album each. */
    public static File musicFolder() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        String[][] songs = {
                {"tone.mp3", "first.mp3", "First Song", "Alpha", "Sines", "1"},
                {"tone.mp3", "second.mp3", "Second Song", "Alpha", "Sines", "2"},
                {"tone.m4a", "third.m4a", "Third Song", "Beta", "Waves", "1"},
                {"tone.flac", "fourth.flac", "Fourth Song", "Gamma", "Waves", "1"},
        };
        for (String[] song : songs) {
            File target = new File(music, song[1]);
            try (InputStream in = AppHost.class.getResourceAsStream("/audio/" + song[0])) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            AudioFile audio = AudioFileIO.read(target);
            Tag tag = audio.getTagOrCreateAndSetDefault();
            tag.setField(FieldKey.TITLE, song[2]);
            tag.setField(FieldKey.ALBUM, song[3]);
            tag.setField(FieldKey.ARTIST, song[4]);
            tag.setField(FieldKey.TRACK, song[5]);
            tag.setField(FieldKey.YEAR, "2001");
            audio.commit();
        }
        return music;
    }

    /** Registers the MediaStore stand-in for "media" and scans the folder into it. */
    public static MediaStoreProvider mediaStore(File folder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.scan(folder);
        return provider;
    }

    /**
     * Installs the Poweramp player: its package in the package manager, its provider stand-in for
     * "com.maxmpz.audioplayer.data" with the folder scanned into its library, and its player
     * service as the one service that takes the API_COMMAND intent. Call it before start.
     */
    public static PowerampProvider poweramp(File folder) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo player = new PackageInfo();
        player.packageName = PowerampProvider.PACKAGE;
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = PowerampProvider.PACKAGE;
        packages.installPackage(player);
        ServiceInfo service = new ServiceInfo();
        service.packageName = PowerampProvider.PACKAGE;
        service.name = PlayerContract.playerComponent.getClassName();
        service.applicationInfo = player.applicationInfo;
        service.exported = true;
        packages.addOrUpdateService(service);
        IntentFilter commands = new IntentFilter(PowerampPlayerService.ACTION_API_COMMAND);
        commands.addDataScheme("content");
        commands.addDataAuthority(PowerampProvider.AUTHORITY, null);
        packages.addIntentFilterForService(PlayerContract.playerComponent, commands);
        PowerampProvider provider = Robolectric.setupContentProvider(PowerampProvider.class, PowerampProvider.AUTHORITY);
        provider.scan(folder);
        return provider;
    }

    /** Taps the drawer row at an adapter position as a finger would (down, then up). */
    public static void tapDrawer(Activity main, int position) {
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
        drawer.scrollToPosition(position);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(drawer.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(drawer.getHeight(), View.MeasureSpec.EXACTLY));
        drawer.layout(drawer.getLeft(), drawer.getTop(), drawer.getRight(), drawer.getBottom());
        View row = drawer.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Installs another player, one that takes "play from search" intents. */
    public static void searchPlayer() {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH), player);
    }

    /**
     * Starts the app through startUp as the launcher does; grants or refuses the storage
     * permission when the app asks. Returns the activity startUp opened, or null.
     */
    public static Activity start(boolean grant) {
        // Nothing is granted before the user answers the app's request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each test is a new device with its own storage folder, but FileProvider keeps the
        // folders of the first one it saw in a static cache: forget them.
        try {
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<startUp> controller = Robolectric.buildActivity(startUp.class).setup();
        startUp first = controller.get();
        ShadowActivity shadow = shadowOf(first);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null) {
            if (grant) {
                shadowOf(first.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        // The permission request itself is an activity start; the app's own start follows it.
        Intent next = shadow.getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadow.getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        Activity main = Robolectric.buildActivity(Playlist_Fragment_Activity.class, next).setup().get();
        idle();
        return main;
    }

    /** Runs what the app posted to the main thread, giving background loads time to finish. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
