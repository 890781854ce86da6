/*
 * Lists the external player's playlists through a CursorLoader on its content provider and runs
 * playlist and rating operations picked from the options menu or from a per-row context menu. Row
 * taps go to the host activity through PlaylistCallbacks. A long press toggles a check flag in
 * PlaylistRowAdapter, and those flags, indexed by cursor position, decide which playlists the bulk
 * actions touch. Slow work runs in AsyncTask subclasses: rating import and export, clearing
 * ratings, copying playlists into Android playlists, and writing tags. Each task returns a
 * TaskResult whose null message means success. Deletions restart loader 0 and reset the check
 * flags so they stay aligned with the new cursor.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.lucasr.smoothie.AsyncListView;

/**
 * A Fragment representing a list of Poweramp Playlists.
 */

public class PlaylistFragment2 extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Created directly and used only through its getters here, to read the stored background
     * choice and the local export folder.
     */
    private final SelectionPreferenceActivity prefs = new SelectionPreferenceActivity();
    /**
     * Host activity, cast in onAttach and cleared in onDetach; the task result handlers check it
     * for null, so a task that finishes after detach reports nothing.
     */
    private PlaylistCallbacks callbacks;
    /**
     * An AsyncTask instance can run only once, so each menu choice creates a new task; these
     * fields only keep the latest one.
     */
    private ImportTask importTask;
    private ExportTask exportTask;
    private ZeroRatingsTask ratingsTask;

    /**
     * Kept so that isTaskRunning, the home button and onDestroy can see whether a copy or tag job
     * is still running and block or cancel it.
     */
    private Pa2AndroidTask pa2AndroidTask;
    private Mp3TagTask mp3TagTask;

    /**
     * Created in onActivityCreated; holds the loader cursor, one checked flag per row and a
     * highlighted position, where -1 means none.
     */
    private PlaylistRowAdapter adapter;
    Context activity;
    private AsyncListView listView;
    private PlaylistRowAdapter.OnDotMenuClickListener rowActionListener;
    /**
     * pam reads and changes the player's playlists and ratings, pm creates and fills Android
     * playlists and writes M3U/CSV exports, and msh maps player file names to MediaStore audio ids
     * and paths.
     */
    private final PowerampDataManager pam = new PowerampDataManager();
    private final PlaylistFileManager pm = new PlaylistFileManager();
    private final MediaStoreHelper msh = new MediaStoreHelper();
    /**
     * Filled by the row dot-menu listener just before the context menu opens; onCreateContextMenu
     * shows the name as header, and onContextItemSelected acts on the id or the name.
     */
    private String selectedPlaylistId;
    private String selectedPlaylistName;
    private int selectedPosition;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Derived in onItemClick from the tapped position; see the worked example there.
     */
    private int lastPosition = 0;
    File file = null;
    View rootview;
    Boolean visible = false;
    /**
     * Final with a constant initializer, which makes it a constant variable and lets it serve as a
     * case label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 123;

    private final Mp3TagEditor mp3 = new Mp3TagEditor();
    private final Mp4TagEditor mp4 = new Mp4TagEditor();
    private final FlacTagEditor flac = new FlacTagEditor();


    /**
     * Contract the host activity must meet: onPlaylistSelected for row taps, with null when a
     * hidden page clears the detail pane, and onMoveStarted/onMoveFinished around the background
     * tasks.
     */
    public interface PlaylistCallbacks {

        void onPlaylistSelected(String id);

        void onMoveStarted();

        void onMoveFinished();
    }

    public PlaylistFragment2() {

    }

    @Override
    public void onAttach(Activity activity) {
        // The cast throws ClassCastException if the host does not implement PlaylistCallbacks, so
        // a wrong host fails at attach time rather than at the first tap.
        callbacks = (PlaylistCallbacks) activity;
        super.onAttach(activity);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Logs the screen name and a "PowerampPlaylist" event on every creation, recreation after
        // a configuration change included.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "PowerampPlaylist", null);
        Bundle bundle = new Bundle();
        bundle.putString("PowerampPlaylist", "PowerampPlaylist");
        mFirebaseAnalytics.logEvent("PowerampPlaylist", bundle);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the view is also kept in rootview for applyBackground.
        View rootView = inflater.inflate(
                R.layout.playlist_fragment, container, false);
        rootview = rootView;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // getView() already returns the view built in onCreateView, so the list can be looked up
        // here.
        listView = (AsyncListView) getView().findViewById(R.id.grid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The fast-scroll thumb is forced visible while the list moves and hidden 2 seconds
            // after it stops.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                private AbsListView scrollView;
                private Handler handler = new Handler();
                private Runnable hideScrollbarTask = new Runnable() {
                    @Override
                    public void run() {
                        scrollView.setFastScrollAlwaysVisible(false);
                        scrollView = null;
                    }
                };

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Any non-idle state cancels a pending hide, so a scroll that resumes within
                    // the 2 seconds keeps the thumb shown.
                    if (scrollState != SCROLL_STATE_IDLE) {
                        absListView.setFastScrollAlwaysVisible(true);
                        handler.removeCallbacks(hideScrollbarTask);
                    } else {
                        // The list is held only until the hide task runs, which then drops the
                        // reference.
                        scrollView = absListView;
                        handler.postDelayed(hideScrollbarTask, 2000L);
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int VisibleCount, int totalItemCount) {
                }
            });
        }

        // rootview must already be set, which holds because onCreateView runs before
        // onViewCreated.
        applyBackground();
        setHasOptionsMenu(true);
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The selection fields are set before showContextMenu because onCreateContextMenu reads
        // selectedPlaylistName synchronously for the header and onContextItemSelected later reads
        // the id.
        rowActionListener = new PlaylistRowAdapter.OnDotMenuClickListener() {
            @Override
            public void onDotMenuClick(int position) {

                Cursor cursor = (Cursor) adapter.getItem(position);
                // getItem hands back the adapter's shared cursor; moving it explicitly makes the
                // two reads below come from this row.
                cursor.moveToPosition(position);
                selectedPlaylistId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
                selectedPlaylistName = cursor.getString(cursor.getColumnIndex("folderplaylistsname"));
                selectedPosition = position;
                listView.showContextMenu();
            }
        };

        // Built before initLoader so that onLoadFinished, which skips work while the adapter is
        // null, can install the first cursor.
        adapter = new PlaylistRowAdapter(getActivity(), rowActionListener);
        adapter.areAllItemsEnabled();

        // Id 0 is the only id onCreateLoader handles; any other id would yield a null loader.
        getLoaderManager().initLoader(0, null, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Returning true consumes the long press, so the context menu registered on the list does
        // not open from a long press; it is reached only through the row dot menu.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                adapter.setSelectedPosition(position);
                adapter.toggleChecked(position);

                return true;
            }
        });

        registerForContextMenu(listView);

    }

    /**
     * Records the tapped playlist id, derives lastPosition and notifies the host, which shows that
     * playlist's contents.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = (Cursor) adapter.getItem(position);
        selectedPlaylistId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
        // With more than one row, lastPosition is position minus one, raised to 1 when negative: a
        // tap on row 0 gives -1 and then 1, and a tap on row 4 gives 3.
        lastPosition = (position - 1);
        if (cursor.getCount() > 1) {

            if (lastPosition < 0) {
                lastPosition = 1;
            }
            cursor = (Cursor) adapter.getItem(lastPosition);
        }

        callbacks.onPlaylistSelected(selectedPlaylistId);

        // The row is highlighted only when the activity layout contains detailContainer, that is,
        // when list and details are shown together.
        if (getActivity().findViewById(R.id.detailContainer) != null) {
            adapter.setSelectedPosition(position);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the menu before super, so any items already present are dropped before the
        // fragment's menu callbacks run.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Builds the menu from two parallel string arrays: label i gets the integer parsed from value
     * i as its item id, matched in onContextItemSelected (5, 10, 20, 40, 50), and i as its order.
     * A non-numeric value throws NumberFormatException, and the values array must be at least as
     * long as the labels array.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
        menu.setHeaderTitle(selectedPlaylistName);
        String[] menuItems = getResources().getStringArray(R.array.poweramp_context_menu);
        String[] menuItemValues = getResources().getStringArray(R.array.poweramp_context_menu_values);

        int num = menuItems.length;

        for (int i = 0; i < num; i++) {

            menu.add(0, Integer.parseInt(menuItemValues[i]), i, menuItems[i]);
        }

        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Fragment context-item callbacks are dispatched to every fragment in turn, so this check
        // lets only the page shown to the user act on the item.
        if (getUserVisibleHint()) {
            String playlistID = selectedPlaylistId;
            // Null until a row's dot menu has been used, because only that listener sets
            // selectedPlaylistId.
            if (playlistID == null) {
                return false;
            }

            switch (item.getItemId()) {
                // Writes an M3U file for the single chosen playlist; a non-null return is shown to
                // the user, and an exception's message is shown instead.
                case 20: {
                    try {
                        String result = pm.exportM3u(getActivity(), Long.valueOf(playlistID), getString(R.string.poweramp_name));
                        if (result != null) {
                            showToast(result);
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                }
                case 50: {
                    // Sends the playlist's files URI to the player's command service; see
                    // startPlaylistFiles.
                    startPlaylistFiles(playlistID);
                    break;
                }
                case 40: {
                    // At most one tag update runs at a time; a second request while one is running
                    // only shows the "service running" snackbar.
                    if (!isTaskRunning(mp3TagTask)) {
                        mp3TagTask = new Mp3TagTask();
                        mp3TagTask.execute(selectedPlaylistName);
                    } else {
                        Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();

                    }
                    break;
                }
                case 10: {
                    // Deletes by name, not by id, then reloads the list and clears all checks so
                    // the flags match the new row count.
                    pam.deletePlaylist(getActivity(), selectedPlaylistName);
                    getLoaderManager().restartLoader(0, null, this);
                    adapter.notifyDataSetChanged();
                    adapter.resetChecked(adapter.getCount());
                    break;
                }
                case 5: {
                    // Has the same effect as a long press: highlights and toggles the check on the
                    // row whose dot menu was used.
                    adapter.setSelectedPosition(selectedPosition);
                    adapter.toggleChecked(selectedPosition);
                    break;
                }
            }
        }

        // The result of super is returned even when an item was handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every branch falls through to clearing the highlight, and the method always reports the
        // item as handled.
        switch (item.getItemId()) {
            case R.id.import_pamp:
                importTask = new ImportTask();
                importTask.execute();
                break;

            case R.id.export_pamp:
                exportTask = new ExportTask();
                exportTask.execute();
                break;

            case R.id.zeropampratings:
                showRemoveRatingsDialog();

                break;
            case R.id.help:

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.poweramp_url))));

                break;

            case android.R.id.home:

                // The activity is not closed while a tag write is still running; the user gets a
                // "not finished" message instead.
                if (mp3TagTask != null && mp3TagTask.getStatus() == AsyncTask.Status.RUNNING) {
                    String message = getString(R.string.mp3TagupdatenotFinished);
                    showToast(message);
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.popm2pa:

                // The services are identified by the full class name stored in resources, compared
                // in isServiceRunning.
                if (!isServiceRunning(getString(R.string.servicepopm2pa))) {
                    showPopmToPaDialog();
                } else {
                    Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                }
                break;

            case R.id.pa2popm:
                if (!isServiceRunning(getString(R.string.servicepa2popm))) {
                    showPaToPopmDialog();
                } else {
                    Snackbar.make(getView(), getString(R.string.servicerunning), Snackbar.LENGTH_LONG).show();
                }
                break;

            case R.id.poweramp_pamptoandroid:
                if (hasSelection()) {
                    pa2AndroidTask = new Pa2AndroidTask();
                    // The checked playlist names are handed to the task as a String array; each
                    // name is used both to find the player playlist and to name the new Android
                    // playlist.
                    pa2AndroidTask.execute(getSelectedNames().toArray(new String[0]));
                } else {
                    showToast(getString(R.string.nothing_ticked));
                }
                break;

            case R.id.poweramp_delete_playlists:
                showRemoveAllPlaylistsDialog(getActivity());
                break;

            case R.id.poweramp_delete_selected_playlists:

                // The names are collected before hasSelection is checked; with nothing checked the
                // list is empty and only the toast is shown.
                ArrayList<String> names2 = getSelectedNames();
                int num2 = names2.size();

                if (hasSelection()) {
                    for (int i = 0; i < num2; i++) {

                        String deletedId = names2.get(i);
                        pam.deletePlaylist(getActivity(), deletedId);
                    }

                    getLoaderManager().restartLoader(0, null, this);
                    adapter.notifyDataSetChanged();
                    adapter.resetChecked(adapter.getCount());
                } else {
                    showToast(getString(R.string.nothing_ticked));
                }
                break;

            case R.id.poweramp_export_csv:

                ArrayList<String> names3 = getSelectedIds();
                int num3 = names3.size();

                if (hasSelection()) {

                    for (int i = 0; i < num3; i++) {

                        long playlistID = Long.parseLong(names3.get(i));

                        try {
                            // Per-playlist failures are only printed, so the loop carries on with
                            // the remaining ids.
                            pm.exportCsv(getActivity(), playlistID, getString(R.string.poweramp_name));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    adapter.notifyDataSetChanged();
                    adapter.resetChecked(adapter.getCount());

                } else {
                    showToast(getString(R.string.nothing_ticked));
                }

                break;

            case R.id.poweramp_export_selected:

                ArrayList<String> names = getSelectedIds();
                int num = names.size();
                if (hasSelection()) {

                    for (int i = 0; i < num; i++) {
                        long playlistID = Long.parseLong(names.get(i));
                        try {
                            // Each playlist's result or error is shown as it happens, so with
                            // several playlists the later snackbars replace the earlier ones.
                            String result = pm.exportM3u(getActivity(), playlistID, getString(R.string.poweramp_name));
                            if (result != null) {
                                showToast(result);
                            }
                        } catch (Exception e) {
                            showToast(e.getMessage());
                            e.printStackTrace();
                        }

                    }

                    adapter.notifyDataSetChanged();
                    adapter.resetChecked(adapter.getCount());

                } else {
                    showToast(getString(R.string.nothing_ticked));
                }

                break;

            case R.id.list_albums:
                startActivity(new Intent(getActivity(), showallMusicActivity.class));
                break;

        }

        // Runs after every option, including unknown ids, so any highlighted row is cleared.
        adapter.setSelectedPosition(-1);

        return true;
    }


    /**
     * Asks the player's command service to act on one playlist's files. The data URI is the
     * contract URI plus playlists/<id>/files, with the id appended without escaping; for example,
     * id "12" gives …/playlists/12/files.
     */
    public void startPlaylistFiles(String id) {

        Intent i = new Intent("com.maxmpz.audioplayer.API_COMMAND");
        i.putExtra("cmd", 20)
                .setData(com.c.a.player.PlayerContract.contentUri.buildUpon()
                        .appendEncodedPath("playlists")
                        .appendEncodedPath(id)
                        .appendEncodedPath("files")
                        .build());

        // Starting the service needs exactly one matching service. With none or several,
        // resolveService returns null, and nothing is started.
        Intent resolved = resolveService(getActivity(), i);
        if (resolved == null) {
            return;
        }
        // startService rejects implicit service intents from Android 5.0 on, so the explicit
        // intent returned by resolveService is the one that gets started.
        Intent serviceIntent = new Intent(resolved);
        getActivity().startService(serviceIntent);
    }


    /**
     * Copies the given intent with the single matching service's package and class set as its
     * component, so action, data and extras carry over unchanged.
     */
    public Intent resolveService(Context context, Intent service) {
        Intent ret = null;
        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> results = (pm != null ? pm.queryIntentServices(service, 0) : null);
        if (results != null && results.size() == 1) {
            ResolveInfo ri = results.get(0);
            String packageName0 = ri.serviceInfo.packageName;
            String className0 = ri.serviceInfo.name;
            ComponentName cn = new ComponentName(packageName0, className0);
            ret = new Intent(service);
            ret.setComponent(cn);
        }
        return ret;
    }

    /**
     * Null, PENDING and FINISHED all count as not running, so a finished task can be replaced by a
     * new one.
     */
    public boolean isTaskRunning(AsyncTask task) {
        return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * Scans the running services for one whose class name equals serviceName exactly. index
     * advances in step with the iterator, so l.get(index) is the same element the iterator has
     * just returned.
     */
    public boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = am.getRunningServices(Integer.MAX_VALUE);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
        int index = 0;
        while (i.hasNext()) {
            ActivityManager.RunningServiceInfo runningService = i.next();
            if (serviceName.equals(l.get(index).service.getClassName())) {
                serviceRunning = true;
            }
            ++index;
        }
        return serviceRunning;
    }

    public void showRemoveAllPlaylistsDialog(final Context context) {

        // Confirmation dialog: OK deletes every playlist the player lists, and Cancel only
        // dismisses.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.playlists_remove_all));

        TextView text = (TextView) dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.paplaylists_remove));

        Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each playlist is deleted by name while walking the cursor. The cursor is closed
                // on both the empty and the non-empty path, and the loader restarts only after
                // something was deleted.
                Cursor cursor = pam.queryPlaylists(getActivity());
                if (cursor != null && cursor.getCount() > 0) {

                    int int_ID = cursor.getColumnIndex("folderplaylistsname");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        String mPlaylistName = cursor.getString(int_ID);
                        pam.deletePlaylist(getActivity(), mPlaylistName);

                        cursor.moveToNext();
                    }
                    cursor.close();

                    getLoaderManager().restartLoader(0, null, PlaylistFragment2.this);
                    adapter.notifyDataSetChanged();
                    adapter.resetChecked(adapter.getCount());
                } else if (cursor != null) {
                    cursor.close();
                }
                dialog.dismiss();
            }
        });

        Button dialogButton2 = (Button) dialog.findViewById(R.id.cancelbutton);
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    public void showRemoveRatingsDialog() {

        // OK starts a fresh ZeroRatingsTask, which clears every positive rating; Cancel only
        // dismisses.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.rating_remove));

        TextView text = (TextView) dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.papratings_remove));

        Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ratingsTask = new ZeroRatingsTask();
                ratingsTask.execute();

                dialog.dismiss();
            }
        });

        Button dialogButton2 = (Button) dialog.findViewById(R.id.cancelbutton);
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    public void showPopmToPaDialog() {

        // OK starts the servicepopm2pa service and shows a "started" snackbar; the dialog is
        // dismissed either way.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.Pop2paTagupdateTitle));

        TextView text = (TextView) dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.Pop2paTagupdate));

        Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent mServiceIntent = new Intent(getActivity(), servicepopm2pa.class);
                Snackbar.make(getView(), getString(R.string.Pop2paTagupdateStarted), Snackbar.LENGTH_LONG).show();
                getActivity().startService(mServiceIntent);

                dialog.dismiss();
            }
        });

        Button dialogButton2 = (Button) dialog.findViewById(R.id.cancelbutton);
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    public void showPaToPopmDialog() {

        // Mirror of showPopmToPaDialog, starting servicepa2popm instead.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.cancel_ok_no_input_dialog);
        dialog.setTitle(getString(R.string.pa2PopTagupdateTitle));

        TextView text = (TextView) dialog.findViewById(R.id.commentText);
        text.setText(getString(R.string.pa2PopTagupdate));

        Button dialogButton = (Button) dialog.findViewById(R.id.okbutton);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent mServiceIntent = new Intent(getActivity(), servicepa2popm.class);
                Snackbar.make(getView(), getString(R.string.pa2PopTagupdateStarted), Snackbar.LENGTH_LONG).show();
                getActivity().startService(mServiceIntent);

                dialog.dismiss();
            }
        });

        Button dialogButton2 = (Button) dialog.findViewById(R.id.cancelbutton);
        dialogButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only logs the outcome of request permissionRequestCode; other request codes go to super.
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PowerampPlaylist", "PERMISSION GRANTED");
                } else {
                    Log.i("PowerampPlaylist", "PERMISSION DENIED");
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker thread, and AsyncTask then calls onCancelled rather
        // than onPostExecute, so showResult is not reached for a cancelled task.
        if (mp3TagTask != null && mp3TagTask.getStatus() == AsyncTask.Status.RUNNING) {
            mp3TagTask.cancel(true);
            Toast.makeText(getActivity(), getString(R.string.mp3Tagupdate) + "\n" + getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
        }
        if (pa2AndroidTask != null && pa2AndroidTask.getStatus() == AsyncTask.Status.RUNNING) {
            pa2AndroidTask.cancel(true);
            Toast.makeText(getActivity(), getString(R.string.process_killed), Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Registration is paired with onResume, so the list offers a context menu only while the
        // fragment is resumed.
        unregisterForContextMenu(listView);
        super.onPause();
    }

    @Override
    public void onResume() {

        registerForContextMenu(listView);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Despite its name, this shows a Snackbar anchored to the fragment's view, so it needs that
     * view to still exist.
     */
    private void showToast(String message) {
        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
    }

    private void showMessageBox(String title, String text) {

        // Title and text are passed as fragment arguments under the keys "Title" and "Message",
        // and the dialog is shown under the tag "messageBox".
        Bundle bundle = new Bundle();
        bundle.putString("Title", title);
        bundle.putString("Message", text);

        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment dialogFragment = new MessageBoxDialogFragment();
        dialogFragment.setArguments(bundle);
        dialogFragment.show(fm, "messageBox");

    }

    /**
     * Walks the adapter's cursor and keeps the name of each row whose checked flag, at the same
     * cursor position, is true. For example, flags [false, true, true] over three rows return the
     * names of rows 1 and 2. The flags are resized by resetChecked after each load, which keeps
     * the indices in range. The shared cursor is left after its last row.
     */
    public ArrayList<String> getSelectedNames() {

        Cursor cursor = adapter.getCursor();
        ArrayList<Boolean> positionChecker2 = adapter.getChecked();
        ArrayList<String> collection = new ArrayList<String>();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int position2 = cursor.getPosition();
                if (positionChecker2.get(position2) == true) {
                    collection.add(cursor.getString(cursor.getColumnIndex("folderplaylistsname")));
                }
                cursor.moveToNext();
            }
        }

        return collection;
    }

    /**
     * Same walk as getSelectedNames, but it collects the value of the "folder_playlists._id"
     * column, which the callers parse with Long.parseLong.
     */
    public ArrayList<String> getSelectedIds() {

        Cursor cursor = adapter.getCursor();
        ArrayList<String> collection = new ArrayList<String>();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int position2 = cursor.getPosition();
                if (adapter.getChecked().get(position2) == true) {
                    collection.add(cursor.getString(cursor.getColumnIndex("folder_playlists._id")));
                }
                cursor.moveToNext();
            }
        }
        return collection;
    }

    /**
     * Apply the user-selected background color or drawable.
     */
    void applyBackground() {

        // A stored color string is parsed as a long and cast to int to get an ARGB value; for
        // example, "4294901760" (0xFFFF0000) becomes -65536. A string that does not parse leaves
        // 0, which Android draws as transparent.
        RelativeLayout mView = (RelativeLayout) rootview.findViewById(R.id.mainlayout);

        if (prefs.isBackgroundNewSelected(getActivity())) {
            String color = prefs.getNewBackgroundSelected(getActivity());
            long bgcolor = 0;
            try {
                bgcolor = Long.parseLong(color);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            int bgInt = (int) bgcolor;
            if (mView != null) {
                mView.setBackgroundColor(bgInt);
            }

        } else {
            // The drawable is looked up by name; getIdentifier returns 0 when it is missing, and
            // setBackgroundResource(0) then removes the background.
            int resId = getActivity().getResources().getIdentifier("shadow_left", "drawable", getActivity().getPackageName());
            if (mView != null) {
                mView.setBackgroundResource(resId);
            }
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int which, Bundle args) {
        Uri uri;
        String selection;
        String[] projectionIds;
        String order;
        android.support.v4.content.CursorLoader cursorLoader = null;

        switch (which) {
            case 0:

                // Rows come from the player's playlists provider. The name column is aliased to
                // folderplaylistsname, which both the selection and the row readers use.
                uri = Uri.parse("content://com.maxmpz.audioplayer.data/playlists");
                // In LIKE, '_' matches any single character, so names that start with "smb"
                // followed by at least one more character are hidden: "smb1" and "smb_x" are
                // hidden, while "smb" alone stays.
                selection = "folderplaylistsname" + " NOT LIKE 'smb_%'";
                projectionIds = new String[]{BaseColumns._ID, "folder_playlists.name as folderplaylistsname"};
                order = MediaStore.Audio.Playlists.NAME + " ASC";

                cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), uri, projectionIds, selection, null, order);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {

        if (cursor != null && adapter != null) {
            // changeCursor closes the previous cursor. Resetting the checks to the new count keeps
            // each flag aligned with its cursor position.
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();
            adapter.resetChecked(adapter.getCount());
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        if (adapter != null) {
            // Drops the adapter's reference before the loader closes its cursor, so the list never
            // reads a closed cursor.
            adapter.changeCursor(null);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // isVisible() is true only once the fragment is added and its view is shown, so early
        // calls from a pager, before the view exists, do nothing here.
        if (isVisible()) {
            visible = true;
            getLoaderManager().restartLoader(0, null, this);

            getActivity().setTitle("");

            if (adapter != null) {

                // Each time the page is shown, the checks are cleared and the adapter is set
                // again, so the list starts with nothing ticked.
                adapter.resetChecked(adapter.getCount());
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // When the page stops being the one shown, the two-pane detail is cleared with a
                // null id and the row highlight is removed.
                if (!isVisibleToUser) {
                    if (getActivity().findViewById(R.id.detailContainer) != null) {

                        callbacks.onPlaylistSelected(null);
                    }

                    if (adapter != null) {
                        adapter.setSelectedPosition(-1);
                    }
                    visible = false;
                }

            }
        }
    }

    public boolean hasSelection() {

        // False while the adapter is missing; otherwise true if at least one checked flag is set.
        return adapter != null ? adapter.getChecked().contains(true) : false;
    }

    /**
     * Imports ratings from the local export folder into the player. A null message means success,
     * and IOException text becomes the message.
     */
    private class ImportTask extends AsyncTask<Void, Void, TaskResult> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showToast(getString(R.string.powerampImportStarted));

        }

        @Override
        protected TaskResult doInBackground(Void... voids) {

            TaskResult result = new TaskResult();
            result.message = null;
            // The rated-files query only checks that the player has rated tracks; the import runs
            // only when the cursor has at least one row.
            Cursor cursor = pam.queryRatedFiles(getActivity());

            if (cursor != null && cursor.moveToFirst()) {

                try {

                    String path = prefs.getLocalExportFolder(getActivity());
                    result.message = pam.importRatings(getActivity(), path);

                } catch (IOException e) {
                    e.printStackTrace();
                    result.message = e.toString();
                }

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            showResult(result);
        }

        /**
         * Skipped entirely after detach. On success it logs a PA_IMPORT analytics event, and any
         * message is shown in a warning dialog.
         */
        protected void showResult(TaskResult result) {
            if (callbacks != null) {
                callbacks.onMoveFinished();
                if (result.message == null) {
                    showToast(getString(R.string.powerampImportFinished));
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("PA_IMPORT", "PowerampPlaylist");
                    mFirebaseAnalytics.logEvent("PowerampPlaylist", bundle);
                } else {
                    showMessageBox(getString(R.string.warning), result.message);
                }
            }
        }

    }

    /**
     * Writes the player's rated files to the local export folder. The cursor is handed to
     * exportRatings positioned on its first row and closed afterwards.
     */
    private class ExportTask extends AsyncTask<Void, Void, TaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showToast(getString(R.string.powerampExportStarted));

        }

        @Override
        protected TaskResult doInBackground(Void... voids) {

            TaskResult result = new TaskResult();
            result.message = null;

            Cursor cursor = pam.queryRatedFiles(getActivity());

            if (cursor != null && cursor.moveToFirst()) {

                try {

                    String path = prefs.getLocalExportFolder(getActivity());
                    result.message = pam.exportRatings(cursor, path);

                } catch (IOException e) {
                    e.printStackTrace();
                    result.message = e.toString();
                }

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            showResult(result);
        }

        protected void showResult(TaskResult result) {
            if (callbacks != null) {
                callbacks.onMoveFinished();
                if (result.message == null) {
                    showToast(getString(R.string.powerampExportFinished));
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("PA_EXPORT", "PowerampPlaylist");
                    mFirebaseAnalytics.logEvent("PowerampPlaylist", bundle);
                } else {
                    showMessageBox(getString(R.string.warning), result.message);
                }
            }
        }

    }

    /**
     * Resets to 0 the rating of every track the player reports with a positive rating.
     */
    private class ZeroRatingsTask extends AsyncTask<String, Void, TaskResult> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callbacks != null) {
                callbacks.onMoveStarted();
                showToast(getString(R.string.zero_paratings));
            }
        }

        @Override
        protected TaskResult doInBackground(String... names) {

            TaskResult result = new TaskResult();
            result.message = null;
            String fileId;

            int intTrackRating;
            Cursor cursor = pam.queryRatedFiles(getActivity());

            if (cursor != null) {

                final int int_ID = cursor.getColumnIndex("pampname");
                final int int_Rating = cursor.getColumnIndex("pamprating");
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    String mSongName = cursor.getString(int_ID);

                    intTrackRating = cursor.getInt(int_Rating);
                    // Only tracks rated above 0 are touched. Each one is located through a
                    // MediaStore path lookup containing the player's file name and skipped when no
                    // path is found.
                    if (intTrackRating > 0) {

                        fileId = msh.findAudioIdByPathContaining(getActivity(), mSongName);
                        String name = msh.getTrackPath(getActivity(), fileId);

                        if (name != null) {
                            // message keeps only the value returned for the last track processed,
                            // so an earlier message is replaced.
                            result.message = pam.setFileRating(getActivity(), name, 0);
                        }
                    }

                    cursor.moveToNext();

                }
                cursor.close();

            } else {
                // A null cursor from the player query is reported as a critical error.
                result.message = getString(R.string.critical);
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result) {
            showResult(result);
        }

        protected void showResult(TaskResult result) {
            if (callbacks != null) {
                callbacks.onMoveFinished();
                if (result.message == null) {
                    showToast(getString(R.string.zero_paratingsFinished));
                } else {
                    showMessageBox(getString(R.string.warning), result.message);
                }
            }
        }

    }

    /**
     * Copies each checked player playlist into an Android playlist of the same name, keeping the
     * entry order.
     */
    private class Pa2AndroidTask extends AsyncTask<String, Void, TaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callbacks != null) {
                callbacks.onMoveStarted();
                showToast(getString(R.string.pa2android));
            }
        }

        protected TaskResult doInBackground(String... names) {

            TaskResult result = new TaskResult();
            result.message = null;
            ArrayList<String> names2 = new ArrayList<String>(Arrays.asList(names));
            int num = names2.size();
            for (int i = 0; i < num; i++) {
                String androidPlaylistName = names2.get(i);
                // A new Android playlist is created and filled only in the "0" branch; in the
                // other branch the name is reported as already existing.
                if (pm.findPlaylistId(getActivity(), androidPlaylistName) == "0") {

                    pm.createPlaylist(getActivity(), androidPlaylistName);

                    String powerampPlaylistId = Long.toString(pam.getPlaylistId(getActivity(), androidPlaylistName));
                    Cursor cursor = pam.queryPlaylistEntries(getActivity(), powerampPlaylistId);

                    if (cursor != null) {

                        // The position counter advances for every entry, matched or not. For
                        // example, entries A, unmatched B and C give A at 0 and C at 2.
                        int position = 0;
                        long idTransfer = pm.getPlaylistIdByName(getActivity(), androidPlaylistName);
                        cursor.moveToFirst();

                        while (!cursor.isAfterLast()) {

                            final int int_ID = cursor.getColumnIndex("pampname");
                            String mSongName = cursor.getString(int_ID);
                            String audioId = msh.findAudioIdByPathContaining(getActivity(), mSongName);
                            if (audioId != null) {
                                pm.addTrackToPlaylist(getActivity(), audioId, idTransfer, position);
                            }
                            position = position + 1;
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                } else {
                    // Only the last name found to exist is reported, because each one overwrites
                    // message.
                    result.message = androidPlaylistName + " " + getString(R.string.exists);
                }
            }
            return result;
        }

        /**
         * On success the checks are cleared, so the copied playlists no longer appear ticked.
         */
        protected void showResult(TaskResult result) {
            if (callbacks != null) {
                callbacks.onMoveFinished();
                if (result.message == null) {
                    showToast(getString(R.string.pa2androidFinished));
                    adapter.resetChecked(adapter.getCount());
                    adapter.notifyDataSetChanged();
                } else {
                    showMessageBox(getString(R.string.warning), result.message);
                }
            }
        }


        protected void onPostExecute(TaskResult result) {
            showResult(result);
        }
    }


    /**
     * Writes the player's rating and play count into the files of one playlist, whose name is
     * passed as names[0].
     */
    private class Mp3TagTask extends AsyncTask<String, Void, TaskResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callbacks != null) {
                callbacks.onMoveStarted();
                showToast(getString(R.string.mp3Tagupdate));
            }
        }

        protected TaskResult doInBackground(String... names) {

            TaskResult result = new TaskResult();
            result.message = null;
            String playlist = names[0];

            result.message = updateMp3Tags(playlist);

            return result;
        }

        /**
         * Unlike the other tasks, an error message is shown as a snackbar rather than a warning
         * dialog.
         */
        protected void showResult(TaskResult result) {
            if (callbacks != null) {
                callbacks.onMoveFinished();
                if (result.message == null) {
                    showToast(getString(R.string.mp3TagupdateFinished));
                } else {
                    showToast(result.message);
                }
            }
        }


        protected void onPostExecute(TaskResult result) {
            showResult(result);
        }
    }

    /**
     * Requires the player to be installed, otherwise it returns the critical message. For each
     * playlist entry it resolves the MediaStore id and path from the entry's file name, reads
     * pamprating and times_played, and passes them to exportFile. Entries with no resolved path
     * are skipped. The returned message is the value from the last exportFile call, or null when
     * no entry was written.
     */
    public String updateMp3Tags(String playlist) {

        String message = null;

        if (pam.isPowerampInstalled(getActivity())) {

            long playlistId = pam.getPlaylistId(getActivity(), playlist);
            String powerampPlaylistId = Long.toString(playlistId);
            Cursor cursor = pam.queryPlaylistEntries(getActivity(), powerampPlaylistId);

            if (cursor != null && cursor.moveToFirst()) {

                final int int_ID = cursor.getColumnIndex("pampname");
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    String mSongName = cursor.getString(int_ID);
                    String audioId = msh.findAudioIdByPathContaining(getActivity(), mSongName);

                    String name = msh.getTrackPath(getActivity(), audioId);
                    final int int_Rating = cursor.getColumnIndex("pamprating");
                    int ratingTrack = cursor.getInt(int_Rating);
                    final int int_startcount = cursor.getColumnIndex("times_played");
                    int times_played = cursor.getInt(int_startcount);

                    if (name != null) {

                        message = pam.exportFile(getActivity(), name, ratingTrack, times_played, audioId);

                    }

                    cursor.moveToNext();

                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
        } else {
            message = getString(R.string.critical);
        }

        return message;
    }

    /**
     * Result carrier for the tasks: a null message means success, and anything else is shown to
     * the user.
     */
    public class TaskResult {
        public String message;
    }

}
