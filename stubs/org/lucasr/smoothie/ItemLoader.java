/*
 * Stand-in for Smoothie's ItemLoader (Smoothie is not served here): a small working
 * replacement. An ItemLoader gives the parameters of an adapter row, loads the row's item
 * (from memory or, off the UI thread, from its source) and shows it on the row's view.
 */
package org.lucasr.smoothie;

import android.view.View;
import android.widget.Adapter;

public abstract class ItemLoader<Params, Result> {

    public abstract Params getItemParams(Adapter adapter, int position);

    public abstract Result loadItem(Params itemParams);

    public abstract Result loadItemFromMemory(Params itemParams);

    public abstract void displayItem(View itemView, Result result, boolean fromMemory);
}
