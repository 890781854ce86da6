/*
 * Stand-in for Smoothie's AsyncListView (Smoothie is not served here): a ListView whose rows
 * get their items through an ItemManager. The adapter may be set before or after the manager;
 * getAdapter() gives back the app's own adapter.
 */
package org.lucasr.smoothie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.ListAdapter;

public class AsyncListView extends ListView {

    private ItemManager itemManager;
    private ListAdapter adapter;

    public AsyncListView(Context context) {
        super(context);
    }

    public AsyncListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemManager(ItemManager itemManager) {
        this.itemManager = itemManager;
        if (adapter != null) {
            setAdapter(adapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        super.setAdapter(itemManager == null ? adapter : itemManager.wrap(adapter));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }
}
