/*
 * Stand-in for JID3's TPE2 frame (JID3 is not served here): holds the album artist; ID3V2_3_0Tag
 * hands it on to jaudiotagger.
 */
package org.blinkenlights.jid3.v2;

public class TPE2TextInformationID3V2Frame extends ID3V2Frame {

    private String bandOrchestraAccompaniment;

    public TPE2TextInformationID3V2Frame(String bandOrchestraAccompaniment) {
        this.bandOrchestraAccompaniment = bandOrchestraAccompaniment;
    }

    public String getBandOrchestraAccompaniment() {
        return bandOrchestraAccompaniment;
    }

    public void setBandOrchestraAccompaniment(String bandOrchestraAccompaniment) {
        this.bandOrchestraAccompaniment = bandOrchestraAccompaniment;
    }
}
