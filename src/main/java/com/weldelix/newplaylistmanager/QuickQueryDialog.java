/*
 * Dialog that builds one query filter and a sort order for a media query, then hands them back to
 * a target fragment. Spinners choose the field, operator and sort keys. The free-text box takes
 * the value, and picking a sort key appends it to a visible preview. On OK, addCriterion turns the
 * choices into a where clause with a ? placeholder and a separate value, and buildSelectionArgs
 * turns the stored values into an array. returnResult then passes them to the target fragment's
 * onActivityResult. A target fragment must be set before the dialog is shown.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class QuickQueryDialog extends DialogFragment {

    Spinner criteriaSpinner;
    Spinner operatorSpinner;
    RadioButton ascButton;
    RadioButton descButton;
    Spinner sortSpinner;
    EditText freeTextInput;
    TextView sortPreview;
    Button okButton;
    Button cancelButton;
    /**
     * whereClause, selectionArgs and sortOrder are filled only when OK is pressed and are sent
     * back in the result bundle.
     */
    String whereClause;
    String[] selectionArgs;
    String sortOrder;
    /**
     * Direction applied to each sort key at the moment it is added to the preview.
     */
    String sortDirection = "ASC";
    ImageButton clearButton;
    private View rootView;
    private FirebaseAnalytics analytics;
    private static String screenName = "quickQueryDialog";


    /**
     * Values bound to ? placeholders; each addCriterion call that uses a placeholder appends one.
     */
    private final ArrayList<String> selectionValues = new ArrayList<String>();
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
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses the fragment tagged "quickquery" if it is still showing when this one
        // detaches.
        FragmentManager fragmentManager = getFragmentManager();


        Fragment queryDialog = fragmentManager.findFragmentByTag("quickquery");
        if (queryDialog != null && queryDialog.isVisible()){
            ((DialogFragment) queryDialog).dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.quick_search_criteria, container, false);
        getDialog().setTitle(getString(R.string.selection_criteria));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayAdapter<String> criteriaAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getResources().getStringArray(R.array.quick_criteria_spinner));

        criteriaSpinner = (Spinner) rootView.findViewById(R.id.criteria);
        try {
            criteriaSpinner.setAdapter(criteriaAdapter);
        } catch (Exception e){
            e.printStackTrace();

        }

        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getResources().getStringArray(R.array.operators));
        operatorSpinner = (Spinner) rootView.findViewById(R.id.operator);
        try {
            operatorSpinner.setAdapter(operatorAdapter);

        } catch (Exception e){
            e.printStackTrace();
        }

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.spinner_item, getResources().getStringArray(R.array.sort_spinner));

        sortSpinner  = (Spinner) rootView.findViewById(R.id.sort);
        try {
            sortSpinner.setAdapter(sortAdapter);
        } catch (Exception e){
            e.printStackTrace();
        }

        freeTextInput = (EditText) rootView.findViewById(R.id.freetext);
        sortPreview = (TextView) rootView.findViewById(R.id.sort_text);
        clearButton = (ImageButton) rootView.findViewById(R.id.tick);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freeTextInput.setText("");
            }
        });


        criteriaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Resets the text box to a prompt for the chosen field and switches numeric fields to
            // number input. The prompt is then selected, so typing replaces it.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                String item = criteriaSpinner.getSelectedItem().toString();
                if (criteriaSpinner.getSelectedItem().toString().equals(getString(R.string.Duration))){
                    freeTextInput.setText(getString(R.string.duration_search_string));
                    freeTextInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);


                } else if (criteriaSpinner.getSelectedItem().toString().equals(getString(R.string.Track_Number))){
                    freeTextInput.setText(getString(R.string.trackno_search_string));
                    freeTextInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);

                } else if (criteriaSpinner.getSelectedItem().toString().equals(getString(R.string.Year))){
                    // Year reuses the track-number prompt.
                    freeTextInput.setText(getString(R.string.trackno_search_string));
                    freeTextInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    freeTextInput.selectAll();


                }
                else {
                    freeTextInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
                    freeTextInput.setText(getString(R.string.enter_search_string));
                }
                freeTextInput.selectAll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });


        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Maps the shown label to its column name; a label with no mapping passes through
            // unchanged. Choosing the "no sort" entry clears the preview. Otherwise the key and
            // the current direction are appended, so Artist with ASC then Album with DESC gives
            // "artist ASC, album DESC, ".
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                String item = sortSpinner.getSelectedItem().toString();
                if (item.equals(getString(R.string.no_sort))){
                    sortPreview.setText("");
                }
                else {
                    if (item.equals(getString(R.string.Artist)))
                    {
                        item = "artist";
                    }
                    if (item.equals(getString(R.string.Album_Artist)))
                    {
                        item = "album_artist";
                    }
                    if (item.equals(getString(R.string.Album)))
                    {
                        item = "album";
                    }
                    if (item.equals(getString(R.string.Composer)))
                    {
                        item = "composer";
                    }
                    if (item.equals(getString(R.string.Duration)))
                    {
                        item = "duration";
                    }
                    if (item.equals(getString(R.string.Track_Number))){
                        item = "track";
                    }
                    if (item.equals(getString(R.string.Track_Title))) {
                        item = "title";
                    }
                    if (item.equals(getString(R.string.Year))) {
                        item = "year";
                    }
                    String sortString = sortPreview.getText().toString();

                    // Whole-entry test: "artist" is not found inside "album_artist ASC, ".
                    if (! (", " + sortString).contains(", " + item + " ")) {
                        sortPreview.append(item + " " + sortDirection + ", ");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        okButton = (Button) rootView.findViewById(R.id.okbutton);
        cancelButton = (Button) rootView.findViewById(R.id.cancelbutton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCriterion();
                buildSelectionArgs();
                // The preview text becomes the sort order as shown, including its trailing ", ".
                sortOrder = sortPreview.getText().toString();
                Bundle results = new Bundle();
                results.putStringArray("selectionArgs", selectionArgs);
                results.putString("where", whereClause);
                results.putString("sort_order", sortOrder);
                // 500 is the result code the target fragment receives; the bundle keys are
                // "selectionArgs", "where" and "sort_order".
                returnResult(500, results);
                dismiss();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ascButton = (RadioButton) rootView.findViewById(R.id.asc);
        descButton = (RadioButton) rootView.findViewById(R.id.desc);

        ascButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler unchecks the other button, so only one direction stays checked and
                // sortDirection matches it.
                if (ascButton.isChecked()) {
                    sortDirection = "ASC";
                    descButton.setChecked(false);
                }

            }
        });

        descButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descButton.isChecked()){
                    sortDirection = "DESC";
                    ascButton.setChecked(false);
                }
            }
        });


    }

    /**
     * Builds whereClause from the selected field and operator and queues the typed value. The
     * Duration label is checked before the label is renamed to a column. Then the minutes typed
     * are turned into milliseconds, e.g. "3" becomes 180000, and any non-number becomes 0.
     */
    public void addCriterion(){
        String selection1 = criteriaSpinner.getSelectedItem().toString();
        String op = operatorSpinner.getSelectedItem().toString();
        String valueToAdd = freeTextInput.getText().toString();
        if (selection1.equals(getString(R.string.Duration)))
        {
            int durationMillis = 0;
            try {
                durationMillis = 60000 * (Integer.parseInt(valueToAdd));
            } catch (NumberFormatException e){
                e.printStackTrace();
            }
            valueToAdd = String.valueOf(durationMillis);

        }
        if (op.equals(getString(R.string.like))){
            // For the like operator the value is wrapped for a substring match, e.g. "beat"
            // becomes "%beat%".
            valueToAdd = "%"+ valueToAdd + "%";

        }

        if (selection1.equals(getString(R.string.Artist)))
        {
            selection1 = "artist";
        }
        if (selection1.equals(getString(R.string.Album_Artist)))
        {
            selection1 = "album_artist";
        }
        if (selection1.equals(getString(R.string.Album)))
        {
            selection1 = "album";
        }
        if (selection1.equals(getString(R.string.Composer)))
        {
            selection1 = "composer";
        }
        if (selection1.equals(getString(R.string.Track_Number))) {
            selection1 = "track";
        }
        if (selection1.equals(getString(R.string.Track_Title))) {
            selection1 = "title";
        }

        if (selection1.equals(getString(R.string.Year))) {
            selection1 = "year";
        }
        if (selection1.equals(getString(R.string.Duration))){
            selection1 = "duration";
        }

        // Null checks take no argument, so they get neither a placeholder nor a value.
        if (op.equals(getString(R.string.is_null)) || op.equals(getString(R.string.is_not_null))) {
            whereClause = selection1 + " " + op;
        } else {
            // The operator label is joined with a space before it and the placeholder right after
            // it, e.g. "year =?" with "1999" queued. The label must therefore be valid SQL text.
            whereClause = selection1 + " " + op + "?";
            selectionValues.add(valueToAdd);
        }
    }

    public void buildSelectionArgs(){

        // Copies the queued values into an array; after a null check it is empty, matching a
        // clause with no placeholder.
        selectionArgs = selectionValues.toArray(new String[selectionValues.size()]);
    }

    private void returnResult(int resultCode, Bundle args){
        Intent intent = new Intent();
        intent.putExtra("queryresults", args);
        // The bundle is wrapped under "queryresults" and delivered directly to the target
        // fragment, using the request code it was registered with.
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        dismiss();
    }



}
