/*
 * Shows the system date dialog opened at initial, which is today for the no-argument constructor.
 * It hands the picked date to updateDeliveryDate, which subclasses supply.
 */
package com.telderen.master.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * asks for a date, starting from today or from the date it is given
 */
public abstract class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	Calendar initial;

	public DatePickerFragment() {
		this(Calendar.getInstance());
	}

	public DatePickerFragment(Calendar initial) {
		this.initial = initial;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Calendar months are 0-based, and the dialog reports them the same way, so
		// updateDeliveryDate gets January as 0.
		return new DatePickerDialog(getActivity(), this, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
				initial.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		updateDeliveryDate(year, month, day);
	}

	public abstract void updateDeliveryDate(int year, int month, int day);
}
