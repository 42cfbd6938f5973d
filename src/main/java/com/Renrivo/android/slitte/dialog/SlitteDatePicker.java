package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.Calendar;

/**
 * Datumsauswahl fuer die chayns-JS-Schnittstelle (DATETIME_PICKER).
 * Ergebnis: gewaehltes Datum (Uhrzeit aus dem Startwert) in Sekunden seit 1970, -1 bei Abbruch.
 */
public class SlitteDatePicker {

	/**
	 * Set by the first delivery, whether a date or a cancel; any later result is dropped.
	 */
	private boolean m_bDone = false;

	/**
	 * Zeigt den Dialog sofort (darf aus jedem Thread aufgerufen werden).
	 * @param _lTimestamp Startwert in Millisekunden, &lt; 0: jetzt
	 * @param _lMinDate kleinstes waehlbares Datum in Millisekunden, &lt; 0: keins
	 * @param _lMaxDate groesstes waehlbares Datum in Millisekunden, &lt; 0: keins
	 */
	public SlitteDatePicker(final Activity _activity, long _lTimestamp, final IValueCallback<Long> _callback, final long _lMinDate, final long _lMaxDate) {
		Logger.enter();

		final Calendar calendar = Calendar.getInstance();
		if (_lTimestamp >= 0) {
			calendar.setTimeInMillis(_lTimestamp);
		}

		// The calendar is filled on the calling thread, but the dialog is built and shown on the
		// UI thread.
		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DatePickerDialog dialog = new DatePickerDialog(_activity, new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker _view, int _iYear, int _iMonth, int _iDay) {
						// Only the date changes. The time of day stays that of the start value, so
						// a start at 14:30 yields the chosen day at 14:30.
						calendar.set(_iYear, _iMonth, _iDay);
						// Seconds, not milliseconds: integer division drops the millisecond part.
						deliver(_callback, calendar.getTimeInMillis() / 1000);
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

				if (_lMinDate >= 0) {
					dialog.getDatePicker().setMinDate(_lMinDate);
				}
				if (_lMaxDate >= 0) {
					dialog.getDatePicker().setMaxDate(_lMaxDate);
				}

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface _dialog) {
						deliver(_callback, -1L);
					}
				});
				dialog.show();
			}
		});
	}

	/** liefert das Ergebnis genau einmal */
	private synchronized void deliver(IValueCallback<Long> _callback, long _lValue) {
		if (!m_bDone) {
			m_bDone = true;
			_callback.callback(_lValue);
		}
	}
}
