/*
 * Stand-in for Smoothie's AsyncGridView (Smoothie is not served here): a GridView whose rows
 * get their items through an ItemManager. The adapter may be set before or after the manager;
 * getAdapter() gives back the app's own adapter.
 */
package org.lucasr.smoothie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class AsyncGridView extends GridView {

    private ItemManager itemManager;
    private ListAdapter adapter;

    public AsyncGridView(Context context) {
        super(context);
    }

    public AsyncGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncGridView(Context context, AttributeSet attrs, int defStyle) {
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
