/*
 * Supplies grid cells for a GridView-style list. The base class is given no cursor, no layout and
 * no column mapping, so all view work happens in getView. It inflates grid_item once per recycled
 * view and caches the image and text views in a TrackRowHolder stored as the view's tag.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class GridCursorAdapter extends SimpleCursorAdapter {

    /**
     * Constructor
     *
     * @param context           The context
     */
    public GridCursorAdapter(Context context) {
        // A layout id of -1 with empty from and to arrays means the base class binds no columns
        // itself.
        super(context, -1, (android.database.Cursor) null, new String[0], new int[0], 0);

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor c = (Cursor) getItem(position);
        TrackRowHolder holder;
        //Row view creation if needed
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
            holder = new TrackRowHolder();
            holder.albumArtView = (ImageView) convertView.findViewById(R.id.image);
            holder.durationView = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            // A recycled view reuses the holder set when it was first inflated.
            holder = (TrackRowHolder) convertView.getTag();
        }

        // Clears any image left over from the item this recycled view last showed.
        holder.albumArtView.setImageDrawable(null);

        return convertView;

    }

}
