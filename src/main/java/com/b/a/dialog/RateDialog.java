/*
 * Builds the main rate prompt. The title joins the rate text and the app name, while the buttons
 * and message take resource ids directly. The positive store button and negative email button are
 * both reported to the listener through BaseRateDialog.onClick.
 */
package com.b.a.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.rating.prompt.AppNameHelper;
import com.rating.prompt.res.RateStrings;

public class RateDialog extends BaseRateDialog {

    public RateDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(RateStrings.rate) + " " + AppNameHelper.getAppName(context));

        builder.setPositiveButton(RateStrings.value_store, this);
        builder.setNegativeButton(RateStrings.value_email, this);

        builder.setMessage(RateStrings.rate_score);

        return builder.create();
    }
}
