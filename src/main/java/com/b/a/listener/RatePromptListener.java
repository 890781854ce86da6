package com.b.a.listener;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;

import com.rating.prompt.RateCallback;
import com.b.a.action.PromptAction;

/**
 * Implements the default behavior of {@link DialogResultListener} for the rate prompt:
 * <ul>
 * <li>Calls {@link RateCallback#remindLater()} if the neutral button is clicked.</li>
 * <li>Calls {@link RateCallback#setDismissed(boolean)} with false if the negative button is clicked.</li>
 * <li>Triggers the interaction with the user that positiveAction defines if the positive button is clicked</li>
 * </ul>
 * Any button causes the dialog to be dismissed
 */
public class RatePromptListener implements DialogResultListener {

    private final RateCallback callback;

    private final PromptAction positiveAction;

    /**
     * @param callback to set decision and remind-later depending on button clicked
     * @param positiveAction to invoke once the positive button is clicked
     */
    public RatePromptListener(RateCallback callback, PromptAction positiveAction) {
        // Both arguments are required and checked here, so onDialogButton never needs a null
        // check.
        if (callback == null) {
            throw new IllegalArgumentException();
        }
        this.callback = callback;
        if (positiveAction == null) {
            throw new IllegalArgumentException();
        }
        this.positiveAction = positiveAction;
    }

    @Override
    public void onDialogButton(DialogInterface dialog, int which, Context context, FragmentManager manager) {
        // interpret result
        switch (which) {
            // Only these three buttons have an effect. Any other value of which changes nothing.
            case DialogInterface.BUTTON_NEUTRAL:
                callback.remindLater();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // This is the only branch that records a decision through the callback.
                callback.setDismissed(false);
                break;
            case DialogInterface.BUTTON_POSITIVE:
                positiveAction.showDialog(context, manager);
                break;
        }

        // Dismissal follows every branch, including unmatched values, so the prompt never stays
        // open after a click.
        dialog.dismiss();
    }

}
