/*
 * Shows the system time dialog at the current hour and minute, in 12-hour or 24-hour form as the
 * device is set, and passes the pick to updateDeliveryTime.
 */
package com.telderen.master.fragments.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * asks for a time of day, starting from now
 */
public abstract class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// hourOfDay runs 0 to 23 whatever form the dialog showed.
		updateDeliveryTime(hourOfDay, minute);
	}

	public abstract void updateDeliveryTime(int hour, int min);
}
