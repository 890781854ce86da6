/*
 * Lets the user copy or move every track of one media-store playlist into a chosen folder. The
 * host supplies the playlist id and folder as arguments and must implement CopyMoveListener.
 * Pressing OK checks storage permission and that the folder can be written, then starts a
 * CopyMoveTask. The task tells the listener it has started, copies each track off the main thread
 * with copyFile and, for a move, removes the source with deleteFile. It then hands the outcome to
 * finishCopy, which shows any error, notifies the listener and closes the dialog. While the task
 * runs, both buttons ignore presses, so the dialog cannot be closed mid-copy.
 */
package com.weldelix.newplaylistmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyMoveDialog extends DialogFragment {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 123;
    private final PlaylistFileManager songsQuery = new PlaylistFileManager();
    private static String tag = "CopyorMove";
    /**
     * playlistId and path come from the fragment arguments in onViewCreated; copyChecked and
     * moveChecked are captured from the radio buttons on each OK press.
     */
    Long playlistId;
    Boolean copyChecked;
    Boolean moveChecked;
    String path;
    /**
     * Null until the first OK press; its status decides whether OK and Cancel respond.
     */
    private CopyMoveTask task;
    private Button okButton;
    private Button cancelButton;
    /**
     * Set in onAttach and cleared in onDetach and onDestroy, so every callback site checks it for
     * null.
     */
    private CopyMoveListener listener;
    private FirebaseAnalytics analytics;
    private String screenName = "Copy_or_Move_Dialog";
    private final SelectionPreferenceActivity selectionHelper = new SelectionPreferenceActivity();


    /**
     * Host callbacks, all reached from the task's main-thread hooks: onStarted before copying,
     * onFinished with a null message on success, onCancelled2 when the task is cancelled.
     */
    interface CopyMoveListener {
        void onStarted(Long playlistID, Boolean moveChecked);
        void onFinished(Long playlistId, Boolean moveChecked, String errorMessage);
        void onCancelled2();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
        analytics.setCurrentScreen(getActivity(), screenName, null);
        Bundle bundle = new Bundle();
        bundle.putString(screenName, screenName);
        analytics.logEvent(screenName, bundle);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.getcopy_or_move, container);


        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Dialog dialog = getDialog();
        // Sizes the window relative to the screen, e.g. 1080x1920 pixels gives 6*1080/7 = 925 by
        // 4*1920/5 = 1536.
        dialog.getWindow().setLayout((6 * width) / 7, (4 * height) / 5);

        getDialog().setTitle(R.string.copymovedialogTitle);

        final RadioButton copyButton = (RadioButton) rootView.findViewById(R.id.copyButton);
        final RadioButton moveButton = (RadioButton) rootView.findViewById(R.id.moveButton);

        // Copy is the preselected choice.
        copyButton.toggle();

        okButton = (Button) rootView.findViewById(R.id.okbutton);
        cancelButton = (Button) rootView.findViewById(R.id.cancelbutton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press while a copy runs is ignored, so no second task can start.
                if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
                    copyChecked = copyButton.isChecked();
                    moveChecked = moveButton.isChecked();

                    if (hasStoragePermission()) {
                        // With no destination path nothing happens and the dialog stays open.
                        if (path != null) {
                            if (canWriteTo(path)) {
                                task = new CopyMoveTask();
                                // Order matters: the copy flag is index 0 and the move flag index
                                // 1, read back by position in doInBackground.
                                task.execute(new Boolean[]{copyChecked, moveChecked});
                            } else {
                                showMessage(getString(R.string.warning), getString(R.string.error_write_folder));
                            }
                            // execute marks the task RUNNING before it returns, so the dialog only
                            // closes here when no copy was started, e.g. after the write check
                            // failed; otherwise finishCopy closes it.
                            if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
                                dismiss();
                            }
                        }
                    } else {
                        // The dialog stays open, and the user must press OK again once permission
                        // is granted.
                        requestStoragePermission();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task == null || task.getStatus() != AsyncTask.Status.RUNNING) {
                    dismiss();
                }
            }
        });

        return rootView;
    }
    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps this instance, and with it the running task and its fields, across activity
        // recreation.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        // The arguments must carry "PlaylistId" and "Path".
        playlistId = bundle.getLong("PlaylistId");
        path = bundle.getString("Path");
        if (selectionHelper.isPreferenceSet(getActivity())){
        }
    }

    /**
     * Creates the folder if missing, then probes it by opening a file named "test" joined straight
     * onto path. The path is therefore expected to end with a separator. Returns false if the open
     * or close fails.
     */
    public boolean canWriteTo(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            OutputStream output = new FileOutputStream(path+"test");
            try {
                output.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }




    //This class doesn't do anything, but it is returned from the copy file method, so we use it to determine whether or not the file copy worked
    public class CopyResult {
        /**
         * Null means every copy succeeded; otherwise it holds the message of the failure.
         */
        public String errorMessage;
    }

    private class CopyMoveTask extends AsyncTask<Boolean, Integer, CopyResult> {

        @Override
        protected void onPreExecute(){
            //let the listener know the copy has started
            if (listener != null)
            {
                listener.onStarted(playlistId, moveChecked);
            }
        }

        /**
         * The second flag is the move choice, which makes copyFiles delete each source after
         * copying it.
         */
        protected CopyResult doInBackground(Boolean... params) {
            boolean copyAll = params[0];
            boolean deleteAfter = params[1];
            CopyResult customResult = copyFiles(copyAll,deleteAfter );
            return customResult;
        }

        protected void onPostExecute(CopyResult cr) {
            finishCopy(cr);
        }

        @Override
        protected void onCancelled(){
            if (listener != null)
            {
                listener.onCancelled2();
            }

        }

        protected CopyResult copyFiles(Boolean allFiles, Boolean deleteOnCopy) {
            CopyResult cr = new CopyResult();
            Cursor cursor = null;

            // A null cursor skips the loop, so the result carries a null message and counts as
            // success.
            cursor = songsQuery.queryPlaylistTracks(CopyMoveDialog.this.getActivity(), playlistId);

            if (cursor !=null) {
                cursor.moveToFirst();
                // Cancellation is checked once per track, so a cancel stops between files, not
                // mid-copy.
                while (!cursor.isAfterLast() && !isCancelled()) {
                    String mPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // For "/sdcard/Music/a.mp3", mName is "a.mp3" and dirPath is "/sdcard/Music/",
                    // trailing slash kept.
                    String mName = mPath.substring(mPath.lastIndexOf("/") + 1, mPath.length());
                    String dirPath = mPath.substring(0, mPath.lastIndexOf("/") + 1);
                    // File equality compares normalised paths, so "/sdcard/Music/" and
                    // "/sdcard/Music" match.
                    if (new File(dirPath).equals(new File(path))) {
                        // A track already in the chosen folder stays as it is: copying it onto
                        // itself would empty it, and a move would then delete it.
                        cursor.moveToNext();
                        continue;
                    }
                    cr.errorMessage = copyFile(dirPath, mName, path);
                    if (cr.errorMessage == null) {
                        // The source is deleted only after its copy succeeded.
                        if (deleteOnCopy) {
                            cr.errorMessage = deleteFile(dirPath, mName);
                        }
                    } else {
                        // Jumping to the last row and then moving next leaves the cursor past the
                        // end, so the loop stops with this copy error kept.
                        cursor.moveToLast();
                    }
                    cursor.moveToNext();
                }
                cursor.close();

            }

            return cr;
        }

        /**
         * Any error is shown in the message box and passed on to the listener.
         */
        protected void finishCopy(CopyResult result)
        {
            // With no listener attached, no message is shown and no callback runs; the dialog is
            // only dismissed below.
            if (listener !=null) {
                if (result.errorMessage !=null )
                {
                    showMessage(CopyMoveDialog.this.getString(R.string.warning), result.errorMessage.toString());
                }
                listener.onFinished(playlistId, moveChecked, result.errorMessage);
                getDialog().dismiss();

            }
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
    }

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        // The host activity must implement CopyMoveListener, or this cast throws.
        listener = (CopyMoveListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before cancelling, so the later onCancelled finds it null and
        // does not call the host. cancel(true) also interrupts the background thread.
        listener = null;
        if (task != null)
        {
            if (task.getStatus() == AsyncTask.Status.RUNNING)
            {
                task.cancel(true);
                showSnackbar(getString(R.string.process_killed));
            }

        }
        super.onDestroy();
    }

    private void showSnackbar(String message)
    {
        //shows a snackbar
        Snackbar snackbar = Snackbar.make(CopyMoveDialog.this.getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.show();

    }


    /**
     * Reads source+name and writes dest+name in 1024-byte chunks, creating dest first if it is
     * missing. FileOutputStream truncates any existing file of that name. Returns null on success
     * or the exception's message.
     */
    private String copyFile(String source, String name, String dest) {

        String errorMessage = null;

        InputStream input = null;
        OutputStream output = null;
        try {
            File f = new File(dest);
            if (!f.exists()){
                f.mkdirs();
            }
            input = new FileInputStream(source + name);
            output = new FileOutputStream(dest + name);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
            input.close();
            output.flush();
            output.close();
            return errorMessage;


        } catch (FileNotFoundException e) {
            errorMessage = e.getMessage();

        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        return errorMessage;

    }

    /**
     * Deletes the file, and once it is gone the media store row whose path matches, ignoring
     * case. Returns null on success, or the failure's message.
     */
    private String deleteFile(String dirPath, String fileName) {
        String errorMessage = null;
        try {
            File file = new File(dirPath + fileName);
            if (!file.delete()) {
                // The message includes the full path of the file that could not be deleted.
                return getString(R.string.deletefailed) + " " + file;
            }
            getActivity().getContentResolver().delete(
                    MediaStore.Files.getContentUri("external"),
                    "lower(_data) = lower(?)", new String[]{dirPath + fileName});

        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        return errorMessage;
    }

    /**
     * Shows a MessageBoxDialogFragment, with the title and message passed as its "Title" and
     * "Message" arguments, on the activity's fragment manager.
     */
    void showMessage (String title, String message){
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        FragmentManager fm = CopyMoveDialog.this.getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment messageBox = new MessageBoxDialogFragment();
        messageBox.setArguments(args);
        messageBox.show(fm, "messageBox");
    }

    private boolean hasStoragePermission() {

        return ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {

        // Provide an additional rationale to the user if the permission was not granted
        // and the user would benefit from additional context for the use of the permission.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            //TODO: Show an explanation to the user

        }
        requestPermission();

    }

    private void requestPermission() {

        // Storage permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Only this dialog's request code is handled here; any other is passed on to the
        // superclass.
        switch (requestCode) {

            case permissionRequestCode:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
