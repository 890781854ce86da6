/*
 * Stand-in for LicenseView (com.larswerkman:LicenseView, not served here). A vertical list that
 * shows, for each <license name="..." text="..."/> entry of an XML resource, the name and the text.
 */
package com.larswerkman.licenseview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseView extends LinearLayout {

    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLicenses(int xmlRes) throws Resources.NotFoundException, XmlPullParserException, IOException {
        removeAllViews();
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "license".equals(parser.getName())) {
                    addText(parser.getAttributeValue(null, "name"), Typeface.BOLD);
                    addText(parser.getAttributeValue(null, "text"), Typeface.NORMAL);
                }
            }
        } finally {
            parser.close();
        }
    }

    private void addText(String text, int style) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(null, style);
        view.setPadding(0, style == Typeface.BOLD ? 16 : 0, 0, 0);
        addView(view);
    }
}
