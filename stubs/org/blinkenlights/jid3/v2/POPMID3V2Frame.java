/*
 * Stand-in for JID3's POPM frame (JID3 is not served here): holds e-mail, popularity (0-255) and
 * play count; ID3V2_3_0Tag hands them on to jaudiotagger's POPM frame.
 */
package org.blinkenlights.jid3.v2;

public class POPMID3V2Frame extends ID3V2Frame {

    private String email;
    private int popularity;
    private int playCount;

    public POPMID3V2Frame(String email, int popularity, int playCount) {
        setPopularity(email, popularity, playCount);
    }

    public void setPopularity(String email, int popularity, int playCount) {
        this.email = email;
        this.popularity = popularity;
        this.playCount = playCount;
    }

    public String getEmail() {
        return email;
    }

    public int getPopularity() {
        return popularity;
    }

    public int getPlayCount() {
        return playCount;
    }
}
