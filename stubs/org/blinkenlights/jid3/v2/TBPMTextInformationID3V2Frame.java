/*
 * Stand-in for JID3's TBPM frame (JID3 is not served here): holds the beats per minute;
 * ID3V2_3_0Tag hands them on to jaudiotagger.
 */
package org.blinkenlights.jid3.v2;

public class TBPMTextInformationID3V2Frame extends ID3V2Frame {

    private int beatsPerMinute;

    public TBPMTextInformationID3V2Frame(int beatsPerMinute) {
        this.beatsPerMinute = beatsPerMinute;
    }

    public int getBeatsPerMinute() {
        return beatsPerMinute;
    }

    public void setBeatsPerMinute(int beatsPerMinute) {
        this.beatsPerMinute = beatsPerMinute;
    }
}
