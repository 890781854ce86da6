/*
 * Stand-in for JID3's ID3Exception (JID3 is not served here); the stand-in hands the work on to
 * jaudiotagger and wraps its errors in this exception.
 */
package org.blinkenlights.jid3;

public class ID3Exception extends Exception {

    public ID3Exception(String message) {
        super(message);
    }

    public ID3Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
