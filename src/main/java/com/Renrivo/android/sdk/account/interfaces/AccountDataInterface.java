/*
 * Two callbacks, one for parsed account data and one for the bookings response, each handled on
 * its own.
 */
package com.Renrivo.android.sdk.account.interfaces;

import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.sdk.account.models.response.AccountDataBookingsResponse;

/*
 * Rueckmeldung von AccountNet (null bei Fehler)
 */
public interface AccountDataInterface
{
	void onAccountData(AccountData _data);

	void onAccountBookings(AccountDataBookingsResponse _bookings);
}
