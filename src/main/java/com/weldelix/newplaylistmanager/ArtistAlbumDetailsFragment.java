/*
 * Shows the albums of one artist, passed in the "Artist" argument, in a list whose rows carry
 * checkboxes, and turns the ticked albums into a list of track ids for a playlist dialog. A cursor
 * loader queries the MediaStore albums table for that artist and hands its cursor to the adapter,
 * which then resets its checked states to the new row count. Tapping a row opens the album detail
 * activity with that album's id. The add-to-playlist menu action walks the cursor in step with the
 * adapter's checked states, queries each ticked album's tracks and passes the collected ids to
 * DetailDialogFragment. The loader and adapter are set up only when write-storage permission is
 * already held; otherwise permission is requested and the list gets no adapter on that pass.
 */
package com.weldelix.newplaylistmanager;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

public class ArtistAlbumDetailsFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Used as the analytics screen name, the analytics event name and the log tag.
     */
    private static String screenName = "artistAlbumDetails";
    private AlbumDetailAdapter adapter;
    private FirebaseAnalytics analytics;
    /**
     * Queries the tracks of each ticked album when the add-to-playlist action runs.
     */
    private TrackQueries mediaHelper = new TrackQueries();
    View rootView;
    private AsyncListView listView;
    /**
     * Audio ids gathered by the add-to-playlist action; cleared at the start of each run and
     * handed to the dialog under "audioIds".
     */
    ArrayList<String> selectedIds = new ArrayList<>();
    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();
    private CheckBox mainCheckBox;
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 123;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Records a screen view, then logs an event named after the screen whose bundle uses
        // screenName as both key and value.
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), screenName, null);
        Bundle bundle = new Bundle();
        bundle.putString(screenName, screenName);
        analytics.logEvent(screenName, bundle);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.artist_detail_dialog, container, false);
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // The arguments must carry "Artist"; the same value becomes the loader's where argument in
        // onCreateLoader.
        String title = getArguments().getString("Artist");
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(getString(R.string.ArtistAlbumdetails) + " " + title);
        AlbumArtCache cache = new AlbumArtCache(getActivity());

        // The item manager loads album art through the cache on 4 threads and preloads 14 rows
        // beyond those on screen.
        ItemManager.Builder builder = new ItemManager.Builder(cache);
		builder.setPreloadItemsEnabled(true).setPreloadItemsCount(14);
		builder.setThreadPoolSize(4);

        listView = (AsyncListView) rootView.findViewById(R.id.grid);
        if (hasStoragePermission()) {
            // Id 0 is the only id onCreateLoader builds a loader for.
            getLoaderManager().initLoader(0, null, this);
            adapter = new AlbumDetailAdapter(getActivity());
            listView.setItemManager(builder.build());
            listView.setOnItemClickListener(this);
            adapter.areAllItemsEnabled();
            listView.setAdapter(adapter);
            // This listener replaces the fragment, which was set as the listener just above, so
            // taps land here. The row id is the album _ID, sent as a decimal string.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    String albumId = String.valueOf(id);

                    Intent intent = new Intent(getActivity(), albumsdetails_Activity.class);
                    intent.putExtra("AlbumId", albumId);
                    startActivity(intent);
                }
            });
        } else { requestStoragePermissionWithRationale();}

        // set up our mainCheckBox aka checkallCheckBox
        mainCheckBox = (CheckBox) rootView.findViewById(R.id.maincheckBox);

        // Ticks or unticks every row. The null check is needed because the adapter exists only
        // when permission was held in onViewCreated.
        mainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView,
                                                                                 boolean isChecked) {
                                                        if (adapter == null) return;
                                                        adapter.setAllChecked(mainCheckBox.isChecked());
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
        );

        registerForContextMenu(listView);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu arg0, MenuInflater arg1) {
        arg1.inflate(R.menu.allartists_menu, arg0);
        super.onCreateOptionsMenu(arg0, arg1);
    }
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        String albumId = Integer.toString((int) id);

        Intent intent = new Intent(getActivity(), albumsdetails_Activity.class);
        intent.putExtra("AlbumId", albumId);
        startActivity(intent);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // get item selected and deal with it
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.add_to_playlist:
                if (hasTickedItems()) {

                    Cursor cursor = adapter.getCursor();

                    selectedIds.clear();
                    if (cursor != null && cursor.moveToFirst()) {

                        cursor.moveToFirst();

                        // Counts cursor rows so that each row's index matches its slot in
                        // checkedStates. This relies on onLoadFinished having sized that list to
                        // the cursor's row count.
                        int position = 0;
                        while (!cursor.isAfterLast()) {

                            if (adapter.checkedStates.get(position)) {

                                // Albums._ID and Media._ID are both the "_id" column, so this
                                // reads the album id of the current row.
                                String albumId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                                // One track query per ticked album; the cursor is closed once its
                                // ids are copied.
                                Cursor albumSongs = mediaHelper.queryTrackIds(getActivity(), albumId);


                                if (albumSongs != null && albumSongs.moveToFirst()) {

                                    albumSongs.moveToFirst();

                                    while (!albumSongs.isAfterLast()) {
                                        String audioId = albumSongs.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                        selectedIds.add(audioId);
                                        albumSongs.moveToNext();
                                    }
                                }
                                if (albumSongs != null) albumSongs.close();

                            }
                            position++;
                            cursor.moveToNext();

                        }
                    }


                } else {
                    // The break skips the selection reset and the dialog when nothing is ticked.
                    showSnackbar(getString(R.string.nothing_ticked));
                    break;
                }

                // reset the checked positions
                adapter.resetSelection(adapter.getCount());
                adapter.notifyDataSetChanged();
                // Unticking the master box fires its listener, which sets every row unticked
                // again.
                mainCheckBox.setChecked(false);

                // If none of the ticked albums returned tracks, the dialog receives an empty list.
                Bundle args = new Bundle();
                args.putStringArrayList("audioIds", selectedIds);

                DetailDialogFragment detailDialog = new DetailDialogFragment();
                FragmentManager fituusfrag = getFragmentManager();
                detailDialog.setTargetFragment(detailDialog, 500);
                detailDialog.setArguments(args);

                detailDialog.show(fituusfrag,"detailDiag");

                break;
            default:

                break;

        }

        // Every case, including the ones handled above, returns the superclass result.
        return super.onOptionsItemSelected(item);

    }
    @Override
    public void onResume() {
        super.onResume();

    }

    // id: CursorLoader id
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than 0 yields a null loader.
        android.support.v4.content.CursorLoader cl = null;
        switch (id) {
            case 0:

                String artist = getArguments().getString("Artist");
                //load albums
                Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                // Albums must match the artist exactly, are sorted by LAST_YEAR, and only four
                // columns are fetched.
                String where = MediaStore.Audio.Albums.ARTIST + " =?";
                String whereVal[] = {String.valueOf(artist)};
                String orderBy = MediaStore.Audio.Albums.LAST_YEAR;
                String[] projection = {MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.FIRST_YEAR,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS};
                cl = new android.support.v4.content.CursorLoader(getActivity(), uri,
                        projection, where, whereVal, orderBy);

                break;
        }
        return cl;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> arg0, Cursor c) {
        // Every delivered cursor resets the selection to the new row count, so ticks made earlier
        // are dropped whenever the loader redelivers.
        adapter.changeCursor(c);
        adapter.notifyDataSetChanged();
        adapter.resetSelection(adapter.getCount());
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
        // Detaches the cursor when the loader is reset.
        adapter.changeCursor(null);
    }

    // MY MANAGE PERMISSION FUNCTIONS

    private boolean hasStoragePermission() {
        // Returns true only when WRITE_EXTERNAL_STORAGE is granted; the log line is written either
        // way.
        int permissionState = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Log.i(screenName , "weHavePermissionToWriteExternal");

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermissionWithRationale() {

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        Log.i(screenName , "requestWriteExternalPermissionFirst");

        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                permission)) {
            //explain app requires permission
        }
        // The request is made whether or not a rationale should be shown.
        requestStoragePermission();
    }

    private void requestStoragePermission() {

        Log.i(screenName , "requestWriteExternalPermission");
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{permission},
                permissionRequestCode);
    }

    /*
    * Response to Request: requestWriteExternalPermission
    * */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        Log.i(screenName , "onRequestPermissionsResult");
        // The result is only logged. A grant does not start the loader here, so the list fills
        // only the next time the view is created.
        switch (requestCode) {
            case permissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(screenName, "PERMISSION GRANTED");

                } else {
                    Log.i(screenName , "PERMISSION DENIED");

                }
                return;
                }

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    public boolean hasTickedItems() {

        // True when at least one row is ticked; false when no adapter was created.
        if(adapter != null)
            return adapter.getCheckedStates().contains(true);
        else return false;
    }
    private void showSnackbar(String message){
        // Needs getView() to be non-null, that is, a view created in onCreateView.
        Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
