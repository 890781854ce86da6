/*
 * Stand-in for JID3's ID3V2_3_0Tag (JID3 is not served here). It hands the work on to a jaudiotagger
 * ID3v23Tag: TBPM, TPE2 and TCOM through FieldKey, POPM and APIC as jaudiotagger frames.
 */
package org.blinkenlights.jid3.v2;

import java.util.ArrayList;
import java.util.List;

import org.blinkenlights.jid3.ID3Exception;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v23Frame;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPOPM;

public class ID3V2_3_0Tag extends ID3V2Tag {

    public ID3V2_3_0Tag() {
        super(new ID3v23Tag());
    }

    /** A v2.3 copy of a tag read by jaudiotagger. */
    public ID3V2_3_0Tag(AbstractID3v2Tag source) {
        super(source instanceof ID3v23Tag ? new ID3v23Tag((ID3v23Tag) source) : new ID3v23Tag(source));
    }

    public TBPMTextInformationID3V2Frame getTBPMTextInformationFrame() {
        return get(FieldKey.BPM) == null ? null : new TBPMTextInformationID3V2Frame(getNumber(FieldKey.BPM));
    }

    public void setTBPMTextInformationFrame(TBPMTextInformationID3V2Frame frame) throws ID3Exception {
        set(FieldKey.BPM, Integer.toString(frame.getBeatsPerMinute()));
    }

    public TPE2TextInformationID3V2Frame getTPE2TextInformationFrame() {
        String value = get(FieldKey.ALBUM_ARTIST);
        return value == null ? null : new TPE2TextInformationID3V2Frame(value);
    }

    public void setTPE2TextInformationFrame(TPE2TextInformationID3V2Frame frame) throws ID3Exception {
        set(FieldKey.ALBUM_ARTIST, frame.getBandOrchestraAccompaniment());
    }

    public TCOMTextInformationID3V2Frame getTCOMTextInformationFrame() {
        String value = get(FieldKey.COMPOSER);
        return value == null ? null : new TCOMTextInformationID3V2Frame(value.split("/"));
    }

    /** The composers are stored in one TCOM frame, joined with "/". */
    public void setTCOMTextInformationFrame(TCOMTextInformationID3V2Frame frame) throws ID3Exception {
        StringBuilder joined = new StringBuilder();
        for (String composer : frame.getComposers()) {
            if (composer != null && !composer.trim().isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(composer.trim());
            }
        }
        set(FieldKey.COMPOSER, joined.toString());
    }

    private List<FrameBodyPOPM> popmBodies() {
        List<FrameBodyPOPM> bodies = new ArrayList<>();
        for (TagField field : tag.getFields("POPM")) {
            bodies.add((FrameBodyPOPM) ((AbstractID3v2Frame) field).getBody());
        }
        return bodies;
    }

    /** Never null. */
    public POPMID3V2Frame[] getPOPMFrames() {
        List<POPMID3V2Frame> frames = new ArrayList<>();
        for (FrameBodyPOPM body : popmBodies()) {
            frames.add(new POPMID3V2Frame(body.getEmailToUser(), (int) body.getRating(), (int) body.getCounter()));
        }
        return frames.toArray(new POPMID3V2Frame[0]);
    }

    /** Replaces a POPM frame with the same e-mail. */
    public void addPOPMFrame(POPMID3V2Frame frame) throws ID3Exception {
        removePOPMFrame(frame.getEmail());
        try {
            tag.addField(newFrame("POPM", new FrameBodyPOPM(frame.getEmail(), frame.getPopularity(), frame.getPlayCount())));
        } catch (Exception e) {
            throw new ID3Exception(e.getMessage(), e);
        }
    }

    /** Removes the POPM frames whose e-mail is the one given. */
    public void removePOPMFrame(String email) {
        List<TagField> kept = new ArrayList<>();
        for (FrameBodyPOPM body : popmBodies()) {
            if (!java.util.Objects.equals(body.getEmailToUser(), email)) {
                kept.add(newFrame("POPM", body));
            }
        }
        tag.removeFrame("POPM");
        if (!kept.isEmpty()) {
            tag.setFrame("POPM", kept);
        }
    }

    /** Never null. The frames write through to the pictures of this tag. */
    public APICID3V2Frame[] getAPICFrames() {
        List<APICID3V2Frame> frames = new ArrayList<>();
        for (TagField field : tag.getFields("APIC")) {
            frames.add(new APICID3V2Frame((FrameBodyAPIC) ((AbstractID3v2Frame) field).getBody()));
        }
        return frames.toArray(new APICID3V2Frame[0]);
    }

    public void addAPICFrame(APICID3V2Frame frame) throws ID3Exception {
        try {
            tag.addField(newFrame("APIC", frame.body));
        } catch (Exception e) {
            throw new ID3Exception(e.getMessage(), e);
        }
    }

    @Override
    public ID3V2Frame[] getFrames() {
        List<ID3V2Frame> frames = new ArrayList<>();
        ID3V2Frame[] single = {getTCOMTextInformationFrame(), getTBPMTextInformationFrame(), getTPE2TextInformationFrame()};
        for (ID3V2Frame frame : single) {
            if (frame != null) {
                frames.add(frame);
            }
        }
        java.util.Collections.addAll(frames, getPOPMFrames());
        java.util.Collections.addAll(frames, getAPICFrames());
        return frames.toArray(new ID3V2Frame[0]);
    }

    private static ID3v23Frame newFrame(String id, org.jaudiotagger.tag.id3.AbstractTagFrameBody body) {
        ID3v23Frame frame = new ID3v23Frame(id);
        frame.setBody(body);
        return frame;
    }
}
