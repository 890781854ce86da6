/*
 * Shows a single-choice list dialog built entirely from its arguments: the title names the server
 * given under "ip", the entries come from "items" and the preselected row from "selected". Tapping
 * an entry reports its position to the target fragment through onActivityResult and closes the
 * dialog. The only button closes it without reporting anything.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class SingleChoiceDialogFragment extends android.support.v4.app.DialogFragment
{
    private static String TAG = "SingleChoiceDialogFragment";

    private static String SELECTED_KEY = "Selected";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle argu = getArguments();
        // Arguments must be set before the dialog is shown, because a null Bundle from
        // getArguments makes this line throw.
        String server = argu.getString("ip");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String head = getString(R.string.attached_folders_found) + " "+ getString(R.string.For) + " " + server;
        builder.setTitle(head);
        // The positive button carries the cancel label and only dismisses, so no result reaches
        // the target for it.
        builder.setPositiveButton(getString(R.string.cancel),
                new SingleChoiceDialogFragment.DismissListener());

        // The cast is unchecked, so the caller must store a List of strings under "items" for the
        // conversion below to work.
        List<String> lookupResult = (List<String>) argu.get("items");
        int defaultitem = argu.getInt("selected");
        CharSequence[] items = lookupResult.toArray(new CharSequence[lookupResult.size()]);
        int choice = defaultitem;
        builder.setSingleChoiceItems(items,choice, itemClickListener);

        return builder.create();
    }
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onDetach () {
        super.onDetach();
    }


    DialogInterface.OnClickListener itemClickListener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {




                    // 1111 is the result code the target receives, and which is the tapped row
                    // counted from 0, so tapping the third entry sends 2.
                    sendResult(1111, which);
                    dialog.dismiss();

                }
            };

    class DismissListener implements DialogInterface.OnClickListener
     {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }

    }
    // hands the selected item to the target fragment
    private void sendResult(int resultCode, int data)
    {

        Intent i = new Intent();
        i.putExtra(SELECTED_KEY, data);
        // Whoever shows this dialog must call setTargetFragment first, otherwise getTargetFragment
        // returns null and this call throws. The chosen index travels in the Intent under the key
        // "Selected".
        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
        dismiss();
    }

}
