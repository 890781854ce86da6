/*
 * Stand-in for Smoothie's ItemManager (Smoothie is not served here): a small working
 * replacement. After the app adapter has built a row, the manager asks its ItemLoader for the
 * row's item: a memory hit is shown at once; otherwise the item is loaded on a thread pool and
 * shown on the UI thread if the row still shows the same item. Preloading is not done.
 */
package org.lucasr.smoothie;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ItemManager {

    private final ItemLoader<Object, Object> itemLoader;
    private final Executor executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, Object> boundParams = new WeakHashMap<>();

    @SuppressWarnings("unchecked")
    private ItemManager(ItemLoader<?, ?> itemLoader, int threadPoolSize) {
        this.itemLoader = (ItemLoader<Object, Object>) itemLoader;
        this.executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    ListAdapter wrap(ListAdapter adapter) {
        return adapter == null ? null : new LoadingAdapter(adapter);
    }

    private void bind(final View itemView, ListAdapter adapter, int position) {
        final Object params = itemLoader.getItemParams(adapter, position);
        synchronized (boundParams) {
            boundParams.put(itemView, params);
        }
        if (params == null) {
            return;
        }
        Object fromMemory = itemLoader.loadItemFromMemory(params);
        if (fromMemory != null) {
            itemLoader.displayItem(itemView, fromMemory, true);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = itemLoader.loadItem(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Object current;
                        synchronized (boundParams) {
                            current = boundParams.get(itemView);
                        }
                        if (params.equals(current)) {
                            itemLoader.displayItem(itemView, result, false);
                        }
                    }
                });
            }
        });
    }

    /** Passes everything through to the app's adapter and binds each row it builds. */
    private final class LoadingAdapter implements ListAdapter {

        private final ListAdapter adapter;

        LoadingAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = adapter.getView(position, convertView, parent);
            if (view != null) {
                bind(view, adapter, position);
            }
            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }

    public static final class Builder {

        private final ItemLoader<?, ?> itemLoader;
        private int threadPoolSize = 2;

        public Builder(ItemLoader<?, ?> itemLoader) {
            this.itemLoader = itemLoader;
        }

        /**
         * Both preload setters ignore their argument and just return the builder, whereas in
         * Smoothie they turn on and size the loading of items beyond the rows on screen.
         */
        public Builder setPreloadItemsEnabled(boolean preloadItemsEnabled) {
            return this;
        }

        public Builder setPreloadItemsCount(int preloadItemsCount) {
            return this;
        }

        public Builder setThreadPoolSize(int threadPoolSize) {
            this.threadPoolSize = Math.max(1, threadPoolSize);
            return this;
        }

        public ItemManager build() {
            return new ItemManager(itemLoader, threadPoolSize);
        }
    }
}
