package com.b.a.listener;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Implemented to be notified about a button being pressed in a rate dialog.
 */
public interface DialogResultListener {

	/**
	 * Called when a dialog with this listener registered was clicked.
	 * @param dialog which was clicked (not-null)
	 * @param which
	 *            the button that was clicked (ex. {@link DialogInterface#BUTTON_POSITIVE}) or
	 *            the position of the item clicked
	 * @param context of the rater
	 * @param manager of the rater
	 */
	public void onDialogButton(DialogInterface dialog, int which, Context context, FragmentManager manager);

}
