/*
 * Checks the conversions between a 0 to 5 star level and the 0 to 255 tag scale, counting of
 * entries in an m3u file, and how playlist names are turned into smb playlist names. The file
 * tests run under Robolectric, so external storage and the app's resources are available without a
 * device.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The rating scale conversions and the playlist-file helpers that need no screen. */
@RunWith(RobolectricTestRunner.class)
public class RatingsAndPlaylistFilesTest {

    @Test
    public void starLevelsMapToTheTagScaleAndBack() {
        MediaStoreHelper helper = new MediaStoreHelper();
        // Each index is a star count: every star level 0..5 must give this tag value and convert
        // back to the same star level.
        int[] tagValues = {0, 1, 64, 128, 196, 255};
        for (int star = 0; star <= 5; star++) {
            assertEquals(tagValues[star], helper.fromStarLevel(star));
            assertEquals(star, helper.toStarLevel(helper.fromStarLevel(star)));
        }
        // Values above 5 are on the 0..255 scale; anything out of range gives no stars.
        assertEquals(1, helper.toStarLevel(30));
        // Worked cases between the table values: 150 lies between 128 (3 stars) and 196 (4 stars)
        // and gives 3, and 30 lies between 1 and 64 and gives 1.
        assertEquals(3, helper.toStarLevel(150));
        assertEquals(5, helper.toStarLevel(250));
        assertEquals(0, helper.toStarLevel(-4));
        // A star level above 5 gives tag value 0 rather than an out-of-scale number.
        assertEquals(0, helper.fromStarLevel(9));
    }

    @Test
    public void m3uEntriesAreCountedWithoutComments() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The file goes in the folder named by R.string.default_folder under external storage,
        // which is where countEntriesInM3u is expected to look.
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.default_folder));
        folder.mkdirs();
        // Five lines, three starting with '#', so only the two path lines count and the expected
        // result is 2.
        Files.write(new File(folder, "mix.m3u").toPath(),
                "#EXTM3U\n#EXTINF:3,A - B\n/music/a.mp3\n#EXTINF:4,C - D\n/music/c.mp3\n".getBytes("UTF-8"));

        PlaylistFileManager manager = new PlaylistFileManager();
        assertEquals(2, manager.countEntriesInM3u(context, "mix.m3u"));
        // A file that does not exist gives 0 rather than an exception.
        assertEquals(0, manager.countEntriesInM3u(context, "missing.m3u"));
        // The parent folder holds no mix.m3u, so 0 holds whether a name leaving the folder is
        // refused or simply not found.
        assertEquals(0, manager.countEntriesInM3u(context, "../mix.m3u"));
    }

    @Test
    public void smbPlaylistNamesGetPrefixSuffixAndNoSpaces() {
        PlaylistFileManager manager = new PlaylistFileManager();
        // The space becomes an underscore, and the name gets the smb_ prefix and the .m3u suffix.
        assertEquals("smb_My_List.m3u", manager.toSmbPlaylistName("My List"));
        // A name that already starts with smb_ is returned unchanged, without the .m3u suffix
        // added.
        assertEquals("smb_x", manager.toSmbPlaylistName("smb_x"));
        // Converting twice gives the same result as converting once.
        assertEquals("smb_My_List.m3u", manager.toSmbPlaylistName(manager.toSmbPlaylistName("My List")));
    }
}
