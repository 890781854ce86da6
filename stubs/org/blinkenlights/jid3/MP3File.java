/*
 * Stand-in for JID3's MP3File (JID3 is not served here). It hands the work on to jaudiotagger's
 * MP3File, opened on first use; the ID3v2 tag is always handed out as a v2.3 copy.
 */
package org.blinkenlights.jid3;

import java.io.File;

import org.blinkenlights.jid3.v2.ID3V2Tag;
import org.blinkenlights.jid3.v2.ID3V2_3_0Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;

public class MP3File {

    private final File file;
    private org.jaudiotagger.audio.mp3.MP3File mp3;
    private ID3V2Tag tag;

    public MP3File(File file) {
        this.file = file;
    }

    private org.jaudiotagger.audio.mp3.MP3File open() throws ID3Exception {
        if (mp3 == null) {
            try {
                mp3 = new org.jaudiotagger.audio.mp3.MP3File(file);
            } catch (Exception e) {
                throw new ID3Exception("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
        return mp3;
    }

    /** Null when the file has no ID3v2 tag, else a v2.3 copy of it. */
    public ID3V2Tag getID3V2Tag() throws ID3Exception {
        AbstractID3v2Tag v2 = open().getID3v2Tag();
        return v2 == null ? null : new ID3V2_3_0Tag(v2);
    }

    public void setID3Tag(ID3V2Tag tag) {
        this.tag = tag;
    }

    /** Sets the tag given to setID3Tag on the file and writes it. */
    public void sync() throws ID3Exception {
        org.jaudiotagger.audio.mp3.MP3File f = open();
        try {
            if (tag != null) {
                f.setID3v2Tag(tag.getBackingTag());
            }
            f.commit();
        } catch (Exception e) {
            throw new ID3Exception("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }
}
