/*
 * Stand-in for JID3's APIC frame (JID3 is not served here). It wraps a jaudiotagger APIC frame body,
 * so a frame got from a tag writes through to that tag's picture.
 */
package org.blinkenlights.jid3.v2;

import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;

public class APICID3V2Frame extends ID3V2Frame {

    public enum PictureType {
        FrontCover(3);

        final byte value;

        PictureType(int value) {
            this.value = (byte) value;
        }
    }

    final FrameBodyAPIC body;

    APICID3V2Frame(FrameBodyAPIC body) {
        this.body = body;
    }

    /** A null mime type is taken from the picture bytes, else image/png. */
    public APICID3V2Frame(String mimeType, PictureType pictureType, String description, byte[] pictureData) {
        if (mimeType == null && pictureData != null) {
            mimeType = ImageFormats.getMimeTypeForBinarySignature(pictureData);
        }
        body = new FrameBodyAPIC(TextEncoding.ISO_8859_1, mimeType == null ? ImageFormats.MIME_TYPE_PNG : mimeType,
                pictureType.value, description == null ? "" : description, pictureData);
    }

    public byte[] getPictureData() {
        return body.getImageData();
    }

    public void setPictureData(byte[] pictureData) {
        body.setImageData(pictureData);
        String mimeType = pictureData == null ? null : ImageFormats.getMimeTypeForBinarySignature(pictureData);
        if (mimeType != null) {
            body.setMimeType(mimeType);
        }
    }
}
