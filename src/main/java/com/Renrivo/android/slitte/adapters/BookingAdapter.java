/*
 * Renders bookings as list rows, with a second row type that adds a date heading when day headers
 * are enabled. getItemViewType decides this per position by comparing a booking's calendar day
 * with the previous one. getView inflates and reuses rows per type through a ViewHolder.
 * Timestamps are seconds, converted by getDate and compared by isSameDay.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Booking;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter fuer die offenen Buchungen einer Karte (Slitte Pro).
 * Zeilen: Uhrzeit, Anzahl, Text, Preis; optional mit Tageskopf bei jedem neuen Tag.
 */
public class BookingAdapter extends ArrayAdapter<Booking> {

	private static final int TYPE_DAY_HEADER = 0;
	private static final int TYPE_BOOKING = 1;

	private boolean m_bShowDayHeader = false;

	private static class ViewHolder {
		TextView tvDay;
		TextView tvTime;
		TextView tvCount;
		TextView tvName;
		TextView tvPrice;
		View vPlaceholder;
	}

	/**
	 * @param _bShowDayHeader true: vor der ersten Buchung eines Tages steht das Datum
	 */
	public BookingAdapter(Context _context, int _iResource, List<Booking> _alBookings, boolean _bShowDayHeader) {
		super(_context, _iResource, _alBookings);
		m_bShowDayHeader = _bShowDayHeader;
	}

	@Override
	public int getViewTypeCount() {
		// Two types keep header rows and plain rows in separate recycle pools, so a reused view
		// always matches its layout and holder.tvDay is set only on header rows.
		return 2;
	}

	@Override
	public int getItemViewType(int _iPosition) {
		// A header shows at position 0 and wherever the day changes; for example, bookings at
		// 23:50 and at 00:10 the next day put a header on the second one.
		if (m_bShowDayHeader && (_iPosition == 0 || !isSameDay(getItem(_iPosition), getItem(_iPosition - 1)))) {
			return TYPE_DAY_HEADER;
		}
		return TYPE_BOOKING;
	}

	@Override
	public View getView(int _iPosition, View _convertView, ViewGroup _parent) {
		ViewHolder holder;
		boolean bHeader = getItemViewType(_iPosition) == TYPE_DAY_HEADER;

		if (_convertView == null) {
			_convertView = LayoutInflater.from(getContext()).inflate(bHeader ? R.layout.item_account_booking_month : R.layout.item_account_booking, _parent, false);
			holder = new ViewHolder();
			if (bHeader) {
				holder.tvDay = (TextView) _convertView.findViewById(R.id.tvAccountBookingItemMonth);
			}
			holder.tvTime = (TextView) _convertView.findViewById(R.id.tvAccountCardTime);
			holder.tvCount = (TextView) _convertView.findViewById(R.id.tvAccountCardItemCount);
			holder.tvName = (TextView) _convertView.findViewById(R.id.tvAccountCardItemName);
			holder.tvPrice = (TextView) _convertView.findViewById(R.id.tvAccountCardItemPrice);
			holder.vPlaceholder = _convertView.findViewById(R.id.vAccountBookingPlaceholder);
			_convertView.setTag(holder);
		} else {
			holder = (ViewHolder) _convertView.getTag();
		}

		Booking booking = getItem(_iPosition);
		Date date = getDate(booking);

		if (holder.tvDay != null) {
			holder.tvDay.setText(new SimpleDateFormat("d. MMMM yyyy").format(date));
		}
		holder.tvTime.setText(new SimpleDateFormat("HH:mm").format(date));
		holder.tvCount.setText(booking.getArticleCount() + "x");
		// A count of 1 hides the "1x" label; any other count, including 0, is shown.
		holder.tvCount.setVisibility(booking.getArticleCount() == 1 ? View.GONE : View.VISIBLE);
		holder.tvName.setText(booking.getText() != null ? Html.fromHtml(booking.getText()) : "");
		holder.tvPrice.setText(StaticMethods.createPriceString(booking.getPrice(), false));

		// The spacer appears below the last booking of each day, and only when day headers are on.
		boolean bLastOfDay = _iPosition == getCount() - 1 || !isSameDay(booking, getItem(_iPosition + 1));
		holder.vPlaceholder.setVisibility(m_bShowDayHeader && bLastOfDay ? View.VISIBLE : View.GONE);

		return _convertView;
	}

	/** Buchungszeit (Sekunden) als Datum */
	private static Date getDate(Booking _booking) {
		// Converts seconds to milliseconds; the long literal keeps the product in long arithmetic,
		// so 86400 s becomes 86400000 ms.
		return new Date(_booking.getTimestamp() * 1000L);
	}

	private static boolean isSameDay(Booking _b1, Booking _b2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(getDate(_b1));
		Calendar c2 = Calendar.getInstance();
		c2.setTime(getDate(_b2));
		// The same day means an equal year and an equal day of year in the device's default time
		// zone.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
