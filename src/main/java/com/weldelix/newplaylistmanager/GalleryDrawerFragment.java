/*
 * Shows device images in a grid, newest first, and saves the chosen image's file path as either
 * the navigation drawer picture or the header background, then closes the hosting activity.
 * onViewCreated builds the adapter and finds the grid. onActivityCreated, which runs after it,
 * starts loader 0 and attaches a Smoothie item manager with a pool of four threads to that grid.
 * The loader's cursor holds only image IDs and is swapped into the adapter when loading finishes.
 * A click turns the row ID back into a content URI and looks up its file path, and the "picture"
 * argument chooses which preference is written.
 */
package com.weldelix.newplaylistmanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.ItemManager;

public class GalleryDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private AsyncGridView gridView;
    private GridCursorAdapter adapter;
    /**
     * Read from the "picture" argument; "circle" targets the drawer picture and "header" the
     * header background.
     */
    String pictureType;
    private FirebaseAnalytics analytics;
    private static String screenName = "showGalleryforDrawerFragment";
    private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

    public GalleryDrawerFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_activity, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the only id onCreateLoader handles; its result reaches the adapter in
        // onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        final ThumbnailItemManager itemManager =
                new ThumbnailItemManager(getActivity());
        ItemManager.Builder builder =
                new ItemManager.Builder(itemManager);
        // Up to twelve items past the visible range are preloaded while scrolling.
        builder.setPreloadItemsEnabled(true).setPreloadItemsCount(12);
        builder.setThreadPoolSize(4);

        gridView.setItemManager(builder.build());
        gridView.setOnItemClickListener(this);
        // The fragment must be created with arguments that hold "picture", because onItemClick
        // compares this value without a null check.
        pictureType = getArguments().getString("picture");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new GridCursorAdapter(getActivity().getBaseContext());
        // Must be assigned here, because onActivityCreated attaches the item manager and click
        // listener to this grid.
        gridView = (AsyncGridView) getView().findViewById(R.id.grid);
        adapter.areAllItemsEnabled();
        gridView.setAdapter(adapter);
        gridView.setFastScrollEnabled(true);

        // Lets onCreateOptionsMenu add the restore-defaults item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity() , screenName, null);
    }

    /** Action Bar **/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.restore_defaults, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                getActivity().finish();
                consumed = true;
                break;
            case R.id.set_defaults:
                // Passing null clears both stored images, whatever pictureType this screen was
                // opened with.
                preferences.setDrawerPicture(null, getActivity());
                preferences.setNavHeaderBackground(null, getActivity());
                getActivity().finish();
                consumed = true;
                break;
            default:
                consumed = false;
        }
        return consumed;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is the image's _ID, the only projected column, so appending it to the
        // external images URI addresses that single image.
        Uri u = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

        String assetPath = getPathFromUri(getActivity(), u);

        // A value other than "circle" or "header" stores nothing, but the activity is still
        // finished.
        if (pictureType.equals("circle")) {
            preferences.setDrawerPicture(assetPath, getActivity());
        } else if (pictureType.equals("header")) {
            preferences.setNavHeaderBackground(assetPath, getActivity());
        }
        getActivity().finish();
    }

    /**
     * Queries the single _data column for the URI and returns it from the first row; the finally
     * block closes the cursor even on that return. The URI must match a row, because the first row
     * is read without checking the result of moveToFirst.
     */
    public String getPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { "_data" };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader mGalleryCursorLoader = null;
        switch (id) {
            case 0: {
                // Newest photos first; only _ID is projected because thumbnails and the chosen
                // image are both looked up by ID.
                String queryOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                mGalleryCursorLoader = new CursorLoader(getActivity(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID }, null, null, queryOrder);
            }
        }
        // Any id other than 0 returns null.
        return mGalleryCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // swapCursor hands back the previous cursor without closing it, leaving that to the loader
        // that owns it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {}

    @Override
    public void onResume() {
        super.onResume();
    }

}
