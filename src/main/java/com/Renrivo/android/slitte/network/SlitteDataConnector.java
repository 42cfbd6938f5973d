/*
 * Talks to the SLITTE_DATA service. loadData sends one GetData request and writes each section of
 * the reply (settings and location, tabs, news, events, albums, article catalog, beacons) into the
 * database managers and SlitteApp, posting splash progress events along the way. The other methods
 * each send one action: push registration, push settings, device data, picture upload, check-in,
 * staff check, card check, card assignment and ticker deletion. The tab and beacon timestamps are
 * kept in preferences and sent back with each GetData request. getResponseStatus and isSuccess are
 * package-level statics that decide how any response is judged, and the order connector uses them
 * too.
 */
package com.Renrivo.android.slitte.network;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.Renrivo.android.database.manager.DBAlbumsManager;
import com.Renrivo.android.database.manager.DBArticleManager;
import com.Renrivo.android.database.manager.DBBeaconManager;
import com.Renrivo.android.database.manager.DBEventsManager;
import com.Renrivo.android.database.manager.DBImageManager;
import com.Renrivo.android.database.manager.DBNewsManager;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.AccountResult;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.ArticleImage;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.data.model.BeaconModel;
import com.Renrivo.android.slitte.data.model.Event;
import com.Renrivo.android.slitte.data.model.Location;
import com.Renrivo.android.slitte.data.model.LocationData;
import com.Renrivo.android.slitte.data.model.News;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnSplashScreenProgressChangedEvent;
import com.Renrivo.android.slitte.network.data.ResponseStatus;
import com.Renrivo.android.slitte.network.data.TerminalProfileData;
import com.Renrivo.android.slitte.network.events.OnEventsChangedEvent;
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Connector zum Slitte-Datenserver: Tabs, Ticker, Events, Alben, Artikel, Einstellungen, Check-In, Karten.
 */
public class SlitteDataConnector extends NetworkConnectorInterface
{
    public SlitteDataConnector()
    {
        super();
    }

    /**
     * Laedt die Tabs der Location und speichert sie in der Datenbank.
     */
    public boolean getTabs()
    {
        // Goes through the same loadData path as getSlitteData, so any section present in the
        // reply is stored, not only tabs.
        Logger.enter();
        return loadData(Globals.eDataTypes.Tabs);
    }

    /**
     * Laedt die Tickereintraege der Location (erster Start).
     */
    public void getLocationTicker()
    {
        Logger.enter();
        // The downloading flag is cleared after the try block, so an exception cannot leave it
        // set.
        setIsDownloading(true);
        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.Ticker));

            JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE_DATA, "GetLocationTicker", jsonRequest, true);
            // Only the "News" section of this reply is stored, replacing all local news entries.
            if (jsonResponse != null && isSuccess(jsonResponse))
                storeNews(jsonResponse);
        }
        catch (Throwable t)
        {
            Logger.e(ExceptionUtils.getStackTrace(t));
        }
        setIsDownloading(false);
    }

    /**
     * Laedt die Daten des Typs vom Server und speichert sie (All, Tabs, Ticker, Events, Album, Articles)
     * bzw. meldet die Push-Registrierung an (PushRegistration).
     */
    public boolean getSlitteData(Globals.eDataTypes _eDataType)
    {
        Logger.enter();
        // Push registration is a separate request. Every other type, including All, goes to
        // loadData.
        if (_eDataType == Globals.eDataTypes.PushRegistration)
            return sendPushRegistration();
        return loadData(_eDataType);
    }

    private boolean loadData(Globals.eDataTypes _eDataType)
    {
        boolean bRetVal = false;
        setIsDownloading(true);
        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("ReqData", getRequestData(false, _eDataType));
            // Both stored timestamps default to 0 when nothing has been saved yet.
            jsonRequest.put("TappTimeStamp", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", 0L));
            jsonRequest.put("BeaconTimeStamp", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_BEACON_TIMESTAMP", 0L));
            // The push registration ID is added only for the All type.
            if (_eDataType == Globals.eDataTypes.All)
                jsonRequest.put("RegistrationID", StaticMethods.getC2DMRegistrationIDFromPrefs(SlitteApp.getAppContext()));

            EventBus.getInstance().post(new OnSplashScreenProgressChangedEvent(10));
            JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE_DATA, "GetData", jsonRequest, true);

            // If the call fails or the inherited stop flag is set, nothing is stored and the
            // result stays false. The stop flag is checked only once, before storing starts.
            if (jsonResponse != null && isSuccess(jsonResponse) && !isDataTransferStoped())
            {
                EventBus.getInstance().post(new OnSplashScreenProgressChangedEvent(40));
                // The sections are stored in this fixed order. A JSONException in one aborts the
                // rest and is caught below, so earlier sections stay stored while the method
                // returns false.
                storeLocation(jsonResponse);
                boolean bTabsChanged = storeTabs(jsonResponse);
                storeNews(jsonResponse);
                boolean bEventsChanged = storeEvents(jsonResponse);
                EventBus.getInstance().post(new OnSplashScreenProgressChangedEvent(70));
                storeAlbums(jsonResponse);
                storeArticles(jsonResponse);
                storeBeacons(jsonResponse);
                EventBus.getInstance().post(new OnSplashScreenProgressChangedEvent(90));

                // Change events are posted only after every section is stored, and only for tabs
                // and events that actually came in the reply.
                if (bTabsChanged)
                    EventBus.getInstance().post(new OnTabsChangedEvent(false, false));
                if (bEventsChanged)
                    EventBus.getInstance().post(new OnEventsChangedEvent());
                bRetVal = true;
            }
        }
        catch (Throwable t)
        {
            Logger.e(ExceptionUtils.getStackTrace(t));
        }
        setIsDownloading(false);
        // true only if the request succeeded and every section was stored without an exception.
        return bRetVal;
    }

    private void storeLocation(JSONObject _jsonResponse) throws JSONException
    {
        if (_jsonResponse.has("Settings"))
        {
            Settings settings = new Settings(_jsonResponse.getJSONObject("Settings"));
            // lokal gewaehlte UAC-Gruppen (Admin-Modus) bleiben aktiv
            settings.setUACGroupsActive(SlitteApp.getSettings().getUACGroups());
            settings.saveSettings();
            SlitteApp.setSettings(settings);
        }
        if (_jsonResponse.has("LocationData"))
            SlitteApp.setLocationData(new LocationData(_jsonResponse.getJSONObject("LocationData")));
        if (_jsonResponse.has("Location"))
            SlitteApp.setLocation(new Location(_jsonResponse.getJSONObject("Location")));
        // Either key is enough. TerminalProfileData is built from the whole response object, not
        // from a sub-object.
        if (_jsonResponse.has("TerminalProfileData") || _jsonResponse.has("TerminalProfileID"))
            SlitteApp.setTerminalProfileData(new TerminalProfileData(_jsonResponse));
    }

    private boolean storeTabs(JSONObject _jsonResponse) throws JSONException
    {
        // A missing "Tab" array leaves the local tabs untouched and reports no change. A present
        // array, even an empty one, replaces all tabs.
        JSONArray jsonTabs = _jsonResponse.optJSONArray("Tab");
        if (jsonTabs == null)
            return false;

        long lTimestamp = 0;
        DBTabsManager.getInstance().deleteAll();
        for (int i = 0; i < jsonTabs.length(); i++)
        {
            Tab tab = new Tab(jsonTabs.getJSONObject(i));
            DBTabsManager.getInstance().addTab(tab, true);
            // Keeps the newest tab timestamp. For example, tabs stamped 100, 250 and 180 store 250
            // as PREF_TAPP_TIMESTAMP. An empty array stores 0.
            lTimestamp = Math.max(lTimestamp, tab.getTimestamp());
        }
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_TAPP_TIMESTAMP", lTimestamp);
        return true;
    }

    private void storeNews(JSONObject _jsonResponse) throws JSONException
    {
        // Same replace rule as tabs: a missing array keeps the local news, and any present array
        // replaces them all.
        JSONArray jsonNews = _jsonResponse.optJSONArray("News");
        if (jsonNews == null)
            return;

        DBNewsManager.getInstance().deleteAll();
        for (int i = 0; i < jsonNews.length(); i++)
            DBNewsManager.getInstance().addNews(new News(jsonNews.getJSONObject(i)));
    }

    private boolean storeEvents(JSONObject _jsonResponse) throws JSONException
    {
        JSONArray jsonEvents = _jsonResponse.optJSONArray("Events");
        if (jsonEvents == null)
            return false;

        // Events and e-tickets are both wiped before the events are re-added.
        DBEventsManager.getInstance().deleteAllEvents();
        DBEventsManager.getInstance().deleteAllETickets();
        for (int i = 0; i < jsonEvents.length(); i++)
        {
            JSONObject jsonEvent = jsonEvents.getJSONObject(i);
            Event event = new Event();
            // Missing numeric fields become 0 and missing strings null. The exceptions are
            // IsEvent, which defaults to 1, and IsETicket, which defaults to 0.
            event.setId(jsonEvent.optLong("ID"));
            event.setName(jsonEvent.optString("Name", null));
            event.setDescription(jsonEvent.optString("Description", null));
            event.setStartTimeInt(jsonEvent.optInt("StartTime"));
            event.setEndTimeInt(jsonEvent.optInt("EndTime"));
            event.setLocation(jsonEvent.optString("Location", null));
            event.setStreet(jsonEvent.optString("Street", null));
            event.setZIP(jsonEvent.optString("ZIP", null));
            event.setCity(jsonEvent.optString("City", null));
            event.setFacebookID(jsonEvent.optString("FacebookID", null));
            event.setLatitude(jsonEvent.optDouble("Latitude", 0));
            event.setLongitude(jsonEvent.optDouble("Longitude", 0));
            event.setAttending(jsonEvent.optInt("Attending"));
            event.setDeclined(jsonEvent.optInt("Declined"));
            event.setInvited(jsonEvent.optInt("Invited"));
            event.setMayBe(jsonEvent.optInt("MayBe"));
            event.setPrivacy(jsonEvent.optString("Privacy", null));
            event.setTimestamp(jsonEvent.optLong("TimeStamp"));
            event.setPictureLink(jsonEvent.optString("PictureLink", null));
            event.setURL(jsonEvent.optString("URL", null));
            event.setETicketId(jsonEvent.optLong("ETicketID"));
            event.setCreationTimestamp(jsonEvent.optLong("CreationTimestamp"));
            event.setEventPrice(jsonEvent.optInt("EventPrice"));
            event.setIsEvent(jsonEvent.optInt("IsEvent", 1));
            event.setIsETicket(jsonEvent.optInt("IsETicket", 0));
            DBEventsManager.getInstance().addEvent(event);
        }
        return true;
    }

    private void storeAlbums(JSONObject _jsonResponse) throws JSONException
    {
        JSONArray jsonAlbums = _jsonResponse.optJSONArray("Albums");
        if (jsonAlbums == null)
            return;

        // Albums follow the replace rule: a present array, even an empty one, wipes them first.
        DBAlbumsManager.getInstance().deleteAll();
        for (int i = 0; i < jsonAlbums.length(); i++)
            DBAlbumsManager.getInstance().addAlbum(new Album(jsonAlbums.getJSONObject(i)));
    }

    private void storeArticles(JSONObject _jsonResponse) throws JSONException
    {
        DBArticleManager articleManager = DBArticleManager.getInstance();

        // Sections follow different rules. Areas and articles are fully replaced. Groups are
        // updated per entry. Images and option groups are only added, without wiping existing
        // rows.
        JSONArray jsonAreas = _jsonResponse.optJSONArray("ArticleAreas");
        if (jsonAreas != null)
        {
            articleManager.del(DBArticleManager.ARTICLEAREA_TABLE, null);
            for (int i = 0; i < jsonAreas.length(); i++)
                articleManager.addArticleArea(jsonAreas.getJSONObject(i));
        }

        JSONArray jsonGroups = _jsonResponse.optJSONArray("ArticleGroups");
        if (jsonGroups != null)
        {
            for (int i = 0; i < jsonGroups.length(); i++)
            {
                ArticleGroup articleGroup = new ArticleGroup(jsonGroups.getJSONObject(i));
                // A group marked for deletion is removed by its ID; any other group is added.
                if (articleGroup.hasDeleteFlag())
                    articleManager.del(DBArticleManager.ARTICLEGROUP_TABLE, "_id=" + articleGroup.getId());
                else
                    articleManager.addArticleGroup(articleGroup);
            }
        }

        JSONArray jsonImages = _jsonResponse.optJSONArray("Images");
        if (jsonImages != null)
        {
            for (int i = 0; i < jsonImages.length(); i++)
            {
                JSONObject jsonImage = jsonImages.getJSONObject(i);
                ArticleImage image = new ArticleImage();
                image.setImageId(jsonImage.optInt("ID"));
                image.setServerImagePath(jsonImage.optString("URL", null));
                image.setTimeStamp(jsonImage.optInt("TimeStamp"));
                // Every listed image is recorded as not yet downloaded.
                image.setDownloaded(false);
                DBImageManager.getInstance().addImage(image);
            }
        }

        JSONArray jsonOptionGroups = _jsonResponse.optJSONArray("OptionGroups");
        if (jsonOptionGroups != null)
        {
            for (int i = 0; i < jsonOptionGroups.length(); i++)
            {
                JSONObject jsonOptionGroup = jsonOptionGroups.getJSONObject(i);
                ArticleOptionGroup optionGroup = new ArticleOptionGroup();
                optionGroup.setArticleOptionGroupId(jsonOptionGroup.optInt("ID"));
                optionGroup.setArticleOptionGroupName(jsonOptionGroup.optString("Name", null));
                ArticleOptionGroup.OptionGroupType[] types = ArticleOptionGroup.OptionGroupType.values();
                // Clamps the server's Type into the enum's index range. For example, with three
                // types, 5 maps to index 2, and -1 or a missing Type maps to index 0.
                optionGroup.setOptionGroupType(types[Math.min(Math.max(jsonOptionGroup.optInt("Type"), 0), types.length - 1)]);
                optionGroup.setMandatoryFlag(jsonOptionGroup.optBoolean("Mandatory"));
                ArrayList<ArticleOption> alOptions = new ArrayList<>();
                JSONArray jsonOptions = jsonOptionGroup.optJSONArray("Options");
                for (int j = 0; jsonOptions != null && j < jsonOptions.length(); j++)
                    alOptions.add(new ArticleOption(jsonOptions.getJSONObject(j), optionGroup.getArticleOptionGroupId()));
                optionGroup.setOptions(alOptions);
                articleManager.addArticleOptionGroup(optionGroup);
            }
        }

        JSONArray jsonArticles = _jsonResponse.optJSONArray("Articles");
        if (jsonArticles != null)
        {
            articleManager.del(DBArticleManager.ARTICLE_TABLE, null);
            for (int i = 0; i < jsonArticles.length(); i++)
            {
                JSONObject jsonArticle = jsonArticles.getJSONObject(i);
                Article article = new Article();
                article.setArticleId(jsonArticle.optLong("ID"));
                article.setArticleGroupId(jsonArticle.optLong("ArticleGroupID"));
                article.setArticleName(jsonArticle.optString("Name", null));
                article.setDescription(jsonArticle.optString("Description", null));
                article.setPriceBrutto(jsonArticle.optInt("PriceBrutto"));
                article.setImageId(jsonArticle.optLong("ImageID"));
                article.setSortId(jsonArticle.optLong("SortID"));
                article.setTables(jsonArticle.optString("Tables", null));
                article.setArticleNo(jsonArticle.optString("ArticleNo", null));
                ArrayList<ArticleOptionGroup> alOptionGroups = new ArrayList<>();
                JSONArray jsonOptionGroupIds = jsonArticle.optJSONArray("OptionGroupIDs");
                for (int j = 0; jsonOptionGroupIds != null && j < jsonOptionGroupIds.length(); j++)
                {
                    ArticleOptionGroup optionGroup = new ArticleOptionGroup();
                    // Articles carry only option group IDs here; the full groups are stored from
                    // the "OptionGroups" section.
                    optionGroup.setArticleOptionGroupId(jsonOptionGroupIds.getInt(j));
                    alOptionGroups.add(optionGroup);
                }
                article.setArticleOptionGroups(alOptionGroups);
                articleManager.addArticle(article);
            }
        }
    }

    private void storeBeacons(JSONObject _jsonResponse) throws JSONException
    {
        JSONArray jsonBeacons = _jsonResponse.optJSONArray("Beacons");
        if (jsonBeacons == null)
            return;

        // Beacons are fully replaced. The timestamp comes from the response's top level, and a
        // missing one stores 0.
        DBBeaconManager.getInstance().deleteAll();
        for (int i = 0; i < jsonBeacons.length(); i++)
            DBBeaconManager.getInstance().addBeacon(new BeaconModel(jsonBeacons.getJSONObject(i)));
        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_BEACON_TIMESTAMP", _jsonResponse.optLong("BeaconTimeStamp"));
    }

    private boolean sendPushRegistration()
    {
        JSONObject jsonRequest = new JSONObject();
        try
        {
            // The push settings sent come from a newly constructed Settings object, not from
            // SlitteApp's current settings.
            Settings settings = new Settings();
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.PushRegistration));
            jsonRequest.put("RegistrationID", StaticMethods.getC2DMRegistrationIDFromPrefs(SlitteApp.getAppContext()));
            jsonRequest.put("PushSettings", settings.pushSettingsToJSON());
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        return isSuccess(sendRequest(eWebServiceType.SLITTE_DATA, "PushRegistration", jsonRequest, true));
    }

    /**
     * Speichert die Push-Einstellungen auf dem Server.
     */
    public boolean saveSettings(Settings _settings)
    {
        Logger.enter();
        JSONObject jsonRequest = new JSONObject();
        try
        {
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
            jsonRequest.put("Settings", _settings.pushSettingsToJSON());
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        // Returns isSuccess of the reply, so no response gives false.
        return isSuccess(sendRequest(eWebServiceType.SLITTE_DATA, "SaveSettings", jsonRequest, true));
    }

    /**
     * Sendet den Geraetenamen (Kiosk-Modus) an den Server.
     */
    public void sendDeviceData()
    {
        Logger.enter();
        JSONObject jsonRequest = new JSONObject();
        try
        {
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
            // Sends an empty device name when none has been saved.
            jsonRequest.put("DeviceName", Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_KIOSK_MODE_DEVICE_NAME", ""));
            jsonRequest.put("Model", Build.MODEL);
            jsonRequest.put("KioskMode", SlitteApp.isKioskMode());
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        sendRequest(eWebServiceType.SLITTE_DATA, "SaveDeviceData", jsonRequest, true);
    }

    /**
     * Laedt ein Bild hoch und meldet dessen URL (null bei Fehler) per OnChoosePictureEvent.
     */
    public void sendTakenPicture(String _strFilePath)
    {
        // Always ends with exactly one OnChoosePictureEvent. The URL is null for a null path, any
        // read or send error, a failed status, or a reply without "URL".
        Logger.enter();
        String strURL = null;
        if (_strFilePath != null)
        {
            try
            {
                File file = new File(_strFilePath);
                // Reads the whole file into memory in 8 KB chunks. It is sent as Base64 without
                // line breaks.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream inputStream = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int iRead;
                while ((iRead = inputStream.read(buffer)) != -1)
                    baos.write(buffer, 0, iRead);
                inputStream.close();

                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
                jsonRequest.put("FileName", file.getName());
                jsonRequest.put("Image", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));

                JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE_DATA, "UploadPicture", jsonRequest, true);
                if (isSuccess(jsonResponse))
                    strURL = jsonResponse.optString("URL", null);
            }
            catch (Throwable t)
            {
                Logger.e(ExceptionUtils.getStackTrace(t));
            }
        }
        EventBus.getInstance().post(new OnChoosePictureEvent(strURL));
    }

    /**
     * Meldet den Check-In des Nutzers an der Location.
     */
    public ResponseStatus checkInUser()
    {
        Logger.enter();
        JSONObject jsonRequest = new JSONObject();
        try
        {
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
            // The place ID is added only when location data is loaded.
            if (SlitteApp.getLocationData() != null)
                jsonRequest.put("FacebookPlaceID", SlitteApp.getLocationData().getFacebookID());
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        // Returns null when there is no response, or when the response has no ResponseStatus.
        return getResponseStatus(sendRequest(eWebServiceType.SLITTE_DATA, "CheckIn", jsonRequest, true));
    }

    /**
     * Prueft im Hintergrund, ob die Person (PersonID oder Facebook-ID) Mitarbeiter ist;
     * der Callback laeuft auf dem UI-Thread.
     */
    public void isUserStaff(final String _strID, final IValueCallback<Boolean> _callback)
    {
        Logger.enter();
        // The request runs on a background task. The result is posted to the main looper, so the
        // callback never runs on the calling thread. A null callback is allowed.
        TaskExecutor.executeAsynchronous(new Runnable()
        {
            @Override
            public void run()
            {
                boolean bIsStaff = false;
                try
                {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
                    jsonRequest.put("ID", _strID);
                    JSONObject jsonResponse = sendRequest(eWebServiceType.SLITTE_DATA, "IsUserStaff", jsonRequest, true);
                    // Any failure, or a missing IsStaff, reports false.
                    bIsStaff = isSuccess(jsonResponse) && jsonResponse.optBoolean("IsStaff");
                }
                catch (Throwable t)
                {
                    Logger.e(ExceptionUtils.getStackTrace(t));
                }

                final boolean bResult = bIsStaff;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (_callback != null)
                            _callback.callback(bResult);
                    }
                });
            }
        });
    }

    /**
     * Prueft eine gelesene Karte; der Status bestimmt den Dialog (2/7 Hinweis, 3 Login, 4/5 zuordnen, 6 URL).
     */
    public ResponseStatus checkCardforUser(String _strRFID)
    {
        Logger.enter();
        JSONObject jsonRequest = new JSONObject();
        try
        {
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
            jsonRequest.put("RFID", _strRFID);
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        // Returns the raw status, for the caller to pick the dialog. It is null without a response
        // or without a ResponseStatus.
        return getResponseStatus(sendRequest(eWebServiceType.SLITTE_DATA, "CheckCard", jsonRequest, true));
    }

    /**
     * Ordnet die Karte der Person zu.
     */
    public AccountResult setPersonRFID(String _strRFID, String _strPersonID, String _strPassword)
    {
        Logger.enter();
        AccountResult retval = new AccountResult();

        // Without a network connection it returns -1 and the no-connection text, without sending
        // anything.
        if (!StaticMethods.hasNetworkConnection(SlitteApp.getAppContext()))
        {
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.no_connection_dialog_text));
            return retval;
        }

        JSONObject jsonRequest = new JSONObject();
        try
        {
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.None));
            jsonRequest.put("RFID", _strRFID);
            // A null person ID is sent as an empty string. A null password is sent as JSON null
            // instead of a hash.
            jsonRequest.put("PersonID", _strPersonID == null ? "" : _strPersonID);
            jsonRequest.put("PasswordHash", _strPassword == null ? JSONObject.NULL : getPasswordHash(_strPassword));
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }

        ResponseStatus responseStatus = getResponseStatus(sendRequest(eWebServiceType.SLITTE_DATA, "SetPersonRFID", jsonRequest, true));
        // Unlike isSuccess, a reply without ResponseStatus counts as a failure here and gets -1
        // with the generic error text.
        if (responseStatus != null)
        {
            retval.setStatusCode(responseStatus.getStatusCode());
            retval.setStatusMessage(responseStatus.getStatusMessage());
        }
        else
        {
            retval.setStatusCode(-1);
            retval.setStatusMessage(SlitteApp.getAppContext().getString(R.string.error));
        }
        return retval;
    }

    /**
     * Loescht einen Tickereintrag auf dem Server und lokal.
     */
    public boolean deleteTickerEntry(long _lNewsID)
    {
        Logger.enter();
        JSONObject jsonRequest = new JSONObject();
        try
        {
            jsonRequest.put("ReqData", getRequestData(false, Globals.eDataTypes.Ticker));
            jsonRequest.put("NewsID", _lNewsID);
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        boolean bRetVal = isSuccess(sendRequest(eWebServiceType.SLITTE_DATA, "DeleteTickerEntry", jsonRequest, true));
        // The local entry is deleted only after the server confirms success.
        if (bRetVal)
            DBNewsManager.getInstance().deleteNews(_lNewsID);
        return bRetVal;
    }

    /**
     * ResponseStatus der Antwort (null ohne Antwort).
     */
    static ResponseStatus getResponseStatus(JSONObject _jsonResponse)
    {
        // Returns null for no response, a missing "ResponseStatus" key, or a value that fails to
        // parse.
        if (_jsonResponse == null)
            return null;
        try
        {
            if (_jsonResponse.has("ResponseStatus"))
                return new ResponseStatus(_jsonResponse.getJSONObject("ResponseStatus"));
        }
        catch (JSONException e)
        {
            Logger.e(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Erfolg: Antwort vorhanden und StatusCode 0 (oder kein ResponseStatus).
     */
    static boolean isSuccess(JSONObject _jsonResponse)
    {
        if (_jsonResponse == null)
            return false;
        ResponseStatus responseStatus = getResponseStatus(_jsonResponse);
        // Success needs a non-null response with status code 0, or no status at all. For example,
        // a reply with status code 3 is a failure, and {} counts as success.
        return responseStatus == null || responseStatus.getStatusCode() == 0;
    }
}
