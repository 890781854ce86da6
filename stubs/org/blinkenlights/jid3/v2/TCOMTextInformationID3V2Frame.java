/*
 * Stand-in for JID3's TCOM frame (JID3 is not served here): holds the composers; ID3V2_3_0Tag hands
 * them on to jaudiotagger.
 */
package org.blinkenlights.jid3.v2;

public class TCOMTextInformationID3V2Frame extends ID3V2Frame {

    private String[] composers;

    public TCOMTextInformationID3V2Frame(String[] composers) {
        this.composers = composers;
    }

    public String[] getComposers() {
        return composers;
    }

    public void setComposers(String[] composers) {
        this.composers = composers;
    }
}
