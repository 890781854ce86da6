/*
 * Round-trips metadata through the three tag editors under Robolectric. Each test copies a sample
 * audio file into its own temporary folder, sets fields through one editor instance, then reads
 * them back through a second instance and compares. Every setter is expected to return null on
 * success. The MP3 test also sets a popularity rating twice for the same owner, and the later call
 * must win. The last test shows the two ways the editors report a file holding text instead of
 * audio.
 */
package com.weldelix.newplaylistmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The three tag editors read back what they wrote, and refuse what they can't read. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorsTest {

    /**
     * JUnit makes a fresh empty directory before each test and deletes it afterwards, so files
     * written by one test are never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Works on a copy named as inside dir, so the bundled resource stays unchanged between tests;
     * a missing resource makes the test fail here at the copy.
     */
    static File copyAudio(File dir, String name, String as) throws Exception {
        File target = new File(dir, as);
        try (InputStream in = TagEditorsTest.class.getResourceAsStream("/audio/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /**
     * new File(URI) accepts only a file-scheme URI, so this needs the test resources to lie as
     * plain files on disk and would throw for a resource inside a jar.
     */
    static byte[] cover() throws Exception {
        return Files.readAllBytes(new File(TagEditorsTest.class.getResource("/audio/cover.png").toURI()).toPath());
    }

    @Test
    public void mp3EditorWritesAndReadsBackTagsRatingAndCover() throws Exception {
        File mp3 = copyAudio(folder.getRoot(), "tone.mp3", "song.mp3");
        Mp3TagEditor editor = new Mp3TagEditor();

        // The file has no tag: the first setter creates one, the others then write into it.
        assertNull(editor.setTitle(mp3, "Blue Tone"));
        assertNull(editor.setGenre(mp3, "Jazz"));
        assertNull(editor.setArtist(mp3, "The Sines"));
        assertNull(editor.setAlbum(mp3, "Tests"));
        assertNull(editor.setYear(mp3, "1999"));
        assertNull(editor.setComposers(mp3, new String[]{"Ann", "Bob"}));
        assertNull(editor.setPopularityFrame(mp3, "me@example.com", 128, 3));
        // A second rating by the same owner replaces the first.
        assertNull(editor.setPopularityFrame(mp3, "me@example.com", 196, 4));
        assertNull(editor.setAlbumArt(mp3, cover()));

        // Reading through a new instance keeps state held by the writing editor out of the result.
        Mp3TagEditor reader = new Mp3TagEditor();
        assertEquals("Blue Tone", reader.getTitle(mp3));
        assertEquals("The Sines", reader.getArtist(mp3));
        assertEquals("Tests", reader.getAlbum(mp3));
        assertEquals("1999", reader.getYear(mp3));
        assertEquals("Jazz", reader.getGenre(mp3));
        // The two composers given as an array come back as one string joined by a comma and a
        // space.
        assertEquals("Ann, Bob", reader.getComposers(mp3));
        // The expected pair comes from the second rating call (196 with count 4); 128 or 3 here
        // would mean the first rating survived.
        assertEquals(Integer.valueOf(196), reader.getPopularity2(mp3));
        assertEquals(4, reader.getPlayCount2(mp3));
        assertNotNull(reader.getAlbumArt(mp3));
    }

    @Test
    public void mp4EditorWritesAndReadsBackTagsRatingAndCover() throws Exception {
        File m4a = copyAudio(folder.getRoot(), "tone.m4a", "song.m4a");
        Mp4TagEditor editor = new Mp4TagEditor();

        assertNull(editor.setTitle(m4a, "Blue Tone"));
        assertNull(editor.setArtist(m4a, "The Sines"));
        assertNull(editor.setAlbum(m4a, "Tests"));
        assertNull(editor.setYear(m4a, "1999"));
        assertNull(editor.setRating(m4a, 4));
        assertNull(editor.setArtwork(m4a, cover()));

        Mp4TagEditor reader = new Mp4TagEditor();
        assertEquals("Blue Tone", reader.getTitle(m4a));
        assertEquals("The Sines", reader.getArtist(m4a));
        assertEquals("Tests", reader.getAlbum(m4a));
        assertEquals("1999", reader.getYear(m4a));
        assertEquals(Integer.valueOf(4), reader.getRating(m4a));
        assertNotNull(reader.getArtwork(m4a));
    }

    @Test
    public void flacEditorWritesAndReadsBackTagsRatingAndCover() throws Exception {
        File flac = copyAudio(folder.getRoot(), "tone.flac", "song.flac");
        FlacTagEditor editor = new FlacTagEditor();

        assertNull(editor.setTitle(flac, "Blue Tone"));
        assertNull(editor.setArtist(flac, "The Sines"));
        assertNull(editor.setAlbum(flac, "Tests"));
        assertNull(editor.setYear(flac, "1999"));
        // The flac rating goes in as 80 and must read back as exactly 80, while the mp4 test
        // writes 4, so each editor is checked on its own number.
        assertNull(editor.setRating(flac, 80));
        assertNull(editor.setArtwork(flac, cover()));

        FlacTagEditor reader = new FlacTagEditor();
        assertEquals("Blue Tone", reader.getTitle(flac));
        assertEquals("The Sines", reader.getArtist(flac));
        assertEquals("Tests", reader.getAlbum(flac));
        assertEquals("1999", reader.getYear(flac));
        assertEquals(80, reader.getRating(flac));
        assertNotNull(reader.loadArtwork(flac));
    }

    @Test
    public void editorsRefuseFilesTheyCannotRead() throws Exception {
        // newFile makes an empty file with the extension under test, and the text written next
        // gives it content that is not audio.
        File notMp3 = folder.newFile("text.mp3");
        Files.write(notMp3.toPath(), "not audio at all".getBytes("UTF-8"));
        // The mp3 editor reports the failure as its result.
        assertNotNull(new Mp3TagEditor().setGenre(notMp3, "Jazz"));

        File notM4a = folder.newFile("text.m4a");
        Files.write(notM4a.toPath(), "not audio at all".getBytes("UTF-8"));
        File notFlac = folder.newFile("text.flac");
        Files.write(notFlac.toPath(), "not audio at all".getBytes("UTF-8"));
        // The mp4 and flac editors throw the read error to their caller.
        try {
            // fail runs only if setTitle returns without throwing, and the catch takes only
            // CannotReadException, so any other exception still fails the test.
            new Mp4TagEditor().setTitle(notM4a, "x");
            fail("mp4 editor wrote to a file it cannot read");
        } catch (org.jaudiotagger.audio.exceptions.CannotReadException expected) {
        }
        try {
            new FlacTagEditor().setTitle(notFlac, "x");
            fail("flac editor wrote to a file it cannot read");
        } catch (org.jaudiotagger.audio.exceptions.CannotReadException expected) {
        }
    }
}
