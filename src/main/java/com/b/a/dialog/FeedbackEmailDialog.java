/*
 * Builds the feedback prompt, titled with the rate text, a space and the app name. Its send-email
 * (positive) and not-now (negative) buttons both go to BaseRateDialog.onClick, and the registered
 * listener decides what each button does.
 */
package com.b.a.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.rating.prompt.AppNameHelper;
import com.rating.prompt.res.RateStrings;

public class FeedbackEmailDialog extends BaseRateDialog {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(RateStrings.rate) + " " + AppNameHelper.getAppName(context));

        builder.setMessage(context.getString(RateStrings.email_feedback));

        builder.setPositiveButton(context.getString(RateStrings.send_email), this);
        builder.setNegativeButton(context.getString(RateStrings.not_now), this);

        return builder.create();
    }
}
