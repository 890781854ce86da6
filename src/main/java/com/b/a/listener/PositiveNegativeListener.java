package com.b.a.listener;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;

import com.b.a.action.PromptAction;

/**
 * Triggers their respective actions on a positive/negative response<br/>
 * Dismisses calling dialog
 */
public class PositiveNegativeListener implements DialogResultListener {
	/**
	 * Both actions are checked for null at construction, so onDialogButton can call them without
	 * checks.
	 */
	private final PromptAction positiveAction;
	private final PromptAction negativeAction;

	/**
	 * Trigger the respective action when positive/negative button was clicked.
	 * 
	 * @param positiveAction
	 *            to trigger on positive response ("yes")
	 * @param negativeAction
	 *            to trigger on negative response ("no")
	 */
	public PositiveNegativeListener(PromptAction positiveAction, PromptAction negativeAction) {
		if (positiveAction == null) {
			throw new IllegalArgumentException("positiveAction should not be null");
		}

		this.positiveAction = positiveAction;

		if (negativeAction == null) {
			throw new IllegalArgumentException("negativeAction should not be null");
		}

		this.negativeAction = negativeAction;
	}

	@Override
	public void onDialogButton(DialogInterface dialog, int which, Context context, FragmentManager manager) {
		// interpret result
		switch (which) {
		// Any other value, such as the neutral button or a list position, triggers no action.
		case DialogInterface.BUTTON_NEGATIVE:
			negativeAction.showDialog(context, manager);
			break;
		case DialogInterface.BUTTON_POSITIVE:
			positiveAction.showDialog(context, manager);
			break;
		}

		// The dialog is dismissed for every value of which, after the chosen action has started
		// its own interaction.
		dialog.dismiss();
	}

}
