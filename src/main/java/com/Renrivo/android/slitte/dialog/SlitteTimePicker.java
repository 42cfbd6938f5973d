package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.Calendar;

/**
 * Zeitauswahl fuer die chayns-JS-Schnittstelle (DATETIME_PICKER).
 * Ergebnis: Datum des Startwerts mit der gewaehlten Uhrzeit in Sekunden seit 1970, -1 bei Abbruch.
 * Die Grenzen werden nach der Auswahl angewandt (der Wert wird auf die Grenze gesetzt).
 */
public class SlitteTimePicker {

	/**
	 * Set by the first delivery, whether a time or a cancel; any later result is dropped.
	 */
	private boolean m_bDone = false;

	/**
	 * Zeigt den Dialog sofort (darf aus jedem Thread aufgerufen werden).
	 * @param _lTimestamp Startwert in Millisekunden, &lt; 0: jetzt
	 * @param _bTimeOnly true: nur die Uhrzeit wird gewaehlt, die Grenzen gelten fuer die Tageszeit;
	 *                   false: der Startwert traegt schon das gewaehlte Datum, die Grenzen gelten fuer den ganzen Zeitpunkt
	 * @param _lMinDate untere Grenze in Millisekunden, &lt; 0: keine
	 * @param _lMaxDate obere Grenze in Millisekunden, &lt; 0: keine
	 */
	public SlitteTimePicker(final Activity _activity, long _lTimestamp, final IValueCallback<Long> _callback, final boolean _bTimeOnly, final long _lMinDate, final long _lMaxDate) {
		Logger.enter();

		final Calendar calendar = Calendar.getInstance();
		if (_lTimestamp >= 0) {
			calendar.setTimeInMillis(_lTimestamp);
		}

		_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TimePickerDialog dialog = new TimePickerDialog(_activity, new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker _view, int _iHour, int _iMinute) {
						calendar.set(Calendar.HOUR_OF_DAY, _iHour);
						calendar.set(Calendar.MINUTE, _iMinute);
						// Seconds and milliseconds are zeroed so the value and the bounds from
						// sameDay compare on whole minutes.
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						// Clamped before the division. For example, with _bTimeOnly, a minimum of
						// 09:00 and a chosen 08:15, the result is 09:00 on the start value's day.
						deliver(_callback, clamp(calendar, _bTimeOnly, _lMinDate, _lMaxDate) / 1000);
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(_activity));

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

	/** setzt den Zeitpunkt auf die Grenzen; bei _bTimeOnly zaehlt nur die Tageszeit der Grenzen */
	private static long clamp(Calendar _calendar, boolean _bTimeOnly, long _lMin, long _lMax) {
		long lValue = _calendar.getTimeInMillis();
		if (_lMin >= 0) {
			// With _bTimeOnly only the bound's hour and minute count, moved onto the chosen day.
			long lMin = _bTimeOnly ? sameDay(_calendar, _lMin) : _lMin;
			lValue = Math.max(lValue, lMin);
		}
		if (_lMax >= 0) {
			long lMax = _bTimeOnly ? sameDay(_calendar, _lMax) : _lMax;
			// The maximum is applied after the minimum, so when min is greater than max the result
			// is max.
			lValue = Math.min(lValue, lMax);
		}
		return lValue;
	}

	/** Tageszeit von _lTime am Tag von _day */
	private static long sameDay(Calendar _day, long _lTime) {
		// Read in the default time zone, the same one the start value's calendar uses.
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(_lTime);
		Calendar result = (Calendar) _day.clone();
		result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		// The bound's seconds are dropped, so a bound of 09:00:45 becomes 09:00:00.
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result.getTimeInMillis();
	}

	/** liefert das Ergebnis genau einmal */
	private synchronized void deliver(IValueCallback<Long> _callback, long _lValue) {
		if (!m_bDone) {
			m_bDone = true;
			_callback.callback(_lValue);
		}
	}
}
