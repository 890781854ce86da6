/*
 * Stand-in for JID3's ID3V2Frame (JID3 is not served here): the base of the frame holders, whose
 * values the stand-in tag hands on to jaudiotagger.
 */
package org.blinkenlights.jid3.v2;

public abstract class ID3V2Frame {
}
