/*
 * Shared base for the rate dialogs: subclasses build the dialog with this fragment as button
 * handler, and onClick passes the pressed button, host activity and fragment manager to the
 * listener from setListener.
 */
package com.b.a.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.b.a.listener.DialogResultListener;

public abstract class BaseRateDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private DialogResultListener listener;

    public BaseRateDialog() {
        super();
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setCancelable(true);
        // Retention keeps this instance, and so the listener, across configuration changes.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Without this, the dialog torn down with the view would dismiss the retained
            // fragment.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null && getActivity() != null && getFragmentManager() != null) {
            listener.onDialogButton(dialog, which, getActivity(), getFragmentManager());
        } else {
            Log.e("RateMyApp", "No actual listener registered for " + dialog);
        }
    }
}
