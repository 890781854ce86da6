/*
 * Shows a one-button dialog whose title and text come from the "Title" and "Message" arguments, as
 * set by showMessage; OK dismisses it.
 */
package com.weldelix.newplaylistmanager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessageBoxDialogFragment extends android.support.v4.app.DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Arguments must be set before showing; if getArguments() returns null, these calls throw.
		String title = getArguments().getString("Title");
		String message = getArguments().getString("Message");
		
		final Dialog dialog = new Dialog(getActivity());
	    dialog.setContentView(R.layout.cancel_no_input_dialog);
	    dialog.setTitle(title);

	    TextView text = (TextView) dialog.findViewById(R.id.commentText);
	    text.setText(message);

	    Button okbtn = (Button) dialog.findViewById(R.id.okbutton);
	    okbtn.setOnClickListener(new View.OnClickListener() {
	         @Override

	         public void onClick(View view) {
	              dialog.dismiss();
	         }
	    });
	    
	    dialog.show();
		return dialog;
	}
}
