/*
 * Shows the open bookings of a card holder and lets them either pay those bookings or charge money
 * onto the card. Bookings arrive as a parcelled list in the launching intent. If that extra is
 * absent and SlitteApp holds person data, they are fetched instead by a background call to
 * PayBitSystemConnector, and the result is applied on the UI thread. Whether the list is empty
 * decides pay or charge mode: the button text, its enabled state, the prefilled total and the
 * dialog wording. Confirming the yes/no dialog runs the payment off the main thread; on success it
 * finishes the screen, clears the person data and posts OnProCardEvent. The other two buttons
 * finish the screen and post a tab-switch event.
 */
package com.Renrivo.android.slitte;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.adapters.BookingAdapter;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnSelectTapEvent;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class OpenCardBookingsActivity extends BaseActivity {

    /**
     * Intent keys: the card is read with getParcelableExtra and the bookings with
     * getParcelableArrayListExtra, so callers must put a Parcelable card and an ArrayList of
     * Parcelable bookings.
     */
    public static final String INTENT_EXTRA_CARD_DATA = "INTENT_EXTRA_CARD_DATA";
    public static final String INTENT_EXTRA_BOOKING_DATA = "INTENT_EXTRA_BOOKING_DATA";
    private static final String TRACKER_SCREEN_NAME = "OffeneBuchungen";

    /**
     * Null until handleIntent fills it; on the server path it is written on a worker thread and
     * only read again inside runOnUiThread, where a null result is replaced by an empty list.
     */
    protected ArrayList<Booking> m_alBookings;
    private ListView m_lvOrderList = null;
    /**
     * Set only from the intent; when present it takes precedence over SlitteApp person data for
     * the balance shown in the menu.
     */
    private Card m_cActiveCard = null;
    private BookingAdapter m_baBookingAdapter = null;
    private MenuItem m_miProMoney = null;
    private EditText m_etTotalMoney = null;
    private Button m_btnBooking = null;
    private Button m_btnOrder = null;
    private Button m_btnPayOrLoad = null;
    /**
     * Bound to the main looper so worker threads can post UI updates and finish() through it.
     */
    private Handler m_handler = null;
    private PayBitSystemConnector m_pbscDataConnector = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Logger.enter();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slitte_pro_layout);
        m_etTotalMoney = (EditText) findViewById(R.id.etSlitteProPriceTotal);
        m_lvOrderList = (ListView) findViewById(R.id.lvSlitteProBookingList);
        m_btnBooking = (Button) findViewById(R.id.btnSlitteProBookButton);
        m_btnOrder = (Button) findViewById(R.id.btnSlitteProOrderButton);
        m_btnPayOrLoad = (Button) findViewById(R.id.btnSlitteProPayButton);
        m_handler = new Handler(getMainLooper());

        m_pbscDataConnector = PayBitSystemConnector.getInstance();

        // handleIntent runs before the click listeners are attached; it only sets texts, the
        // adapter and m_alBookings, which the pay listener reads later at click time.
        if (getIntent() != null) {
            handleIntent(getIntent());
        }

        m_btnBooking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Logger.enter();
                // Closes this screen first, then asks the event bus subscriber to switch to the
                // tab labelled by the first argument.
                finish();
                EventBus.getInstance().post(new OnSelectTapEvent("offene buchungen", null));
            }
        });

        m_btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Logger.enter();
                finish();
                EventBus.getInstance().post(new OnSelectTapEvent("bestellen", null));
            }
        });

        m_btnPayOrLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                StaticMethods.antiDendering(m_handler, v);

                // Runs only when the user confirms the dialog built below; the booking call is
                // blocking network work, so it goes to TaskExecutor instead of the UI thread.
                DialogInterface.OnClickListener oclYes = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        dialog.dismiss();
                        TaskExecutor.executeAsynchronous(new Runnable() {

                            @Override
                            public void run() {
                                m_handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                                PersonData personData = SlitteApp.getPersonData();
                                // Starts true, so with no person data, or a non-credit person
                                // without an id, no call is made and the success branch below
                                // still runs.
                                boolean isBookingSuccessfull = true;
                                if (personData != null) {
                                    // CREDIT cards pay via the coupon call, which receives only
                                    // the person data; the amount in the total field is not
                                    // passed.
                                    if ((personData.getCardType() != null) && personData.getCardType().equals("CREDIT")) {
                                        isBookingSuccessfull = m_pbscDataConnector.slitteProCouponPayment(personData, OpenCardBookingsActivity.this);
                                    } else {
                                        if (personData.getPersonId() != null) {
                                            // The field is formatted with the default locale, so a
                                            // comma decimal is turned into a dot before parsing
                                            // with US rules; e.g. "12,50" becomes "12.50", parses
                                            // to 12.5 and is sent as Math.round(1250.0) = 1250
                                            // cents.
                                            String strPriceTotal = m_etTotalMoney.getText().toString().replace(",", ".");
                                            NumberFormat format = NumberFormat.getInstance(Locale.US);
                                            try {
                                                Number number = format.parse(strPriceTotal);
                                                isBookingSuccessfull = m_pbscDataConnector.slitteProAccountBooking(personData, Math.round(number.floatValue() * 100), OpenCardBookingsActivity.this);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                                isBookingSuccessfull = false;
                                            }
                                        }
                                    }
                                }
                                if (isBookingSuccessfull) {
                                    // Finishing, clearing the global person data and posting
                                    // OnProCardEvent all run on the main thread via the handler.
                                    m_handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();

                                            SlitteApp.setPersonData(null);
                                            EventBus.getInstance().post(new OnProCardEvent());
                                        }
                                    });
                                }

                            }
                        });
                    }
                };
                // The title defaults to pay and switches to charging only for a non-credit holder
                // with no open bookings.
                int iDialogTitleStringId = R.string.pay;
                String strDialogText;
                PersonData personData = SlitteApp.getPersonData();
                if (personData != null && personData.getCardType() != null && personData.getCardType().equals("CREDIT")) {
                    // For CREDIT the field text is shown as is, without the euro suffix the other
                    // branch appends.
                    String strPrice = m_etTotalMoney.getText().toString();
                    strDialogText = String.format(getResources().getString(R.string.slitte_pro_pay_text), strPrice);
                } else {
                    // Hides the soft keyboard opened by the total field before the dialog is
                    // shown.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_etTotalMoney.getWindowToken(), 0);
                    // Appends a non-breaking space and the euro sign, e.g. 12,50 is shown followed
                    // by that space and the sign.
                    String strPrice = m_etTotalMoney.getText().toString() + "\u00A0\u20AC";
                    // A null list, as before the server fetch has returned, is treated like an
                    // empty one and yields the charging dialog.
                    if ((m_alBookings != null) && !m_alBookings.isEmpty()) {
                        strDialogText = String.format(getResources().getString(R.string.slitte_pro_pay_text), strPrice);
                    } else {
                        iDialogTitleStringId = R.string.charging;
                        strDialogText = String.format(getResources().getString(R.string.slitte_pro_charging_text), strPrice);
                    }
                }

                DialogManager.showYesNoDialog(OpenCardBookingsActivity.this, iDialogTitleStringId, strDialogText, oclYes, null, true);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.enter();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_promoney, menu);
        m_miProMoney = menu.findItem(R.id.menu_promoney);
        if ((m_miProMoney != null) && (m_cActiveCard != null)) {
            // The available amount is in cents: 1234 becomes 12.34, with the default locale's
            // decimal separator, followed by a space and the euro sign. The card from the intent
            // wins over the person data.
            m_miProMoney.setTitle(String.format("%1.2f", (m_cActiveCard.getAmountAvailable() / 100f)) + " \u20AC");
        } else if ((m_miProMoney != null) && (SlitteApp.getPersonData() != null)) {
            m_miProMoney.setTitle(String.format("%1.2f", (SlitteApp.getPersonData().getAmountAvailable() / 100f)) + " \u20AC");
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void handleIntent(final Intent intent) {
        if (intent.hasExtra(INTENT_EXTRA_CARD_DATA)) {
            m_cActiveCard = intent.getParcelableExtra(INTENT_EXTRA_CARD_DATA);
        }
        if (intent.hasExtra(INTENT_EXTRA_BOOKING_DATA)) {
            m_alBookings = intent.getParcelableArrayListExtra(INTENT_EXTRA_BOOKING_DATA);
            if (m_alBookings.isEmpty()) {
                // In charge mode the button is enabled only if the kiosk preference allows card
                // charging; the preference defaults to true when unset.
                m_btnPayOrLoad.setEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", true));
                m_btnPayOrLoad.setText(R.string.charging);
            } else {
                m_btnPayOrLoad.setText(R.string.pay);
                // Prefills the total with the negated account balance in cents, so a balance of
                // -1250 shows 12.50 (or 12,50 under a comma locale) as the amount to pay.
                m_etTotalMoney.setText(String.format("%1.2f", (m_cActiveCard.getAccountBalance() * (-1) / 100f)));
            }

            // The adapter wraps the same list object; the 0 resource id and the false flag are
            // passed through to BookingAdapter.
            m_baBookingAdapter = new BookingAdapter(this, 0, m_alBookings, false);
            m_lvOrderList.setAdapter(m_baBookingAdapter);
        } else if (SlitteApp.getPersonData() != null) {
            TaskExecutor.executeAsynchronous(new Runnable() {

                @Override
                public void run() {
                    Logger.enter();
                    // Blocking server call; the false argument is passed to slitteProGetBookings
                    // unchanged.
                    m_alBookings = m_pbscDataConnector.slitteProGetBookings(SlitteApp.getPersonData(), false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.enter();
                            if (m_alBookings == null) {
                                m_alBookings = new ArrayList<>();
                            }

                            if (m_alBookings.isEmpty()) {
                                m_btnPayOrLoad.setEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_CHARGE_CARD_ACTIVE", true));
                                m_btnPayOrLoad.setText(R.string.charging);
                            } else {
                                m_btnPayOrLoad.setText(R.string.pay);
                                // Same prefill as the intent path, but taken from the person
                                // data's balance instead of the card.
                                m_etTotalMoney.setText(String.format("%1.2f", (SlitteApp.getPersonData().getAccountBalance() * (-1) / 100f)));
                            }
                            m_baBookingAdapter = new BookingAdapter(OpenCardBookingsActivity.this, 0, m_alBookings, false);
                            m_lvOrderList.setAdapter(m_baBookingAdapter);
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.enter();
        switch (item.getItemId()) {
        case android.R.id.home:
            // The up arrow behaves like back, which only finishes this activity.
            onBackPressed();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        Logger.enter();
        super.onResume();
        // Registers for event bus delivery when resumed; it is unregistered in onStop, while the
        // foreground flag is cleared in onPause.
        EventBus.getInstance().register(this);
        SlitteApp.setIsActivityInForground(true);
    }

    @Override
    protected void onStart() {
        Logger.enter();
        super.onStart();
        // Reports the screen view under TRACKER_SCREEN_NAME each time the activity becomes
        // visible.
        AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendView(TRACKER_SCREEN_NAME);
    }

    @Override
    protected void onStop() {
        Logger.enter();
        super.onStop();
        EventBus.getInstance().unregister(this);
    }

    @Override
    protected void onPause() {
        Logger.enter();
        super.onPause();
        SlitteApp.setIsActivityInForground(false);
    }

    @Override
    public void onBackPressed() {
        Logger.enter();
        // Finishes directly instead of delegating to the superclass's back handling.
        finish();
    }

}
