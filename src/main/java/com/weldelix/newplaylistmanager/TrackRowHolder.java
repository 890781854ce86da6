/*
 * Holds references to the widgets of one track list row so they can be set through public fields
 * without repeated lookups.
 */
package com.weldelix.newplaylistmanager;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class TrackRowHolder {

        public TextView artistView;
        public TextView titleView;
        public TextView durationView;
        public TextView genreView;
        public CheckBox checkBox;
        public ImageButton menuButton;
        public TextView yearView;
        public TextView composerView;
        public ImageView albumArtView;


    /**
     * This is the only accessor, and it returns the public checkBox field unchanged.
     */
    public CheckBox getCheckBox() {
        return checkBox;
    }
}
