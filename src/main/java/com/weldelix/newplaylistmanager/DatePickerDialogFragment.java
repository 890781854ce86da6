/*
 * Shows a date picker set to today and passes the chosen date to the host activity's
 * OnDateChosenListener as a "day month year" string.
 */
package com.weldelix.newplaylistmanager;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

	private OnDateChosenListener dateListener ;
	public interface OnDateChosenListener {
		void onDateChosen(String dateString);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(getActivity(), this, year, month, day);}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		
		// The picker's month is zero-based, hence the +1: month index 2 becomes "3".
		String dateString = view.getDayOfMonth()+" "+(view.getMonth()+1)+" "+ view.getYear();
		super.dismiss();
		dateListener.onDateChosen(dateString);
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDateChosenListener, or this cast throws
		// ClassCastException.
		dateListener = (OnDateChosenListener) activity;
	} 
	
}
