/*
 * Shows the entries of a network share as rows with an icon and the entry's name; unlike the local
 * folder adapter it has no checkboxes or selection state. Each getView reuses a TrackRowHolder
 * kept in the row's tag and sets the icon, the optional text color and the name.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShareFolderAdapter  extends ArrayAdapter<List> {
    private List<String> items = new ArrayList<String>();

    private Context context;
    private SelectionPreferenceActivity preferences;
    private final static String adapterName = "browseShareFolderAdapter";
    private MediaStoreHelper folderChecker;

    private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();

    public ShareFolderAdapter(Context context, List items) {
        super(context, R.layout.list_folder_files_row, items);
        this.preferences = new SelectionPreferenceActivity();
        this.folderChecker = new MediaStoreHelper();
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Local holder, found in the view tag when a row is recycled.
        TrackRowHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_folder_files_row, parent, false);

            holder = new TrackRowHolder();
            holder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
            holder.durationView = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (TrackRowHolder) convertView.getTag();
        }



        // The icon is set on every bind, since a recycled row may still show another entry's icon.
        Integer id = getIconResource(position);
        holder.albumArtView.setImageResource(id);

        // With the new-background preference on, the text color is a preference string parsed as a
        // decimal int, so a non-numeric value throws NumberFormatException.
        if (preferences.isBackgroundNewSelected(context)) {
            String colorString = preferences.getTextViewLarge(context);
            int colorInt = Integer.parseInt(colorString);
            holder.durationView.setTextColor(colorInt);
        }

        String filename = items.get(position);
        holder.durationView.setText(filename);

        return convertView;
    }

    /**
     * Audio files get the "playlist" drawable and everything else "folder_network", both found by
     * name in this app's package.
     */
    public Integer getIconResource(int position) {
        Integer id;
        Resources r = context.getResources();
        String toplayHashName;

        boolean isAudioFile = folderChecker.isAudioFile(items.get(position));

        if (isAudioFile) {
            toplayHashName = "playlist";
            id = r.getIdentifier(toplayHashName, "drawable", context.getPackageName());
        } else {
            toplayHashName = "folder_network";
            id = r.getIdentifier(toplayHashName, "drawable", context.getPackageName());
        }
        return id;
    }

}
