package com.Renrivo.android.slitte.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.OpenCardBookingsActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for listview with all SlittePro cards.
 *
 */
public class CardAdapter extends ArrayAdapter<Card> {

    /**
     * Inflates the item layout.
     */
    private LayoutInflater m_Inflater = null;

    /**
     * Holds data of cards.
     */
    private ArrayList<Card> m_alCards = null;

    /**
     * Contains currently selected card.
     */
    private Card m_cActiveCard = null;

    /**
     * Click listener for table cards.
     */
    private View.OnClickListener m_Listener = null;

    /**
     * Holds the translated word "Table".
     */
    private String m_strTableText = null;

    /**
     * Holds the android context
     */
    private Context m_context = null;

    /**
     * Object for connecting to PayBit
     */
    private PayBitSystemConnector m_pbscDataConnector;

    /**
     * Class for every item card holds view objects for every row.
     *
     */
    class ViewHolderCard {

        /**
         * TextView table header text.
         */
        TextView tvHeaderText;

        /**
         * TextView Card ID aka RF ID.
         */
        TextView tvPersonId;

        /**
         * TextView name of the card holder.
         */
        TextView tvName;

        /**
         * TextView Account Balance.
         */
        TextView tvAccountBalance;

        /**
         * Header View for table cards.
         */
        View vHeader;

        /**
         * Card View.
         */
        View vItem;
    }

    /**
     * Public constructor. Initializes the SlittePro cards.
     * @param context Android application context.
     * @param _alCards Data for every card that shall be displayed.
     */
    public CardAdapter(Context context, ArrayList<Card> _alCards) {
        // Resource 0 because getView inflates item_card itself.
        super(context, 0, _alCards);
        m_Inflater = LayoutInflater.from(context);
        m_context = context;
        initCardlist(_alCards);
        m_pbscDataConnector = PayBitSystemConnector.getInstance();
        // The trailing space separates the word from the table number in the header, e.g. "Table
        // 4".
        m_strTableText = context.getString(R.string.table_text) + " ";

        /**
         * Is called if layout in "item_card" is clicked.
         * Sets the clicked card as active card, loads its data and opens the booking page.
         * @param _view Current view.
         */
        m_Listener = new View.OnClickListener() {
            @Override
            public void onClick(final View _view) {
                // The tag holds the person id, which getView refreshes on every bind.
                String strPersonId = (String) _view.getTag();
                // There is no break, so with duplicate ids the last match wins. If nothing
                // matches, the previously active card stays selected.
                for (Card c : m_alCards) {
                    if (c.getPersonId().equals(strPersonId)) {
                        m_cActiveCard = c;
                    }
                }
                // Captured in a final local so the task uses the card chosen at click time, even
                // if m_cActiveCard changes before it runs.
                final Card activeCard = m_cActiveCard;
                // Loading runs off the main thread. The activity is started only after initNewCard
                // has stored the bookings, so getAllProBookings sees the fresh list.
                TaskExecutor.executeAsynchronous(new Runnable() {
                    @Override
                    public void run() {
                        Logger.enter();
                        // With a null dialog, bookings are loaded when running as SlittePro and
                        // the id is not "DUMMY_BARVK123".
                        initNewCard(activeCard.getPersonId(), null);
                        Intent intent = new Intent(_view.getContext(), OpenCardBookingsActivity.class);
                        intent.putExtra("INTENT_EXTRA_CARD_DATA", activeCard);
                        intent.putParcelableArrayListExtra("INTENT_EXTRA_BOOKING_DATA", SlitteApp.getAllProBookings());
                        _view.getContext().startActivity(intent);
                    }
                });
            }
        };
    }

    /**
     * Updates data of displayed cards.
     * @param _alCards Data for every card that shall be displayed.
     */
    public void setCards(ArrayList<Card> _alCards) {
        Logger.enter();
        initCardlist(_alCards);
        notifyDataSetChanged();
    }

    /**
     * Sorts cards and checks if a header has to be set.
     * @param _alCards Data for every card that shall be displayed.
     */
    private void initCardlist(ArrayList<Card> _alCards) {
        Logger.enter();
        // A null list keeps the previous list. getCount reports 0 if none was ever set.
        if (_alCards != null) {
            // Sorting must come before header marking. Headers are set on the first card of each
            // run of equal table numbers, so grouping only works if equal tables end up adjacent.
            Collections.sort(_alCards);
            String strLastTablenumber = null;
            for (Card card : _alCards) {
                if (strLastTablenumber == null || !card.getTablenumber().equals(strLastTablenumber)) {
                    card.setHeader(true);
                    strLastTablenumber = card.getTablenumber();
                }
            }

            m_alCards = _alCards;
        }
    }

    @Override
    public int getCount() {
        // Counts m_alCards rather than the list held by the superclass.
        return m_alCards == null ? 0 : m_alCards.size();
    }

    /**
     * Initializes the display of every item using ViewHolder pattern.
     * Sets Header only if enabled.
     * Uses instance m_Listener for displaying.
     */
    @Override
    public View getView(final int _iPosition, View _convertView, ViewGroup _parent) {
        Logger.enter();
        ViewHolderCard viewHolder;

        if (_convertView == null) {
            viewHolder = new ViewHolderCard();
            _convertView = m_Inflater.inflate(R.layout.item_card, null);
            viewHolder.vHeader = _convertView.findViewById(R.id.rlHeader);
            viewHolder.tvHeaderText = (TextView) _convertView.findViewById(R.id.tvHeaderText);
            viewHolder.vItem = _convertView.findViewById(R.id.rlItem);
            // The listener is attached once per inflated view. It finds the card through the vItem
            // tag set below.
            viewHolder.vItem.setOnClickListener(m_Listener);
            viewHolder.tvPersonId = (TextView) _convertView.findViewById(R.id.tvPersonId);
            viewHolder.tvName = (TextView) _convertView.findViewById(R.id.tvName);
            viewHolder.tvAccountBalance = (TextView) _convertView.findViewById(R.id.tvAccountBalance);
            _convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderCard) _convertView.getTag();
        }

        Card card = m_alCards.get(_iPosition);
        if (card.isHeader()) {
            viewHolder.vHeader.setVisibility(View.VISIBLE);
            viewHolder.tvHeaderText.setText(m_strTableText + card.getTablenumber());
        } else {
            viewHolder.vHeader.setVisibility(View.GONE);
        }

        String strFirstName = card.getFirstName();
        String strLastName = card.getLastName();

        // With no name at all, the person id becomes the bold, dark main text. Otherwise it is
        // shown grey under the name.
        if (TextUtils.isEmpty(strFirstName) && TextUtils.isEmpty(strLastName)) {
            // no name known, just show raw "person-id" (aka RF ID)
            viewHolder.tvName.setVisibility(View.GONE);
            viewHolder.tvPersonId.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_dark));
            viewHolder.tvPersonId.setText(Html.fromHtml("<b>" + card.getPersonId() + "</b>"));
        } else {
            // known name, show it in the "name"-field
            String strName = "";
            // Joins the names with a single space only when both are present, e.g. "Ann" + "Lee"
            // gives "Ann Lee".
            if (strFirstName != null) {
                strName += strFirstName;
            }
            if (strLastName != null) {
                if (strName.length() > 0) {
                    strName += " ";
                }
                strName += strLastName;
            }
            viewHolder.tvName.setText(strName);
            viewHolder.tvName.setVisibility(View.VISIBLE);
            viewHolder.tvPersonId.setTextColor(SlitteApp.getAppContext().getResources().getColor(R.color.text_color_grey));
            viewHolder.tvPersonId.setText(card.getPersonId());
        }

        // The amount is in cents, e.g. 1234 shows "12.34 €". The decimal separator follows the
        // default locale.
        viewHolder.tvAccountBalance.setText(String.format("%1.2f", ((float) card.getAmountAvailable()/100)) + " \u20ac");
        viewHolder.vItem.setTag(card.getPersonId());
        return _convertView;
    }

    /**
     * This method is used to initialize a new card for purchase.
     * Logs an error if TerminalProfileData was not received yet.
     * If a card id is given, loads its person data and either dismisses the given dialog or loads the bookings of the card.
     * @param _strRFId RFId of the card.
     * @param _SlitteProNoCardDialog Dialog that is dismissed once the card is read, may be null.
     */
    public void initNewCard(String _strRFId, Dialog _SlitteProNoCardDialog) {
        // Without terminal profile data nothing is loaded and only an error is logged. A null id
        // is ignored.
        Logger.enter();
        if (SlitteApp.getTerminalProfileData() != null) {
            if (_strRFId != null) {
                // Called from the click listener's background task, so the connector call does not
                // block the UI thread.
                PersonData personData = m_pbscDataConnector.getPersonData(_strRFId, true);
                SlitteApp.setPersonData(personData);
                EventBus.getInstance().post(new OnProCardEvent());
                // An open dialog takes precedence: it is dismissed and no bookings are loaded.
                if (_SlitteProNoCardDialog != null && _SlitteProNoCardDialog.isShowing()) {
                    _SlitteProNoCardDialog.dismiss();
                } else if (SlitteApp.isSlittePro() && !_strRFId.equals("DUMMY_BARVK123")) {
                    initSlitteProCardViews(personData, false);
                }
            }
        } else {
            Logger.e("TerminalProfileData == null");
        }
    }

    /**
     * Loads the bookings of the given person or removes the card if there is no person data.
     * @param _personData Person data of the card.
     * @param _bIsArticlePayment Unused, always false.
     */
    @SuppressWarnings("UnusedParameters")
    private void initSlitteProCardViews(PersonData _personData, boolean _bIsArticlePayment) {
        Logger.enter();

        if (_personData != null) {
            // Card type "CREDIT" selects the coupon variant of the bookings request.
            boolean bIsCoupon = _personData.getCardType().equals("CREDIT");
            SlitteApp.setAllProBookings(m_pbscDataConnector.slitteProGetBookings(_personData, bIsCoupon));
        } else {
            // Missing person data clears the stored card so a new card can be read.
            slitteProRemoveCard();
        }
    }

    /**
     * Resets all relevant values to allow new card readings.
     * -  Person data
     * -  Preferences
     */
    public void slitteProRemoveCard() {
        Logger.enter();
        // Clears the person data together with the stored id, user name and password preferences.
        SlitteApp.setPersonData(null);

        Preferences.removePreference(m_context, "person_id");
        Preferences.removePreference(m_context, "user_name");
        Preferences.removePreference(m_context, "password");
    }
}
