/*
 * Sends JSON requests through the inherited sendRequest to two service types: BARFORCE for person
 * data, active cards, account bookings, coupon payments and kiosk account login, and
 * BARFORCE_ORDER for address validation, pickup times, sending and cancelling orders. Each request
 * starts from createRequest, which puts the inherited request data under "ReqData". Responses are
 * judged by SlitteDataConnector.isSuccess and getResponseStatus. Results go to SlitteApp,
 * Preferences, ActiveCardResManager or OrderArticleResManager and are announced on the EventBus.
 * The shared instance from getInstance keeps order state that its setters fill before
 * tkwySetDeliveryAddress, sendOrderRequest or tkwyCancelOrder read it, and failures show the
 * server's message in a dialog on the UI thread.
 */
package com.Renrivo.android.slitte.network;

import android.app.Activity;
import android.app.ProgressDialog;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.Booking;
import com.Renrivo.android.slitte.data.model.Card;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.data.model.TKWYData;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.events.OnAddressFoundEvent;
import com.Renrivo.android.slitte.events.OnCheckKioskModeAccount;
import com.Renrivo.android.slitte.events.OnDeliveryAddressValidationEvent;
import com.Renrivo.android.slitte.events.OnOrderServiceStartSelectionEvent;
import com.Renrivo.android.slitte.events.OnRemoveCardEvent;
import com.Renrivo.android.slitte.events.OnSendOrderCompleteEvent;
import com.Renrivo.android.slitte.events.OnStartTimerEvent;
import com.Renrivo.android.slitte.manager.ActiveCardResManager;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Connector zum PayBit-Server: Personendaten, Karten, Buchungen, Kiosk-Login und Bestellungen (TKWY/Lieferdienst).
 */
public class PayBitSystemConnector extends NetworkConnectorInterface
{
    /**
     * Created on the first getInstance call. The constructor is public, so separately created
     * instances keep their own order state.
     */
    private static PayBitSystemConnector INSTANCE;

    /**
     * True when the address to validate came from a location fix. tkwySetDeliveryAddress sends it,
     * posts OnAddressFoundEvent only while it is true, and resets it to false at the end, so it
     * applies to exactly one validation.
     */
    private boolean m_bTKWYAddressFromGPS = false;
    /**
     * Only stored and returned through setTKWYGPSUpdateOn and isTKWYGPSUpdateOn. No request in
     * this class reads it.
     */
    private boolean m_bTKWYGPSUpdateOn = false;
    private boolean m_bTKWYUpdateGPSPosition = false;
    /**
     * Sent as "DeliverServiceType" with address validation, pickup times and the order itself. Per
     * the setter's doc, the default 1 means pickup.
     */
    private int m_iDeliverserviceType = 1;
    /**
     * Sent as "CancelType" by tkwyCancelOrder. Set it with setTKWYCancelType before cancelling,
     * because the value stays in place between calls.
     */
    private int m_iTKWYCancelType = 0;
    /**
     * Chosen pickup or delivery slot. While it is null, sendOrderRequest omits the "Time" object
     * entirely.
     */
    private TKWYTime m_tkwyTime = null;
    /**
     * Progress dialog of the running order send. While it is non-null, showDialog creates no
     * second dialog. dismissDialog takes it and clears it.
     */
    private ProgressDialog m_dialog = null;

    public PayBitSystemConnector()
    {
        super();
    }

    /**
     * Synchronized so two threads calling it first at the same moment cannot create two instances.
     */
    public static synchronized PayBitSystemConnector getInstance()
    {
        if (INSTANCE == null)
            INSTANCE = new PayBitSystemConnector();
        return INSTANCE;
    }

    // ------------------------------------------------------------ Personen und Karten

    /**
     * Personendaten zur Karte (RFID).
     *
     * @param _bWithTerminalProfile TerminalProfileID des Geraets mitsenden (Kasse)
     */
    public PersonData getPersonData(String _strRFID, boolean _bWithTerminalProfile)
    {
        // Adds the terminal profile ID only if the flag is set and a profile is loaded, so with no
        // profile the flag has no effect. readPersonData yields null on any failure.
        Logger.enter();
        JSONObject jsonRequest = createRequest(true);
        put(jsonRequest, "RFID", _strRFID);
        if (_bWithTerminalProfile && SlitteApp.getTerminalProfileData() != null)
            put(jsonRequest, "TerminalProfileID", SlitteApp.getTerminalProfileData().getTerminalProfileId());
        return readPersonData(sendRequest(eWebServiceType.BARFORCE, "GetPersonData", jsonRequest, true));
    }

    /**
     * Personendaten zur PersonID mit TAN (QR-Code).
     */
    public PersonData getPersonData(String _strPersonID, int _iTan, boolean _bWithTerminalProfile)
    {
        // Same path as the RFID variant, but identifies the person by PersonID plus TAN.
        Logger.enter();
        JSONObject jsonRequest = createRequest(true);
        put(jsonRequest, "PersonID", _strPersonID);
        put(jsonRequest, "TAN", _iTan);
        if (_bWithTerminalProfile && SlitteApp.getTerminalProfileData() != null)
            put(jsonRequest, "TerminalProfileID", SlitteApp.getTerminalProfileData().getTerminalProfileId());
        return readPersonData(sendRequest(eWebServiceType.BARFORCE, "GetPersonData", jsonRequest, true));
    }

    /**
     * Laedt die Personendaten des angemeldeten Nutzers nach SlitteApp.
     */
    public void updatePersonData()
    {
        // If no person_id is stored, the null is sent as JSON null by put.
        Logger.enter();
        JSONObject jsonRequest = createRequest(true);
        put(jsonRequest, "PersonID", Preferences.getPreference(SlitteApp.getAppContext(), "person_id", null));
        PersonData personData = readPersonData(sendRequest(eWebServiceType.BARFORCE, "GetPersonData", jsonRequest, true));
        // A failed lookup sets SlitteApp's person data to null but keeps the stored person_id. A
        // successful one rewrites person_id from the response.
        SlitteApp.setPersonData(personData);
        if (personData != null)
            Preferences.setPreference(SlitteApp.getAppContext(), "person_id", personData.getPersonId());
    }

    private PersonData readPersonData(JSONObject _jsonResponse)
    {
        try
        {
            // isSuccess is false for a null response, so no response, an error status, a missing
            // or JSON-null "PersonData", or a parse error all end in null.
            if (SlitteDataConnector.isSuccess(_jsonResponse) && _jsonResponse.has("PersonData") && !_jsonResponse.isNull("PersonData"))
                return new PersonData(_jsonResponse.getJSONObject("PersonData"));
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Aktive Karten der Location (Kasse), auch in ActiveCardResManager abgelegt.
     */
    public ArrayList<Card> slitteProGetActiveCards()
    {
        // Returns null when the call fails.
        Logger.enter();
        JSONObject jsonRequest = createRequest(true);
        if (SlitteApp.getTerminalProfileData() != null)
            put(jsonRequest, "TerminalProfileID", SlitteApp.getTerminalProfileData().getTerminalProfileId());
        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE, "GetActiveCards", jsonRequest, true);
        if (!SlitteDataConnector.isSuccess(jsonResponse))
            return null;

        ArrayList<Card> alCards = new ArrayList<>();
        // A missing "Cards" array still yields an empty list, and that empty list replaces the
        // manager's cards.
        JSONArray jsonCards = jsonResponse.optJSONArray("Cards");
        try
        {
            // If one entry fails to parse, the loop stops there and keeps the cards read so far.
            for (int i = 0; jsonCards != null && i < jsonCards.length(); i++)
                alCards.add(new Card(jsonCards.getJSONObject(i)));
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        // Sorted by Card's natural order before it is stored and returned, so both see the same
        // order.
        Collections.sort(alCards);
        ActiveCardResManager.getInstance().setListCards(alCards);
        return alCards;
    }

    /**
     * Bucht den Betrag (Cent; negativ = Auszahlung) auf das Konto der Person.
     */
    public boolean slitteProAccountBooking(PersonData _personData, int _iAmount, final Activity _activity)
    {
        Logger.enter();
        JSONObject jsonRequest = createPersonRequest(_personData);
        put(jsonRequest, "Amount", _iAmount);
        if (SlitteApp.getTerminalProfileData() != null)
            put(jsonRequest, "TerminalProfileID", SlitteApp.getTerminalProfileData().getTerminalProfileId());

        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE, "AccountBooking", jsonRequest, true);
        // On failure the dialog shows the server's status message, or the generic error text if
        // none came back.
        boolean bRetVal = SlitteDataConnector.isSuccess(jsonResponse);
        if (!bRetVal)
            showMessage(_activity, SlitteDataConnector.getResponseStatus(jsonResponse));
        return bRetVal;
    }

    /**
     * Offene Buchungen der Person (bei Gutscheinkarten die Gutscheinbuchungen).
     */
    public ArrayList<Booking> slitteProGetBookings(PersonData _personData, boolean _bIsCoupon)
    {
        Logger.enter();
        JSONObject jsonRequest = createPersonRequest(_personData);
        put(jsonRequest, "IsCoupon", _bIsCoupon);
        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE, "GetBookings", jsonRequest, true);
        // null means the call failed. An empty list means it succeeded but the response had no
        // "Bookings" array.
        if (!SlitteDataConnector.isSuccess(jsonResponse))
            return null;

        ArrayList<Booking> alBookings = new ArrayList<>();
        JSONArray jsonBookings = jsonResponse.optJSONArray("Bookings");
        try
        {
            // A malformed entry ends the loop, so the list then holds only the bookings before it.
            for (int i = 0; jsonBookings != null && i < jsonBookings.length(); i++)
                alBookings.add(new Booking(jsonBookings.getJSONObject(i)));
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        return alBookings;
    }

    /**
     * Bezahlt die offenen Buchungen mit der Gutscheinkarte.
     */
    public boolean slitteProCouponPayment(PersonData _personData, final Activity _activity)
    {
        Logger.enter();
        // The request carries only ReqData plus the person's ID and RFID. The result and error
        // dialog work as in slitteProAccountBooking.
        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE, "CouponPayment", createPersonRequest(_personData), true);
        boolean bRetVal = SlitteDataConnector.isSuccess(jsonResponse);
        if (!bRetVal)
            showMessage(_activity, SlitteDataConnector.getResponseStatus(jsonResponse));
        return bRetVal;
    }

    /**
     * Gibt die aufgelegte Karte frei.
     */
    public void slitteProRemoveCard()
    {
        // Only clears local state and notifies listeners; no server request is made. Clearing the
        // bookings as well keeps the next card from seeing the previous person's bookings.
        Logger.enter();
        SlitteApp.setPersonData(null);
        SlitteApp.setAllProBookings(null);
        EventBus.getInstance().post(new OnRemoveCardEvent());
    }

    /**
     * Prueft Tobit-Kartennummer und Passwort fuer die Netzzahlung im Kiosk-Modus.
     */
    public boolean validateAccountData(String _strName, String _strPassword, String _strVersionCode)
    {
        Logger.enter();
        // Built without accounting data. The password travels only as the inherited
        // getPasswordHash result.
        JSONObject jsonRequest = createRequest(false);
        put(jsonRequest, "LoginName", _strName);
        put(jsonRequest, "PasswordHash", getPasswordHash(_strPassword));
        put(jsonRequest, "Version", _strVersionCode);

        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE, "ValidateAccountData", jsonRequest, true);
        // Valid needs both a success status and IsValid true. A missing IsValid reads as false.
        boolean bValid = SlitteDataConnector.isSuccess(jsonResponse) && jsonResponse.optBoolean("IsValid");
        if (bValid)
        {
            // Only on a valid login are the PersonID and both net-payment flags stored and
            // OnCheckKioskModeAccount posted. A failed check leaves the preferences untouched.
            Preferences.setPreference(SlitteApp.getAppContext(), "person_id", jsonResponse.optString("PersonID"));
            Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated", true);
            Preferences.setPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", true);
            EventBus.getInstance().post(new OnCheckKioskModeAccount());
        }
        return bValid;
    }

    /**
     * Sichtbarkeit des Tapps "offene Bestellungen": fragt die Tapp-Seite nach offenen Bestellungen.
     */
    public boolean checkVisibilityOfOpenOrders(String _strURL)
    {
        Logger.enter();
        try
        {
            // A plain HTTP GET on the URL built by getServerURL, outside the sendRequest path. The
            // bearer token is added only while a web token exists.
            HttpGet httpGet = new HttpGet(getServerURL(_strURL));
            httpGet.setHeader("Accept", "application/json");
            String strWebToken = LoginManager.getInstance().getWebToken();
            if (strWebToken != null)
                httpGet.setHeader("Authorization", "Bearer " + strWebToken);
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpGet);
            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(httpResponse.getEntity(), "UTF-8"));
            // For example, "OpenOrders": 2 gives true, while 0 or a missing key gives false.
            // Network errors or a non-JSON body are caught below and also give false.
            return jsonResponse.optInt("OpenOrders") > 0;
        }
        catch (Throwable t)
        {
            Logger.e(ExceptionUtils.getStackTrace(t));
        }
        return false;
    }

    // ------------------------------------------------------------ Bestellungen

    /**
     * Prueft die Lieferadresse; meldet gefundene Adresse, Sperrzeit, Servicestellen und das Ergebnis per EventBus.
     */
    public void tkwySetDeliveryAddress(Activity _activity)
    {
        Logger.enter();
        TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();

        JSONObject jsonRequest = createRequest(false);
        // Sends the manager's current address, which may be JSON null, together with any TKWYData
        // kept from an earlier validation.
        put(jsonRequest, "Address", address != null ? address.toJSON() : null);
        put(jsonRequest, "FromGPS", m_bTKWYAddressFromGPS);
        put(jsonRequest, "UpdateGPSPosition", m_bTKWYUpdateGPSPosition);
        put(jsonRequest, "DeliverServiceType", m_iDeliverserviceType);
        put(jsonRequest, "TKWYData", OrderArticleResManager.getInstance().getTKWYData());

        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE_ORDER, "ValidateAddress", jsonRequest, true);
        boolean bValid = SlitteDataConnector.isSuccess(jsonResponse) && jsonResponse.optBoolean("IsValid");
        ResponseStatus status = SlitteDataConnector.getResponseStatus(jsonResponse);
        // Unlike the other failure paths, a dialog appears only if the server sent a message text.
        // An invalid address without a message shows nothing.
        if (!bValid && status != null && status.getStatusMessage() != null)
            showMessage(_activity, status);
        boolean bTimesReady = false;
        try
        {
            if (jsonResponse != null)
            {
                // The server's address replaces the manager's address even when the validation
                // failed. Only a location-based lookup announces it.
                if (jsonResponse.has("Address") && !jsonResponse.isNull("Address"))
                {
                    TKWYAddress foundAddress = new TKWYAddress(jsonResponse.getJSONObject("Address"));
                    OrderArticleResManager.getInstance().setTKWYAddress(foundAddress);
                    if (m_bTKWYAddressFromGPS)
                        EventBus.getInstance().post(new OnAddressFoundEvent(foundAddress));
                }
                if (jsonResponse.has("TKWYData") && !jsonResponse.isNull("TKWYData"))
                    OrderArticleResManager.getInstance().setTKWYData(jsonResponse.getJSONObject("TKWYData"));

                // A positive BlockTime starts a timer of that length. A missing key or 0 starts
                // nothing.
                int iBlockTime = jsonResponse.optInt("BlockTime");
                if (iBlockTime > 0)
                    EventBus.getInstance().post(new OnStartTimerEvent(iBlockTime));

                // Service places are passed on as raw JSON objects for the user to choose from.
                JSONArray jsonPlaces = jsonResponse.optJSONArray("Places");
                if (jsonPlaces != null && jsonPlaces.length() > 0)
                {
                    ArrayList<JSONObject> alPlaces = new ArrayList<>();
                    for (int i = 0; i < jsonPlaces.length(); i++)
                        alPlaces.add(jsonPlaces.getJSONObject(i));
                    EventBus.getInstance().post(new OnOrderServiceStartSelectionEvent(alPlaces));
                }
            }
            // Times are loaded only for a valid address. A JSON error earlier in the block skips
            // this too, leaving bTimesReady false.
            if (bValid)
                bTimesReady = loadPickUpTimes();
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        // Reset on every path, so the next validation counts as manual unless the flag is set
        // again.
        m_bTKWYAddressFromGPS = false;
        // Always posted exactly once. For example, a valid address with no times gives (true,
        // false).
        EventBus.getInstance().post(new OnDeliveryAddressValidationEvent(bValid, bTimesReady));
    }

    /**
     * Laedt die Abhol- bzw. Lieferzeiten in den OrderArticleResManager.
     */
    public void addPickUpTimes(Activity _activity)
    {
        Logger.enter();
        // The boolean result is dropped here; callers read the times from OrderArticleResManager.
        loadPickUpTimes();
    }

    private boolean loadPickUpTimes()
    {
        JSONObject jsonRequest = createRequest(false);
        TKWYAddress address = OrderArticleResManager.getInstance().getTKWYAddress();
        put(jsonRequest, "Address", address != null ? address.toJSON() : null);
        put(jsonRequest, "DeliverServiceType", m_iDeliverserviceType);

        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE_ORDER, "GetPickUpTimes", jsonRequest, true);
        // On failure the previously stored times are left unchanged.
        if (!SlitteDataConnector.isSuccess(jsonResponse))
            return false;

        ArrayList<TKWYTime> alTimes = new ArrayList<>();
        JSONArray jsonTimes = jsonResponse.optJSONArray("Times");
        try
        {
            for (int i = 0; jsonTimes != null && i < jsonTimes.length(); i++)
                alTimes.add(new TKWYTime(jsonTimes.getJSONObject(i)));
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        // Times stored even if a parse error cut the list short. For example, with three entries
        // and a malformed second one, only the first is stored and the method returns true.
        OrderArticleResManager.getInstance().setTKWYTimes(alTimes);
        return !alTimes.isEmpty();
    }

    /**
     * Sendet die Bestellung des Warenkorbs.
     *
     * @param _iPlaceID 0 Abholung/normale Bestellung, -1 TKWY-Lieferung, sonst die gewaehlte Servicestelle
     */
    public void sendOrderRequest(final Activity _activity, int _iPlaceID)
    {
        Logger.enter();
        OrderArticleResManager orderManager = OrderArticleResManager.getInstance();
        // Reset first so any failure below leaves the flag false. It is set true only after a
        // successful response.
        orderManager.setOrderSendOK(false);
        // Queued on the UI thread; the order request itself runs on the calling thread.
        showDialog(_activity);

        JSONObject jsonRequest = createRequest(true);
        JSONArray jsonArticles = new JSONArray();
        if (orderManager.getOrderList() != null)
        {
            // Flattens every article list of the order map into one array, in the map's iteration
            // order.
            for (ArrayList<Article> alArticles : orderManager.getOrderList().values())
                for (Article article : alArticles)
                    jsonArticles.put(article.toJSON());
        }
        put(jsonRequest, "Articles", jsonArticles);
        put(jsonRequest, "PlaceID", _iPlaceID);
        put(jsonRequest, "DeliverServiceType", m_iDeliverserviceType);
        // The order type goes out as its enum constant name, or JSON null when none is set.
        put(jsonRequest, "OrderType", orderManager.getTKWYOrderType() != null ? orderManager.getTKWYOrderType().name() : null);
        put(jsonRequest, "Name", orderManager.getEditTextName());
        put(jsonRequest, "Address", orderManager.getTKWYAddress() != null ? orderManager.getTKWYAddress().toJSON() : null);
        if (m_tkwyTime != null)
        {
            JSONObject jsonTime = new JSONObject();
            put(jsonTime, "Text", m_tkwyTime.getText());
            put(jsonTime, "Timestamp", m_tkwyTime.getTimestamp());
            put(jsonRequest, "Time", jsonTime);
        }
        put(jsonRequest, "Comment", orderManager.getComment());
        put(jsonRequest, "TableNumber", orderManager.getTableNumber());
        put(jsonRequest, "TKWYData", orderManager.getTKWYData());
        // PersonID is sent only while a person is loaded in SlitteApp.
        if (SlitteApp.getPersonData() != null)
            put(jsonRequest, "PersonID", SlitteApp.getPersonData().getPersonId());

        JSONObject jsonResponse = sendRequest(eWebServiceType.BARFORCE_ORDER, "SendOrder", jsonRequest, true);
        // auf dem UI-Thread schliessen, nach dem dort eingereihten Anzeigen (showDialog)
        if (_activity != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissDialog();
                }
            });
        }

        if (SlitteDataConnector.isSuccess(jsonResponse))
        {
            // The reservation data is cleared so the next address validation does not send it
            // again.
            orderManager.setTKWYData(null);
            orderManager.setOrderSendOK(true);
            EventBus.getInstance().post(new OnSendOrderCompleteEvent());
        }
        else
        {
            // With no response or an error status, the send flag stays false and a message dialog
            // is shown instead of the completion event.
            showMessage(_activity, SlitteDataConnector.getResponseStatus(jsonResponse));
        }
    }

    /**
     * Storniert die reservierte TKWY-Bestellung (Abbruch, Zurueck oder Ablauf der Sperrzeit).
     */
    public void tkwyCancelOrder(boolean _bShowDialog, TKWYData _tkwyData)
    {
        Logger.enter();
        JSONObject jsonRequest = createRequest(false);
        put(jsonRequest, "CancelType", m_iTKWYCancelType);
        // The server's response is ignored, and the local TKWYData is cleared whatever the
        // outcome.
        put(jsonRequest, "TKWYData", _tkwyData != null ? _tkwyData.toJSON() : null);
        sendRequest(eWebServiceType.BARFORCE_ORDER, "CancelOrder", jsonRequest, true);
        OrderArticleResManager.getInstance().setTKWYData(null);
    }

    public void setTKWYCancelType(int _iCancelType)
    {
        m_iTKWYCancelType = _iCancelType;
    }

    public void setTKWYAddressFromGPS(boolean _bFromGPS)
    {
        m_bTKWYAddressFromGPS = _bFromGPS;
    }

    public void setTKWYGPSUpdateOn(boolean _bOn)
    {
        m_bTKWYGPSUpdateOn = _bOn;
    }

    public boolean isTKWYGPSUpdateOn()
    {
        return m_bTKWYGPSUpdateOn;
    }

    public void setTKWYUpdateGPSPosition(boolean _bUpdate)
    {
        m_bTKWYUpdateGPSPosition = _bUpdate;
    }

    /** @param _iType 1 Abholung, 2 Lieferung */
    public void setDeliverserviceType(int _iType)
    {
        m_iDeliverserviceType = _iType;
    }

    public int getDeliverserviceType()
    {
        return m_iDeliverserviceType;
    }

    public void setTKWYTime(TKWYTime _time)
    {
        m_tkwyTime = _time;
    }

    private void showDialog(final Activity _activity)
    {
        // A null activity means no dialog. A finishing activity is checked later, on the UI
        // thread.
        if (_activity == null)
            return;
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (m_dialog == null && !_activity.isFinishing())
                    m_dialog = DialogManager.showProgressDialog(_activity, null, _activity.getString(R.string.order_text));
            }
        });
    }

    public void dismissDialog()
    {
        // The field is copied and cleared first, so a second call finds null and does nothing.
        final ProgressDialog dialog = m_dialog;
        m_dialog = null;
        // Dismisses on the owner activity's UI thread when one is known. Otherwise it dismisses
        // directly on the calling thread.
        if (dialog != null && dialog.getOwnerActivity() != null)
        {
            dialog.getOwnerActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            });
        }
        else if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    // ------------------------------------------------------------ Hilfsmethoden

    private void showMessage(final Activity _activity, final ResponseStatus _status)
    {
        if (_activity == null)
            return;
        // Falls back to the generic error text when the status is missing or its message is null
        // or empty. For example, a response with no ResponseStatus shows R.string.error.
        final String strMessage = _status != null && _status.getStatusMessage() != null && _status.getStatusMessage().length() > 0
                ? _status.getStatusMessage() : _activity.getString(R.string.error);
        _activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!_activity.isFinishing())
                    DialogManager.showOkDialog(_activity, strMessage, null, true);
            }
        });
    }

    private JSONObject createRequest(boolean _bWithAccountingData)
    {
        JSONObject jsonRequest = new JSONObject();
        // The flag decides whether getRequestData includes accounting data.
        // Globals.eDataTypes.None marks the request as tied to no data section.
        put(jsonRequest, "ReqData", getRequestData(_bWithAccountingData, Globals.eDataTypes.None));
        return jsonRequest;
    }

    private JSONObject createPersonRequest(PersonData _personData)
    {
        JSONObject jsonRequest = createRequest(true);
        // A null person gives a request with no PersonID or RFID keys.
        if (_personData != null)
        {
            put(jsonRequest, "PersonID", _personData.getPersonId());
            put(jsonRequest, "RFID", _personData.getRfid());
        }
        return jsonRequest;
    }

    private static void put(JSONObject _json, String _strKey, Object _value)
    {
        try
        {
            // A null value is stored as JSONObject.NULL because org.json's put with null removes
            // the key. This way the server always receives the key, with JSON null. A
            // JSONException, such as for a non-finite number, is logged and that key is skipped.
            _json.put(_strKey, _value == null ? JSONObject.NULL : _value);
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
    }
}
