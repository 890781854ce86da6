/*
 * Shows device images in a grid, newest first, and embeds the tapped image as cover art in the
 * audio file named by the "strSourcefile" argument. onViewCreated sets up the adapter, the grid
 * and an auto-hiding fast-scroll thumb. onActivityCreated, which runs after it, starts loader 0
 * and attaches the Smoothie thumbnail manager. A tap decodes a downsampled copy of the image,
 * re-encodes it as PNG, asks MediaStoreHelper for the audio file's format code, and passes the
 * bytes to the MP3, MP4 or FLAC tag editor that the code selects. A failure shows a message dialog
 * and a success asks the media scanner to rescan the file; in both cases the activity then
 * finishes.
 */
package com.weldelix.newplaylistmanager;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.lucasr.smoothie.AsyncGridView;
import org.lucasr.smoothie.ItemManager;

public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private AsyncGridView gridView;
    private GridCursorAdapter adapter;
    /**
     * Path of the audio file to tag, read in onActivityCreated; it is used both to look up the
     * file's MediaStore entry and as the file to write.
     */
    String sourceFile;
    private FirebaseAnalytics analytics;
    private static String screenName = "showGalleryFragment";
    private SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

    /**
     * One editor per supported container; onItemClick picks one by the format code.
     */
    private final Mp3TagEditor mp3Writer = new Mp3TagEditor();
    private final FlacTagEditor flacWriter = new FlacTagEditor();
    private final Mp4TagEditor mp4Writer = new Mp4TagEditor();
    private final MediaStoreHelper storageResolver = new MediaStoreHelper();


    public GalleryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_activity, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0, null, this);

        final ThumbnailItemManager itemManager =
                new ThumbnailItemManager(getActivity());
        ItemManager.Builder builder =
                new ItemManager.Builder(itemManager);
        builder.setPreloadItemsEnabled(true).setPreloadItemsCount(12);
        builder.setThreadPoolSize(4);

        gridView.setItemManager(builder.build());
        gridView.setOnItemClickListener(this);
        sourceFile = getArguments().getString("strSourcefile");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new GridCursorAdapter(getActivity().getBaseContext());
        gridView = (AsyncGridView) getView().findViewById(R.id.grid);
        adapter.areAllItemsEnabled();
        gridView.setAdapter(adapter);
        gridView.setFastScrollEnabled(true);

        setHasOptionsMenu(true);

        // The auto-hiding fast-scroll thumb is installed only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

                // Remembers the list that went idle so the delayed runnable knows which thumb to
                // hide; the runnable clears it afterwards.
                private android.widget.AbsListView scrollView;
                private android.os.Handler hideHandler = new android.os.Handler();
                private Runnable hideRunnable = new Runnable() {
                    public void run() {
                        scrollView.setFastScrollAlwaysVisible(false);
                        scrollView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Any non-idle state shows the thumb and cancels a pending hide, so the thumb
                    // cannot vanish in the middle of a scroll.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        absListView.setFastScrollAlwaysVisible(true);
                        hideHandler.removeCallbacks(hideRunnable);
                    }
                    else {
                        scrollView = absListView;
                        // Hides the thumb 2000 ms after scrolling stops, unless scrolling resumes
                        // first and cancels it.
                        hideHandler.postDelayed(hideRunnable, 2000L);
                    }
                }

                @SuppressWarnings("unused")
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            };
            gridView.setOnScrollListener(osl);

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity() , screenName, null);

        /** LOG SELECTION **/
        Bundle bundle = new Bundle();
        // Logs an event named after the screen, with that same name as its only key and value.
        bundle.putString(screenName, screenName);
        analytics.logEvent(screenName, bundle);
    }

    /** Action Bar **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                getActivity().finish();
                consumed = false;
                break;
            default:
                consumed = true;
        }
        return consumed;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The image is downsampled toward 300 by 300 pixels before embedding; the exact size
        // depends on the sample factor from calculateInSampleSize.
        int TARGET_IMAGE_WIDTH = 300;
        int TARGET_IMAGE_HEIGHT = 300;

        Uri u = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

        Bitmap bitmap = loadScaledBitmap(u, TARGET_IMAGE_WIDTH, TARGET_IMAGE_HEIGHT);
        // A null bitmap, from an unreadable or undecodable image, skips tagging and leaves the
        // activity open.
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the bytes produced.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] imageAsBytes = baos.toByteArray();

            File sourceFile_Handle = new File(sourceFile);
            String error = null;

            try {
                // Both the song id and the format code come from MediaStoreHelper; the code
                // selects the editor below.
                String song_id = storageResolver.findAudioIdByPathContaining(getActivity(), sourceFile);
                int formatCode = storageResolver.getAudioFormatCode(getActivity(), song_id);

                // Pick the tag writer that matches the mode reported for this file
                switch(formatCode) {
                    // Code 1 writes with the MP3 editor, 2 with the MP4 editor and 3 with the FLAC
                    // editor; any other code writes nothing and leaves error null, which takes the
                    // success path below.
                    case 1:
                        error = mp3Writer.setAlbumArt(sourceFile_Handle, imageAsBytes);
                        break;
                    case 2:
                        error = mp4Writer.setArtwork(sourceFile_Handle, imageAsBytes);
                        break;
                    case 3:
                        error = flacWriter.setArtwork(sourceFile_Handle, imageAsBytes);
                        break;
                }

            } catch (Exception e) {
                // Any exception from the lookup or the write becomes the text shown in the warning
                // dialog.
                e.printStackTrace();
                error = e.getMessage();
            }

            // A non-null result from an editor or from the catch block is shown in a warning
            // dialog instead of triggering a rescan.
            if (error != null)
                showMessageBox(getString(R.string.warning), error);
            else {
                // Asks the media scanner to re-read the file so the new artwork reaches
                // MediaStore.
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(sourceFile_Handle)));
            }
            // Finishes whether or not the write failed.
            getActivity().finish();
        }
    }

    /**
     * Passes the title and message as the "Title" and "Message" arguments and shows the dialog
     * under the tag "messageBox".
     */
    void showMessageBox(String strTitle, String strMessage) {
        Bundle args = new Bundle();
        args.putString("Title", strTitle);
        args.putString("Message", strMessage);

        FragmentManager ft = getActivity().getSupportFragmentManager();

        MessageBoxDialogFragment mbdFragment = new MessageBoxDialogFragment();
        mbdFragment.setArguments(args);
        mbdFragment.show(ft, "messageBox");
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes with
     * the sample size derived from them. The stream is reopened between passes because the bounds
     * pass has consumed it. Any IOException, including a missing image, is printed and the method
     * returns null.
     */
    private Bitmap loadScaledBitmap(Uri u, int targetWidth, int targetHeight) {
        Bitmap bitmap = null;
        InputStream is = null;

        try {
            is = getActivity().getContentResolver().openInputStream(u);

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            if (is != null) {
                is.close();
            }
            is = getActivity().getContentResolver().openInputStream(u);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
    /**
     * Picks the sample factor from the shorter side. For a 4000×3000 image and a 300×300 target,
     * width exceeds height, so the factor is round(3000/300) = 10, and a 3000×4000 portrait also
     * gives 10. An image within the target keeps 1, and a 400×200 image gives round(200/300) = 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader mGalleryCursorLoader = null;
        switch (id) {
            case 0: {
                // Newest first by DATE_TAKEN; only _ID is projected, since thumbnails and the
                // chosen image are both read by ID.
                String queryOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                mGalleryCursorLoader = new CursorLoader(getActivity(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID }, null, null, queryOrder);
            }
        }
        // Ids other than 0 yield null.
        return mGalleryCursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
        // The new cursor replaces the adapter's current one; the old cursor is not closed here.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {}

    @Override
    public void onResume() {
        super.onResume();
    }

}
