package com.obrevel.ces.app.ui;

import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 一个实现OnDateSetListener接口的基本类。
 * 
 * @FileName : DatePickerDialog$BaseOnDateSetListener.java
 */
public abstract class DatePickerDialog$BaseOnDateSetListener implements DatePickerDialog$OnDateSetListener {

	private SimpleDateFormat df;

	public DatePickerDialog$BaseOnDateSetListener(SimpleDateFormat simpleDateFormat) {
		this.df = simpleDateFormat;
	}

	protected abstract void onDateFormatted(String dateStr);
	
	@Override
	public void onDateClear(DatePicker view) {
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Starts from the current time, so the hour, minute and second are those of now, not
		// midnight.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		onDateFormatted(df.format(c.getTime()));
	}

}
