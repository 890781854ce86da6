/*
 * Builds the three-button prompt, with neutral later, positive rate and negative never, all
 * handled by BaseRateDialog.onClick; the title joins the rate text and app name. Paired with
 * RatePromptListener, neutral calls remindLater, negative calls setDismissed(false) and positive
 * runs the listener's positive action.
 */
package com.b.a.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.rating.prompt.AppNameHelper;
import com.rating.prompt.res.RateStrings;

public class RateLaterDialog extends BaseRateDialog {

    public RateLaterDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(RateStrings.rate) + " " + AppNameHelper.getAppName(context));

        builder.setNeutralButton(RateStrings.later_button, this);
        builder.setPositiveButton(RateStrings.rate_button, this);
        builder.setNegativeButton(RateStrings.never_button, this);

        builder.setMessage(RateStrings.rate_message);

        return builder.create();
    }
}
