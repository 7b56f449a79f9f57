package com.obrevel.ces.app.ui;

import android.widget.DatePicker;

/**
 * The callback used to indicate the user is done filling in
 * the date.
 */
public interface DatePickerDialog$OnDateSetListener {

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth);

	public void onDateClear(DatePicker view);

}
