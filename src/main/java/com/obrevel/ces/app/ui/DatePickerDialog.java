/*
 * AlertDialog around a DatePicker inflated from a layout. Its title follows the picked date, shown
 * as a full-style localized date, until a custom title is set. The dialog listens both to the
 * picker's date changes, to refresh the title, and to its own set and clear buttons, and it
 * reports the choice to an OnDateSetListener. The picker's date and the custom-title flag go into
 * the instance-state bundle and are read back from it. BaseOnDateSetListener turns a picked date
 * into a string using a given SimpleDateFormat.
 */
package com.obrevel.ces.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;

import com.obrevel.ces.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog implements
		OnClickListener, OnDateChangedListener {

	/**
	 * These are the bundle keys for onSaveInstanceState and onRestoreInstanceState; both methods
	 * must use the same keys.
	 */
	private static final String YEAR = "year";
	private static final String MONTH = "month";
	private static final String DAY = "day";
	private static final String CUSTOM_TITLE = "customTitle";

	private DatePicker mDatePicker;
	private OnDateSetListener mCallBack;
	private DateFormat mTitleDateFormat;
	private Calendar mCalendar;

	/**
	 * Set once a non-empty title goes through setTitle; while it is true, date changes no longer
	 * rewrite the title.
	 */
	private boolean mCustomTitle;
	private int mInitialYear;
	private int mInitialMonth;
	private int mInitialDay;

	/**
	 * @param context 上下文句柄
	 * @param callBack 按下回调接收器
	 * @param year 初始化年
	 * @param monthOfYear 初始化月
	 * @param dayOfMonth 初始化日
	 */
	public DatePickerDialog(Context context,
			OnDateSetListener callBack,
			int year,
			int monthOfYear,
			int dayOfMonth) {
		// Delegates to the full constructor without the clear button.
		this(context, callBack, false, year, monthOfYear, dayOfMonth);
	}

	/**
	 * @param context 上下文句柄
	 * @param callBack 按下回调接收器
	 * @param year 初始化年
	 * @param monthOfYear 初始化月
	 * @param dayOfMonth 初始化日
	 */
	public DatePickerDialog(
			Context context,
			OnDateSetListener callBack,
		    boolean showClearBtn,
			int year,
			int monthOfYear,
			int dayOfMonth) {
		super(context);
		// init runs after super(context) because it adds buttons and a view to the dialog that
		// super has just built.
		init(context, dayOfMonth, callBack, year, monthOfYear, dayOfMonth, showClearBtn);
	}
	
	/**
	 * Order matters here: mTitleDateFormat and mCalendar must exist before updateTitle, and the
	 * view must be inflated before mDatePicker is looked up and initialized.
	 */
	private void init(Context context, int style,
			OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth, boolean showClearBtn) {
    	// Initialize the class variables.
    	mCallBack = callBack;
    	mInitialYear = year;
    	mInitialMonth = monthOfYear;
    	mInitialDay = dayOfMonth;
    	// Initialize the rest of the dialog.
    	mTitleDateFormat = java.text.DateFormat
    			.getDateInstance(java.text.DateFormat.FULL);
    	mCalendar = Calendar.getInstance();
    	updateTitle(mInitialYear, mInitialMonth, mInitialDay);
    	setButton(DialogInterface.BUTTON_POSITIVE, "设置", this);
    	// The negative button has no listener, so it only dismisses the dialog and onClick never
    	// sees BUTTON_NEGATIVE.
    	setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (OnClickListener)null);
    	if(showClearBtn) {
    		// The neutral button shares this dialog as its listener; onClick tells it apart by the
    		// which argument.
    		setButton(DialogInterface.BUTTON_NEUTRAL, "清空", this);
    	}
    	
    	LayoutInflater inflater = (LayoutInflater) context
    			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(
    			R.layout.date_picker_dialog, null);
    	setView(view);
    	mDatePicker = (DatePicker) view.findViewById(
    			R.id.datePicker);
    	// initialize state
    	mDatePicker.init(mInitialYear, mInitialMonth, mInitialDay, this);
    }	

	private void updateTitle(int year, int month, int day) {
		if (!mCustomTitle) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, month);
			mCalendar.set(Calendar.DATE, day);
			// The month is 0-based, as with Calendar and DatePicker, so 0 is January. The
			// automatic title goes past setTitle, which would mark it as custom.
			super.setTitle(mTitleDateFormat.format(mCalendar.getTime()));
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no callback, a click does nothing beyond the dialog's own dismissal.
		if (mCallBack != null) {
			// Clearing focus first makes the picker commit any value still being typed into its
			// fields, so the getters below read the date that is shown.
			mDatePicker.clearFocus();
			// BUTTON_NEUTRAL exists only when showClearBtn was true; it reports a clear instead of
			// a date.
			if(which == DialogInterface.BUTTON_NEUTRAL) {
				mCallBack.onDateClear(mDatePicker);
			} else {
				mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker
						.getMonth(), mDatePicker.getDayOfMonth());
			}
		}
	}

	/**
	 * 年月日发生改变业务处理。
	 */
	@Override
	public void onDateChanged(DatePicker view, int year,
			int month, int day) {
		updateTitle(year, month, day);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Missing keys read as 0 or false. mCustomTitle is restored before updateTitle so that a
		// custom title is not overwritten by the date.
		int year = savedInstanceState.getInt(YEAR);
		int month = savedInstanceState.getInt(MONTH);
		int day = savedInstanceState.getInt(DAY);
		mCustomTitle = savedInstanceState.getBoolean(CUSTOM_TITLE);
		mDatePicker.init(year, month, day, this);
		updateTitle(year, month, day);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// Saves the picker's current date rather than the initial one, so a recreated dialog shows
		// what the user last picked.
		state.putInt(YEAR, mDatePicker.getYear());
		state.putInt(MONTH, mDatePicker.getMonth());
		state.putInt(DAY, mDatePicker.getDayOfMonth());
		state.putBoolean(CUSTOM_TITLE, mCustomTitle);
		return state;
	}

	@Override
	public void setTitle(int titleId) {
		// Goes through setTitle(CharSequence) so that resource titles also set the custom-title
		// flag.
		setTitle(getContext().getText(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// A null or empty title clears the flag, which hands the title back to the date; the date
		// text reappears on the next date change.
		mCustomTitle = title != null && title.length() != 0;
	}

	@Override
	public void show() {
		super.show();
	}
	
	public void updateDate(int year, int month, int day) {
		mInitialYear = year;
		mInitialMonth = month;
		mInitialDay = day;
		mDatePicker.updateDate(year, month, day);
	}

	/**
	 * The callback used to indicate the user is done filling in
	 * the date.
	 */
	public interface OnDateSetListener {

		/**
		 * The month is 0-based, exactly as the picker reports it.
		 */
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth);

		/**
		 * Called only from the neutral clear button.
		 */
		public void onDateClear(DatePicker view);

	}

	/**
	 * 一个实现OnDateSetListener接口的基本类。
	 */
	public static abstract class BaseOnDateSetListener implements OnDateSetListener {

		/**
		 * This format is applied to every date that is set.
		 */
		private SimpleDateFormat df;

		public BaseOnDateSetListener(SimpleDateFormat simpleDateFormat) {
			this.df = simpleDateFormat;
		}

		protected abstract void onDateFormatted(String dateStr);
		
		/**
		 * The empty body means a clear is ignored unless a subclass overrides this method.
		 */
		@Override
		public void onDateClear(DatePicker view) {
		}
		
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The calendar starts from now, so only year, month and day are replaced and the time
			// fields keep the current time. Month index 0 formats as "01" under an MM pattern.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			onDateFormatted(df.format(c.getTime()));
		}

	}
}
