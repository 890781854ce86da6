/*
 * Stand-in for JID3's ID3V2Tag (JID3 is not served here). It hands the work on to a jaudiotagger
 * ID3v23Tag; the text fields go through jaudiotagger's FieldKey.
 */
package org.blinkenlights.jid3.v2;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v23Tag;

public abstract class ID3V2Tag {

    final ID3v23Tag tag;

    ID3V2Tag(ID3v23Tag tag) {
        this.tag = tag;
    }

    /** The jaudiotagger tag this one writes through to. */
    public ID3v23Tag getBackingTag() {
        return tag;
    }

    /** The frames this tag holds that the stand-in knows (TCOM, TBPM, TPE2, POPM, APIC). */
    public abstract ID3V2Frame[] getFrames();

    String get(FieldKey key) {
        String value = tag.getFirst(key);
        return value == null || value.isEmpty() ? null : value;
    }

    void set(FieldKey key, String value) throws ID3Exception {
        try {
            if (value == null || value.isEmpty()) {
                tag.deleteField(key);
            } else {
                tag.setField(key, value);
            }
        } catch (Exception e) {
            throw new ID3Exception(e.getMessage(), e);
        }
    }

    /** The leading digits of the field as a number, else 0. */
    int getNumber(FieldKey key) {
        String value = get(key);
        int end = 0;
        while (value != null && end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 || end > 9 ? 0 : Integer.parseInt(value.substring(0, end));
    }

    public String getArtist() {
        return get(FieldKey.ARTIST);
    }

    public void setArtist(String artist) throws ID3Exception {
        set(FieldKey.ARTIST, artist);
    }

    public String getTitle() {
        return get(FieldKey.TITLE);
    }

    public void setTitle(String title) throws ID3Exception {
        set(FieldKey.TITLE, title);
    }

    public String getAlbum() {
        return get(FieldKey.ALBUM);
    }

    public void setAlbum(String album) throws ID3Exception {
        set(FieldKey.ALBUM, album);
    }

    public String getGenre() {
        return get(FieldKey.GENRE);
    }

    public void setGenre(String genre) throws ID3Exception {
        set(FieldKey.GENRE, genre);
    }

    public String getComment() {
        return get(FieldKey.COMMENT);
    }

    public void setComment(String comment) throws ID3Exception {
        set(FieldKey.COMMENT, comment);
    }

    public int getYear() {
        return getNumber(FieldKey.YEAR);
    }

    public void setYear(int year) throws ID3Exception {
        set(FieldKey.YEAR, Integer.toString(year));
    }

    public int getTrackNumber() {
        return getNumber(FieldKey.TRACK);
    }

    public void setTrackNumber(int trackNumber) throws ID3Exception {
        set(FieldKey.TRACK, Integer.toString(trackNumber));
    }
}
