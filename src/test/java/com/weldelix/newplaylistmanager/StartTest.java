/*
 * Drives the app's start through AppHost with storage permission granted or refused, and checks
 * what comes of each. The granted case first writes one playlist with one member into the media
 * store's playlist tables. It then checks that the main activity's pager holds three pages and
 * that its list shows that playlist by name. The refused case expects AppHost.start to hand back
 * no activity.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: storage permission granted → the main screen; refused → the app closes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void grantedStartShowsPagesAndAndroidPlaylists() throws Exception {
        AppHost.mediaStore(AppHost.musicFolder());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        // insert returns the new playlist's URI, and its last path segment is the playlist id. The
        // members URI below is built from that id, so the two inserts must run in this order.
        Uri playlist = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        ContentValues member = new ContentValues();
        // The member row points at audio id 1 with play order 1, so the playlist only has a member
        // if the store filled by AppHost.mediaStore holds a track with that id.
        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, 1);
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(playlist.getLastPathSegment())), member);

        Activity main = AppHost.start(true);

        assertTrue(main instanceof Playlist_Fragment_Activity);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpagercontainer);
        // Without Poweramp: Android, m3u and smb pages.
        assertEquals(3, pager.getAdapter().getCount());
        // findViewById on the pager returns the first R.id.grid among its pages. The assertions
        // take that to be the Android playlists page, whose adapter should hold exactly the one
        // playlist inserted above.
        ListView list = (ListView) pager.findViewById(R.id.grid);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Road Trip", ((TextView) row.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void refusedStartClosesTheApp() {
        Activity main = AppHost.start(false);
        assertNull(main);
    }
}
