/*
 * Dialog that collects the address, server name, user, password and share name of an SMB host,
 * prefilled from the private "shareDetails" preferences. When the share-name field gains focus
 * with address, user and password filled in, ShareScanTask lists the host's shares with jcifs on a
 * background thread, and the names are offered in a SingleChoiceDialogFragment whose choice
 * returns through onActivityResult into the share-name field. OK checks the share name and
 * address, saves every field to the same preferences, then notifies the host activity, which must
 * implement ShareDetailsListener. The shareNames list is the state shared by the scan, the picker
 * and the result handler.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class CollectShareDetailsDialog extends DialogFragment {
    private EditText shareNameInput;
    private EditText ipInput;
    private EditText usernameInput;
    private  EditText passwordInput;
    private EditText serverNameInput;
    private Button okButton;
    private Button cancelButton;
    private ShareDetailsListener listener;
    private ProgressDialog progressDialog;
    /**
     * Both are rebuilt on every isValidIp call.
     */
    private Pattern ipPattern;
    private Matcher ipMatcher;
    private FirebaseAnalytics analytics;
    /**
     * Used as the analytics screen name, the event name and the single event parameter's key and
     * value.
     */
    private static String dialogName = "collectShareDetailsDia";
    /**
     * Extra key that holds the chosen index in the picker's result.
     */
    private static String selectedExtra = "Selected";
    /**
     * Passed to the picker as the target request code and checked again in onActivityResult.
     */
    private int requestCode = 1111;

    private final SelectionPreferenceActivity preferences = new SelectionPreferenceActivity();

    /**
     * Filled by scanShares on the background thread, handed to the picker and indexed by
     * onActivityResult, so its order defines the returned index.
     */
    ArrayList<String> shareNames = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation of the dialog records a screen view and logs one event.
        analytics = FirebaseAnalytics.getInstance(this.getContext());
        analytics.setCurrentScreen(getActivity(), dialogName, null);
        Bundle bundle = new Bundle();
        bundle.putString(dialogName, dialogName);
        analytics.logEvent(dialogName, bundle);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)

    {
        View rootView = inflater.inflate(R.layout.collect_share_details, container);


        getDialog().setTitle(getString(R.string.dialog_title));

        ipInput = (EditText) rootView.findViewById(R.id.input_ip);
        serverNameInput = (EditText) rootView.findViewById(R.id.input_servername);
        usernameInput = (EditText) rootView.findViewById(R.id.input_username);
        passwordInput = (EditText) rootView.findViewById(R.id.input_password);
        ipInput.requestFocus();

        okButton = (Button) rootView.findViewById(R.id.okbutton);
        cancelButton = (Button) rootView.findViewById(R.id.cancelbutton);
        shareNameInput = (EditText) rootView.findViewById(R.id.input_sharename);

        shareNameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {
                    //User selected this item
                    if(ipInput.getText().toString().length() != 0 && passwordInput.getText().toString().length() != 0 && usernameInput.getText().toString().length() != 0){

                        String user = usernameInput.getText().toString();
                        String pass = passwordInput.getText().toString();
                        String ip = ipInput.getText().toString();

                        // Parameters go in the order user, password, address, which scanShares
                        // reads by index.
                        new CollectShareDetailsDialog.ShareScanTask().execute(new String[]{user, pass, ip});

                    }
                }
            }
        });


        // Runs after every field has been found, since it sets the text of each; a value never
        // saved is null.
        loadShareDetails();


        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run before deciding, so each invalid field shows its own error at
                // once.
                boolean noError = true;

                if(shareNameInput.getText().length() == 0) {
                    noError = false;
                    shareNameInput.setError(getString(R.string.share_details));
                    shareNameInput.hasFocus();
                }

                String ip = ipInput.getText().toString();
                if (!isValidIp(ip)){
                    noError = false;
                    ipInput.setError(getString(R.string.invalid_ip));
                    ipInput.hasFocus();
                }

                // Saving comes before onSharesConfirmed, and apply updates the in-memory
                // preferences at once, so the listener already sees the new values.
                if (noError) {
                    saveShareDetails();
                    listener.onSharesConfirmed();
                    getDialog().dismiss();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (preferences.isSettingEnabled(getActivity())) {

        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A set errorMessage means the scan failed; otherwise hasShares tells whether any visible
     * share was found.
     */
    public class ScanResult {
        public boolean hasShares;
        public String errorMessage;
    }

    /**
     * Shows a cancelable spinner, lists shares off the UI thread, then handles the result back on
     * it.
     */
    private class ShareScanTask extends AsyncTask<String, Void, ScanResult> {



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in a field so onScanComplete can dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getActivity().getString(R.string.fetching) +"\n " + getActivity().getString(R.string.wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected ScanResult doInBackground(String... params) {
            return scanShares(params);
        }

        @Override
        protected void onPostExecute(ScanResult result) {
            onScanComplete(result);
        }

        protected ScanResult scanShares(String... params){
            String user = params[0];
            String pass = params[1];
            String ip = params[2];

            ScanResult scanResult = new ScanResult();
            scanResult.hasShares = false;


            SmbFile smbFile = null;
            NtlmPasswordAuthentication authentication = createAuthentication(user, pass);

            // Cleared first so the list holds only this host's shares; a failed scan leaves it
            // empty.
            shareNames.clear();

            try {
                smbFile = new SmbFile("smb://" + ip, authentication);

                // hidden administrative shares end in "$" and are skipped
                for (String name : smbFile.list()){
                    if(!name.contains("$")){
                        shareNames.add(name);
                        scanResult.hasShares = true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                scanResult.errorMessage = e.getMessage().toString();
            } catch (SmbException e) {
                e.printStackTrace();
                scanResult.errorMessage = e.getMessage().toString();
            }

            return scanResult;
        }

        /**
         * The spinner is dismissed before the isAdded check so it is closed even when the dialog
         * has gone.
         */
        protected void onScanComplete(ScanResult result){
            //Update the UI
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            // A dialog closed during the scan has nowhere left to show the result.
            if (!isAdded()) {
                return;
            }
            // An error message takes precedence; a successful scan with only hidden shares falls
            // through to the no-folders warning.
            if(result.errorMessage != null){
                showMessage(getString(R.string.warning), (String) result.errorMessage.toString());
            } else if(result.hasShares){
                showShareList();
            } else {
                showMessage(getString(R.string.warning), getString(R.string.no_attached_folders_found));
            }
        }


    }

    /**
     * Strips every slash from the share name, so "music/" is saved as "music", and writes all five
     * fields under fixed keys.
     */
    public void saveShareDetails(){
        String share = shareNameInput.getText().toString();
        if(share.contains("/")){
            share = share.replace("/", "");
        }
        String ip = ipInput.getText().toString();
        String user = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String serverName = serverNameInput.getText().toString();

        SharedPreferences prefs =getActivity().getSharedPreferences("shareDetails", getActivity().MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("share", share);
        editor.putString("ip", ip);
        editor.putString("user", user);
        editor.putString("password", password);
        editor.putString("servername", serverName);
        editor.apply();
    }

    /**
     * Each getter reads the same preferences file and returns null for a key never saved.
     */
    public void loadShareDetails(){
        String share = getSavedShare();
        String ip = getSavedIp();
        String user = getSavedUser();
        String pass = getSavedPassword();
        String servername = getSavedServerName();

        shareNameInput.setText(share);
        ipInput.setText(ip);
        usernameInput.setText(user);
        passwordInput.setText(pass);
        serverNameInput.setText(servername);

    }

    public String getSavedShare(){
        SharedPreferences prefs = getActivity().getSharedPreferences("shareDetails", getActivity().MODE_PRIVATE);
        String share = (prefs.getString("share", null));
        return share;
    }

    public String getSavedServerName(){
        SharedPreferences prefs = getActivity().getSharedPreferences("shareDetails", getActivity().MODE_PRIVATE);
        String servername = (prefs.getString("servername", null));
        return servername;
    }

    public String getSavedIp(){
        SharedPreferences prefs = getActivity().getSharedPreferences("shareDetails", getActivity().MODE_PRIVATE);
        String ip = (prefs.getString("ip", null));
        return ip;
    }

    public String getSavedUser(){
        SharedPreferences prefs = getActivity().getSharedPreferences("shareDetails", getActivity().MODE_PRIVATE);
        String user = (prefs.getString("user", null));
        return user;
    }

    public String getSavedPassword(){
        SharedPreferences prefs = getActivity().getSharedPreferences("shareDetails", getActivity().MODE_PRIVATE);
        String password = (prefs.getString("password", null));
        return password;
    }

    /**
     * The picker receives the share names, index 0 preselected and the address; setting this
     * dialog as target with requestCode routes its choice back to onActivityResult.
     */
    public void showShareList(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        SingleChoiceDialogFragment singleChoiceDialogFragment = new SingleChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("items", shareNames);
        args.putInt("selected", 0);
        args.putString("ip", ipInput.getText().toString());
        singleChoiceDialogFragment.setArguments(args);
        singleChoiceDialogFragment.setTargetFragment(CollectShareDetailsDialog.this, requestCode);

        singleChoiceDialogFragment.show(fm, "showShares");
    }


    /**
     * No domain is given, only user name and password.
     */
    public NtlmPasswordAuthentication createAuthentication(String user, String pass){
        return new NtlmPasswordAuthentication(null, user, pass);
    }

    public boolean isValidIp(final String ip){
        String PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        ipPattern = Pattern.compile(PATTERN);
        ipMatcher = ipPattern.matcher(ip);
        return ipMatcher.matches();
    }

    public interface ShareDetailsListener {
        void onSharesConfirmed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ShareDetailsListener, or this cast throws
        // ClassCastException.
        listener = (ShareDetailsListener)activity;
    }

    /**
     * The message dialog reads its text from the "Title" and "Message" arguments.
     */
    void showMessage(final String title, final String message){
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Message", message);
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        MessageBoxDialogFragment messageBox = new MessageBoxDialogFragment();
        messageBox.setArguments(args);
        messageBox.show(fm, "messageBox");
    }

    /**
     * Handles only the picker's request code; the index read from the "Selected" extra must be
     * within shareNames from the latest scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode == this.requestCode) {
            Bundle bundle = data.getExtras();
            int selectedIndex = bundle.getInt(selectedExtra);
            shareNameInput.setText(shareNames.get(selectedIndex));
        }
    }
}
