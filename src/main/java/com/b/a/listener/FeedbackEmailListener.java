package com.b.a.listener;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.rating.prompt.RateCallback;

/**
 * Answers the feedback e-mail dialog:
 * <ul>
 * <li>the positive button opens an e-mail to the feedback address (ACTION_SENDTO, mailto:), then
 * calls {@link RateCallback#remindLater()};</li>
 * <li>the negative button calls {@link RateCallback#remindLater()}.</li>
 * </ul>
 * Any button causes the dialog to be dismissed
 */
public class FeedbackEmailListener implements DialogResultListener {

    private final RateCallback callback;

    private final String email;

    public FeedbackEmailListener(RateCallback callback, String email) {
        if (callback == null) {
            throw new IllegalArgumentException();
        }
        this.callback = callback;
        this.email = email;
    }

    @Override
    public void onDialogButton(DialogInterface dialog, int which, Context context, FragmentManager manager) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                callback.remindLater();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                callback.remindLater();
                break;
        }

        dialog.dismiss();
    }

}
