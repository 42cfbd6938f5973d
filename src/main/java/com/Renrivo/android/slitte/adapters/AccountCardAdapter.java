/*
 * Binds a list of bookings to two row layouts: a row whose calendar day differs from the previous
 * item's gets the header layout with the full date, and other rows get the plain booking layout.
 * getItemViewType decides the layout by comparing each item with its predecessor. isLastItemOfDay
 * looks at the successor to show a spacer after a day's final booking. isLastItemSameTime hides a
 * time that repeats the previous row's minute. Each row then shows the item count, the name with
 * its getZusatzText suffix, and the price.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.account.models.AccountBooking;
import com.Renrivo.android.slitte.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for the account card filled with PayBit booking data.
 *
 */
public class AccountCardAdapter extends ArrayAdapter<AccountBooking> {

    /**
     * View-type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1.
     */
    private interface ITEM_TYPE {
        int MONTH_HEADER = 0;
        int BOOKING = 1;
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private class ViewHolderBase {
        TextView tvAccountCardTime;
        TextView tvAccountCardItemCount;
        TextView tvAccountCardItemName;
        TextView tvAccountCardItemPrice;
        View vAccountBookingPlaceholder;
    }

    /**
     * Adds the date label that exists only in the header layout.
     */
    private class ViewHolderDate extends ViewHolderBase {
        TextView tvAccountBookingItemMonth;
    }

    /**
     * Public constructor.
     * @param _context The Android application context.
     * @param _list The list of the booking items.
     */
    public AccountCardAdapter(Context _context, List<AccountBooking> _list) {
        // getView is overridden and inflates its own layouts, so ArrayAdapter never inflates this
        // resource id itself.
        super(_context, R.layout.item_account_booking_month, _list);
        Logger.enter();
    }

    @Override
    public View getView(int _iPosition, View _convertView, ViewGroup _parent) {
        Logger.enter();
        ViewHolderBase viewHolder;
        // The layout and binding are chosen per row from getItemViewType, which compares the row's
        // day with the previous item's day.
        switch (getItemViewType(_iPosition)) {
            case ITEM_TYPE.MONTH_HEADER:
                // ListView recycles rows per view type, so a non-null convert view here came from
                // this same layout and its tag holds a matching holder.
                if (_convertView == null) {
                    viewHolder = new ViewHolderDate();
                    _convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_account_booking_month, _parent, false);
                    ((ViewHolderDate) viewHolder).tvAccountBookingItemMonth = (TextView) _convertView.findViewById(R.id.tvAccountBookingItemMonth);
                    viewHolder.tvAccountCardTime = (TextView) _convertView.findViewById(R.id.tvAccountCardTime);
                    viewHolder.tvAccountCardItemCount = (TextView) _convertView.findViewById(R.id.tvAccountCardItemCount);
                    viewHolder.tvAccountCardItemName = (TextView) _convertView.findViewById(R.id.tvAccountCardItemName);
                    viewHolder.tvAccountCardItemPrice = (TextView) _convertView.findViewById(R.id.tvAccountCardItemPrice);
                    viewHolder.vAccountBookingPlaceholder = _convertView.findViewById(R.id.vAccountBookingPlaceholder);
                    _convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolderDate) _convertView.getTag();
                }

                // The spacer appears only below a day's final booking, which separates one day's
                // group from the next.
                viewHolder.vAccountBookingPlaceholder.setVisibility(isLastItemOfDay(_iPosition) ? View.VISIBLE : View.GONE);


                // Produces the day number, the full month name in the default locale, and a
                // four-digit year.
                SimpleDateFormat sdfMonth = new SimpleDateFormat("d. MMMM yyyy");
                ((ViewHolderDate) viewHolder).tvAccountBookingItemMonth.setText(sdfMonth.format(getItem(_iPosition).getDate()));

                SimpleDateFormat sdfDateTime = new SimpleDateFormat("HH:mm");
                viewHolder.tvAccountCardTime.setText(sdfDateTime.format(getItem(_iPosition).getDate()));
                // INVISIBLE rather than GONE keeps the time column's space, so rows with a hidden
                // repeated time stay aligned.
                viewHolder.tvAccountCardTime.setVisibility(isLastItemSameTime(_iPosition) ? View.INVISIBLE : View.VISIBLE);

                // A count of exactly 1 is hidden; otherwise the cast to int drops any fraction, so
                // a count of 3.0 shows as "3x".
                viewHolder.tvAccountCardItemCount.setText(getItem(_iPosition).getArticleCount() == 1 ? "" : ((int) getItem(_iPosition).getArticleCount()) + "x");
                viewHolder.tvAccountCardItemCount.setVisibility(getItem(_iPosition).getArticleCount() == 1 ? View.GONE : View.VISIBLE);
                // The booking text and the optional extra text, joined by a space, are parsed as
                // HTML, so any markup in them is rendered.
                viewHolder.tvAccountCardItemName.setText(Html.fromHtml(getItem(_iPosition).getText() + (getItem(_iPosition).getZusatzText() != null ? " "+getItem(_iPosition).getZusatzText() : "")));
                viewHolder.tvAccountCardItemPrice.setText(StaticMethods.createPriceString(getItem(_iPosition).getPrice(), false));
                break;
            // The booking layout has no month label, so that holder field stays null and this
            // branch never touches it.
            case ITEM_TYPE.BOOKING:
                if (_convertView == null) {
                    viewHolder = new ViewHolderDate();
                    _convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_account_booking, _parent, false);
                    viewHolder.tvAccountCardTime = (TextView) _convertView.findViewById(R.id.tvAccountCardTime);
                    viewHolder.tvAccountCardItemCount = (TextView) _convertView.findViewById(R.id.tvAccountCardItemCount);
                    viewHolder.tvAccountCardItemName = (TextView) _convertView.findViewById(R.id.tvAccountCardItemName);
                    viewHolder.tvAccountCardItemPrice = (TextView) _convertView.findViewById(R.id.tvAccountCardItemPrice);
                    viewHolder.vAccountBookingPlaceholder = _convertView.findViewById(R.id.vAccountBookingPlaceholder);
                    _convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolderDate) _convertView.getTag();
                }

                viewHolder.vAccountBookingPlaceholder.setVisibility(isLastItemOfDay(_iPosition) ? View.VISIBLE : View.GONE);

                SimpleDateFormat sdfDateTime2 = new SimpleDateFormat("HH:mm");
                viewHolder.tvAccountCardTime.setText(sdfDateTime2.format(getItem(_iPosition).getDate()));
                viewHolder.tvAccountCardTime.setVisibility(isLastItemSameTime(_iPosition) ? View.INVISIBLE : View.VISIBLE);

                viewHolder.tvAccountCardItemCount.setText(getItem(_iPosition).getArticleCount() == 1 ? "" : ((int) getItem(_iPosition).getArticleCount()) + "x");
                viewHolder.tvAccountCardItemCount.setVisibility(getItem(_iPosition).getArticleCount() == 1 ? View.GONE : View.VISIBLE);
                viewHolder.tvAccountCardItemName.setText(Html.fromHtml(getItem(_iPosition).getText() + (getItem(_iPosition).getZusatzText() != null ? " "+getItem(_iPosition).getZusatzText() : "")));
                viewHolder.tvAccountCardItemPrice.setText(StaticMethods.createPriceString(getItem(_iPosition).getPrice(), false));
                break;
            default:
                break;
        }

        return _convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two types, one for each ITEM_TYPE value, so ListView keeps separate recycle pools for
        // the two layouts.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The first row has no predecessor and always starts a day group.
        if (position == 0) {
            return ITEM_TYPE.MONTH_HEADER;
        }
        // Year, month and day of the Date are compared with the previous item. For example,
        // bookings at 10:00 and 14:00 on the same day make the second row BOOKING.
        if (getItem(position).getDate().getYear() == getItem(position-1).getDate().getYear()
                && getItem(position).getDate().getMonth() == getItem(position-1).getDate().getMonth()
                && getItem(position).getDate().getDate() == getItem(position-1).getDate().getDate()) {
            return ITEM_TYPE.BOOKING;
        }
        return ITEM_TYPE.MONTH_HEADER;
    }

    /**
     * Returns true when the next item falls on a different calendar day, or when this is the final
     * row.
     */
    private boolean isLastItemOfDay(int _position) {
        boolean retval = false;
        if (_position < getCount() - 1) {
            if(getItem(_position).getDate().getYear() != getItem(_position + 1).getDate().getYear()
                    || getItem(_position).getDate().getMonth() != getItem(_position + 1).getDate().getMonth()
                    || getItem(_position).getDate().getDate() != getItem(_position + 1).getDate().getDate()) {
                retval = true;
            }
        }
        // The last row has no successor, so it always ends its day group.
        if (_position == getCount() - 1) {
            retval = true;
        }
        return retval;
    }

    /**
     * Returns true when the previous item has the same day, hour and minute. For example, two
     * bookings at 12:05 hide the second row's time. Position 0 always returns false.
     */
    private boolean isLastItemSameTime(int _position) {
        boolean retval = false;
        if (_position > 0) {
            if(getItem(_position).getDate().getYear() == getItem(_position - 1).getDate().getYear()
                    && getItem(_position).getDate().getMonth() == getItem(_position - 1).getDate().getMonth()
                    && getItem(_position).getDate().getDate() == getItem(_position - 1).getDate().getDate()
                    && getItem(_position).getDate().getHours() == getItem(_position - 1).getDate().getHours()
                    && getItem(_position).getDate().getMinutes() == getItem(_position - 1).getDate().getMinutes()) {
                retval = true;
            }
        }
        return retval;
    }
}
