/*
 * Holds the settings of one app tab: name, label, URL, browser, icon, texts, IDs, access group IDs
 * and display flags. A tab is usually filled from a server JSON object through set(). It can then
 * be duplicated with the copy constructor, handed between Android components as a Parcelable,
 * sorted by its sort ID through compareTo, and compared with another tab through hasChanged. The
 * Parcel form carries only part of the fields, so a tab rebuilt from a Parcel has default values
 * for the rest, such as headline, intro text, access groups and data type.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.Renrivo.android.slitte.Globals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Datenobjekt für Tabs
 */
public class Tab implements Comparable<Tab>, Parcelable {
    // Bezeichnungen der Tabs
    public static final String TAB_ALBUMS = "Albums";
    public static final String TAB_ARTICLES = "Articles";
    public static final String TAB_CONFIG = "Config";
    public static final String TAB_ETICKETS = "eTickets";
    public static final String TAB_INFO = "Info";
    public static final String TAB_LOCATION = "LocationData";
    public static final String TAB_ROOMS = "Rooms";
    public static final String TAB_SCHEDULER = "Scheduler";
    public static final String TAB_TABLES = "Tables";
    public static final String TAB_TICKER = "Ticker";
    public static final String TAB_MORE = "More";
    public static final String TAB_ABOUT_APP = "About";
    public static final String TAB_ACCOUNT = "Account";
    public static final String TAB_ACTIVE_CARDS = "ActiveCards";
    public static final String TAB_KIOSK_MODE = "KioskMode";
    public static final String TAB_OPEN_BOOKINGS = "OpenBookings";
    //Schlüssel für Intent Parameters
    public static final String TAB_ARGS_TEXT = "TAB_ARGS_TEXT";
    public static final String TAB_ARGS_URL = "TAB_ARGS_URL";
    public static final String TAB_ARGS_BROWSERS = "TAB_ARGS_BROWSERS";
    public static final String TAB_ARGS_PARCEL = "TAB_ARGS_PARCEL";
    // Tobit-eigene Tabs
    public static final String[] TOBIT_TABS = new String[]{TAB_ALBUMS, TAB_ARTICLES, TAB_ETICKETS, TAB_INFO
            , TAB_LOCATION, TAB_ROOMS, TAB_SCHEDULER, TAB_TABLES, TAB_TICKER};
    private boolean m_bDisplay = false;                             // Bestimmt ob der aktuelle Tab angezeigt werden soll
    private boolean m_bIsSelected = false;                          // Bestimmt ob der Tab schon ausgewählt wurde
    /**
     * Starts as true, but set() makes it true only when ShowRSSDate equals 1. If the key is
     * missing or null, set() makes it false.
     */
    private boolean m_bShowRSSDate = true;
    /**
     * set() only overwrites this when the JSON has a TimeStamp key, so an update without one keeps
     * the earlier value.
     */
    private long m_lTimestamp = 0;                                 // Zeitstempel für Tab-spezifische Daten
    private int m_iSortId = 0;                                      // ID zum sortieren der Tabs
    private int m_iTappTypeID;                                      // ID des TApptypes
    /**
     * Stays -1 until a TappID key in the JSON or setTappID() sets it, so -1 means no ID was
     * supplied.
     */
    private int m_iTappID = -1;                                       // ID des TApps
    private int m_iRssListType = 0;                                 // Listentyp der RSS-Anzeige
    private String m_strName = null;                                // Name des aktuellen Tabs
    private String m_strText = null;                                // Label für den aktuellen Tab
    private String m_strUrl = null;                                 // Internetadresse, über das der Inhalt für den aktuellen Tab hereingeladen wird
    private String m_strBrowser = null;                             // Browsertyp des Tabs
    private String m_strIcon = null;                                // Icon für den aktuellen Tab
    private String m_strHintText = null;                            // Erklärender Text für Tapp
    private String m_strIntroText = null;                           // Einleitungstext
    private String m_strTappImage = null;                           // Image
    private String m_strHeadline = null;                            // Überschrift
    private boolean m_bUrlLoaded = false;                           // Gibt an, ob die URL geladen wurde
    /**
     * Stays null until the JSON holds UserGroupIds. Null and an empty list are different states
     * here, because an empty JSON array yields an empty list.
     */
    private ArrayList<Integer> m_UACIDs = null;
    /**
     * Not read from JSON. It changes only through setDataType() or the copy constructor.
     */
    private Globals.eDataTypes m_dataType = Globals.eDataTypes.All;
    private boolean m_showOnlyAdminMode = false;
    private boolean m_isNotURLRoot = false;
    private boolean m_loadOnFristShow = false;
    private boolean m_isPostURLLoad = false;
    /**
     * Defaults to true. set() changes it only when SendAuthenticationHeader is present.
     */
    private boolean m_isSendAuthenticationHeader = true;

    /**
     * Standard Konstruktor
     */
    public Tab() {
    }

    /**
     * Kopier Konstruktor
     *
     * @param _tab
     */
    public Tab(Tab _tab) {
        // Copies every field through its getter, including the runtime flags for selection, loaded
        // URL and URL root.
        m_strName = _tab.getName();
        m_bDisplay = _tab.isDisplayed();
        m_lTimestamp = _tab.getTimestamp();
        m_iSortId = _tab.getSortId();
        m_strText = _tab.getText();
        m_strUrl = _tab.getUrl();
        m_strBrowser = _tab.getBrowser();
        m_strIcon = _tab.getIcon();
        m_iTappTypeID = _tab.getTappTypeID();
        m_strHintText = _tab.getHintText();
        m_iRssListType = _tab.getRssDisplayType();
        m_strIntroText = _tab.getIntroText();
        m_strTappImage = _tab.getTappImage();
        m_strHeadline = _tab.getHeadline();
        m_iTappID = _tab.getTappID();
        // Copies only the list reference, so both tabs share one list and a change to it shows in
        // both.
        m_UACIDs = _tab.getUACIDs();
        m_dataType = _tab.getDataType();
        m_showOnlyAdminMode = _tab.isShowOnlyAdminMode();
        m_loadOnFristShow = _tab.loadOnFirstShow();
        m_isPostURLLoad = _tab.isLoadPostURL();
        m_isSendAuthenticationHeader = _tab.isSendAuthenticationHeader();
        m_bShowRSSDate = _tab.getShowRSSDate();
        m_bUrlLoaded = _tab.isUrlLoaded();
        m_bIsSelected = _tab.isSelected();
        m_isNotURLRoot = _tab.isNotURLRoot();
    }

    /**
     * Vereinfachter Konstruktor
     *
     * @param _strName
     * @param _strText
     */
    public Tab(String _strName, String _strText) {
        m_strName = _strName;
        m_strText = _strText;
    }

    /**
     * Konstruktor inkl. Setzen des JSON Objektes
     *
     * @param _jsonTab Json-Objekt
     */
    public Tab(JSONObject _jsonTab) {
        set(_jsonTab);
    }

    /**
     * Setter für JSON Objekte
     *
     * @param _jsonTab Json-Objekt
     */
    public void set(JSONObject _jsonTab) {
        // Fields follow three rules. Name, Display, SortID, Text, URL, Browser, Icon and
        // ShowRSSDate are reset when their key is missing. TappTypeID and HintText are always
        // overwritten through opt defaults. The rest keep their previous values when absent. If a
        // JSONException is thrown, processing stops there: fields set before it keep their new
        // values and later fields keep their old ones.
        try {
            /* Name */
            if (_jsonTab.isNull("Name") == false)
                m_strName = _jsonTab.getString("Name");
            else
                m_strName = null;

            /* Display */
            if (_jsonTab.has("Display"))
                m_bDisplay = _jsonTab.getInt("Display") > 0;
            else
                m_bDisplay = false;

            /* Timestamp */
            if (_jsonTab.has("TimeStamp"))
                m_lTimestamp = _jsonTab.getLong("TimeStamp");

            /* SortID */
            if (_jsonTab.has("SortID"))
                m_iSortId = _jsonTab.getInt("SortID");
            else
                m_iSortId = 0;

            /* Text */
            if (_jsonTab.isNull("Text") == false)
                m_strText = _jsonTab.getString("Text");
            else
                m_strText = null;

            /* URL */
            if (_jsonTab.isNull("URL") == false)
                m_strUrl = _jsonTab.getString("URL");
            else
                m_strUrl = null;

            /* Browser */
            if (_jsonTab.isNull("Browser") == false)
                m_strBrowser = _jsonTab.getString("Browser");
            else
                m_strBrowser = null;

            /* Icon */
            if (_jsonTab.isNull("Icon") == false)
                m_strIcon = _jsonTab.getString("Icon");
            else
                m_strIcon = null;

            //Listentyp
            if (_jsonTab.isNull("RSSDisplayType") == false)
                m_iRssListType = _jsonTab.getInt("RSSDisplayType");

            /* ShowRSSDate */
            if (_jsonTab.isNull("ShowRSSDate") == false)
                m_bShowRSSDate = _jsonTab.getInt("ShowRSSDate") == 1;
            else
                m_bShowRSSDate = false;

            /* TappTypeID */
            m_iTappTypeID = _jsonTab.optInt("TappTypeID");

            /* HintText */
            m_strHintText = _jsonTab.optString("HintText");

            // optString gives an empty string for a missing key, which is turned into null here.
            // For the Articles tab, a non-null IntroText then replaces the hint text;
            // m_strIntroText itself is not touched.
            if (m_strHintText.equalsIgnoreCase(""))
                m_strHintText = null;

            /* Bei Articles ist der HintText, der Einleitungstext */
            if (_jsonTab.isNull("IntroText") == false && TAB_ARTICLES.equals(m_strName))
                m_strHintText = _jsonTab.getString("IntroText");

            /* TappImagePath */
            if (_jsonTab.isNull("TappImagePath") == false)
                m_strTappImage = _jsonTab.getString("TappImagePath");

            // has() is true even for an explicit JSON null, so getString can throw here and end
            // the whole parse.
            if (_jsonTab.has("Headline")) {
                String strHeadline = _jsonTab.getString("Headline");
                // An empty headline leaves the earlier headline in place instead of clearing it.
                if (strHeadline != null && !TextUtils.isEmpty(strHeadline))
                    m_strHeadline = strHeadline;
            }

            // getInt throws on a non-numeric value, which ends the parse at this point.
            if (_jsonTab.has("TappID"))
                m_iTappID = _jsonTab.getInt("TappID");

            /* Zugriffsgruppen */
            if (_jsonTab.has("UserGroupIds")) {
                // Each call with UserGroupIds builds a new list and replaces the old one. For
                // example, [3, 7] gives a list holding 3 and 7.
                JSONArray uacgroupIds = _jsonTab.getJSONArray("UserGroupIds");
                m_UACIDs = new ArrayList<Integer>();

                // Every element must be readable as an int. Otherwise the exception leaves a
                // partly filled list in m_UACIDs.
                for (int i = 0; i < uacgroupIds.length(); i++)
                    m_UACIDs.add(uacgroupIds.getInt(i));

            }

            // Any value above zero counts as true. For example, 2 gives true and 0 gives false.
            if (_jsonTab.has("ShowOnlyInAdminMode"))
                m_showOnlyAdminMode = _jsonTab.getInt("ShowOnlyInAdminMode") > 0;

            // The JSON key PostTobitAccessToken sets the flag that isLoadPostURL() returns.
            if (_jsonTab.has("PostTobitAccessToken"))
                m_isPostURLLoad = _jsonTab.getBoolean("PostTobitAccessToken");

            if (_jsonTab.has("SendAuthenticationHeader"))
                m_isSendAuthenticationHeader = _jsonTab.getBoolean("SendAuthenticationHeader");

        } catch (JSONException e) {
            // The exception is only printed. The tab keeps whatever mix of old and new values
            // existed when it was thrown.
            e.printStackTrace();
        }
    }

    /**
     * Getter für Name
     *
     * @return Name
     */
    public String getName() {
        return m_strName;
    }

    /**
     * Setter für Namen
     *
     * @param _name Name
     */
    public void setName(String _name) {
        m_strName = _name;
    }

    /**
     * Setter für Display
     *
     * @param _bDisplayed Zeigt an, ob Tab angezeigt werden soll
     */
    public void setDisplayed(boolean _bDisplayed) {
        m_bDisplay = _bDisplayed;
    }

    /**
     * Lesebefehl für Anzeigemerkmal
     *
     * @return Enthält Information, ob Tab angezeigt werden soll
     */
    public boolean isDisplayed() {
        return m_bDisplay;
    }

    /**
     * Filled from RSSDisplayType in set() and kept by the copy constructor, but not written to the
     * Parcel.
     */
    public void setRssDisplayType(int _type) {
        m_iRssListType = _type;
    }

    public int getRssDisplayType() {
        return m_iRssListType;
    }

    /**
     * Setter für Timestamp
     *
     * @param _lTimestamp Zeitstempel
     */
    public void setTimestamp(long _lTimestamp) {
        m_lTimestamp = _lTimestamp;
    }

    /**
     * Getter für Tab-Zeitstempel
     *
     * @return Zeitstempel
     */
    public long getTimestamp() {
        return m_lTimestamp;
    }

    /**
     * Setter für ID
     *
     * @param _iSortId Sort ID
     */
    public void setSortId(int _iSortId) {
        m_iSortId = _iSortId;
    }

    /**
     * Getter für ID
     *
     * @return Sort ID
     */
    public int getSortId() {
        return m_iSortId;
    }

    /**
     * Setter für Text
     *
     * @param _strText Inhalt Text
     */
    public void setText(String _strText) {
        m_strText = _strText;
    }

    /**
     * Getter für Text
     *
     * @return Text
     */
    public String getText() {
        return m_strText;
    }

    /**
     * Getter für Merkmal, ob Einträge bereits detailliert angezeigt wurde
     *
     * @return Status, ob Detailansicht des Eintrage gezeigt wird
     */
    public boolean isSelected() {
        return m_bIsSelected;
    }

    /**
     * Setter für Merkmal, ob Eintrag angzeigt wird
     *
     * @param _bSelected Status, ob Detailansicht des Eintrages gezeigt wird
     */
    public void setSelected(boolean _bSelected) {
        // Runtime state only. It is never read from JSON, but it is carried by the copy
        // constructor and the Parcel.
        m_bIsSelected = _bSelected;
    }

    public String getUrl() {
        return m_strUrl;
    }

    public void setUrl(String _strUrl) {
        m_strUrl = _strUrl;
    }

    public boolean isURLHTTPS() {
        return m_strUrl != null && m_strUrl.toLowerCase().startsWith("https");
    }

    public void setIcon(String strIconPath) {
        m_strIcon = strIconPath;
    }

    /**
     * Builds an object whose only key is TimeStamp. It returns null only if put throws.
     */
    public JSONObject toJSONTimestamp() {
        JSONObject jsonTimestamp = null;

        try {
            jsonTimestamp = new JSONObject();
            jsonTimestamp.put("TimeStamp", m_lTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonTimestamp = null;
        }

        return jsonTimestamp;
    }

    /**
     * Compares Text, URL, Browser and Icon by content, but HintText and Headline only by whether
     * they are empty. Sort ID, display flag, timestamp and IDs are ignored. A null argument gives
     * false.
     */
    public boolean hasChanged(Tab _aTab) {
        boolean bHasChanged = false;

        if (_aTab != null) {
            // If both values are non-empty they are compared with equals. Otherwise the result is
            // true only when exactly one is empty (the XOR), so null and "" count as equal. For
            // example, "Foo" against "Bar" gives a change, while null against "" does not.
            if ((!TextUtils.isEmpty(m_strText) && !TextUtils.isEmpty(_aTab.getText())) ? (!m_strText.equals(_aTab.getText())) : TextUtils.isEmpty(m_strText) ^ TextUtils.isEmpty(_aTab.getText()))
                bHasChanged = true;
            else if ((!TextUtils.isEmpty(m_strUrl) && !TextUtils.isEmpty(_aTab.getUrl())) ? (!m_strUrl.equals(_aTab.getUrl())) : TextUtils.isEmpty(m_strUrl) ^ TextUtils.isEmpty(_aTab.getUrl()))
                bHasChanged = true;
            else if ((!TextUtils.isEmpty(m_strBrowser) && !TextUtils.isEmpty(_aTab.getBrowser())) ? (!m_strBrowser.equals(_aTab.getBrowser())) : TextUtils.isEmpty(m_strBrowser) ^ TextUtils.isEmpty(_aTab.getBrowser()))
                bHasChanged = true;
            else if (((!TextUtils.isEmpty(m_strIcon) && !TextUtils.isEmpty(_aTab.getIcon())) ? (!m_strIcon.equals(_aTab.getIcon()))
                    : (TextUtils.isEmpty(m_strIcon) ^ TextUtils.isEmpty(_aTab.getIcon())))
                    || TextUtils.isEmpty(m_strHintText) ^ TextUtils.isEmpty(_aTab.getHintText())
                    || TextUtils.isEmpty(m_strHeadline) ^ TextUtils.isEmpty(_aTab.getHeadline())) {
                // Here only emptiness counts for hint and headline. For example, a headline
                // changed from "A" to "B" is reported as no change.
                bHasChanged = true;
            }
        }

        return bHasChanged;
    }

    @Override
    public int compareTo(Tab another) {
        // Sorts by ascending sort ID. For example, sort ID 2 compared with 5 gives -3, so this tab
        // comes first.
        return (m_iSortId - another.getSortId());
    }

    /**
     * Getter für BrowserTyp
     *
     * @return String
     */
    public String getBrowser() {
        return m_strBrowser;
    }

    /**
     * Setter für Browsertyp
     *
     * @param _browser
     */
    public void setBrowser(String _browser) {
        m_strBrowser = _browser;
    }

    /**
     * Getter für ein ICON
     *
     * @return Path
     */
    public String getIcon() {
        return m_strIcon;
    }

    /**
     * Runtime flag that is never read from JSON. It is kept by the copy constructor and the
     * Parcel.
     */
    public void setUrlLoaded(boolean _bUrlLoaded) {
        m_bUrlLoaded = _bUrlLoaded;
    }

    public boolean isUrlLoaded() {
        return m_bUrlLoaded;
    }

    @Override
    public int describeContents() {
        // The Parcel holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Tab(Parcel) exactly, because a Parcel has
        // no field names. Adding or moving a field here needs the same change there.
        dest.writeString(m_strName);
        // Booleans are written as one byte, either 1 or 0.
        dest.writeByte((byte) (m_bDisplay ? 1 : 0));
        dest.writeLong(m_lTimestamp);
        dest.writeInt(m_iSortId);
        dest.writeString(m_strText);
        dest.writeString(m_strUrl);
        dest.writeByte((byte) (m_bUrlLoaded ? 1 : 0));
        dest.writeString(m_strBrowser);
        dest.writeString(m_strIcon);
        dest.writeInt(m_iTappTypeID);
        dest.writeString(m_strHintText);
        dest.writeByte((byte) (m_bIsSelected ? 1 : 0));
        dest.writeInt(m_iTappID);
        dest.writeByte((byte) (m_isPostURLLoad ? 1 : 0));
        // Fields after this line are not written. A receiver gets their field defaults: headline,
        // intro text, image and access groups are null, ShowRSSDate is true, and the data type is
        // All.
        dest.writeByte((byte) (m_isSendAuthenticationHeader ? 1 : 0));
    }

    /**
     * Reads the values in the same order writeToParcel wrote them. Using != 0 or == 1 gives the
     * same result, because the writer stores only 0 or 1.
     */
    protected Tab(Parcel in) {
        m_strName = in.readString();
        m_bDisplay = in.readByte() != 0;
        m_lTimestamp = in.readLong();
        m_iSortId = in.readInt();
        m_strText = in.readString();
        m_strUrl = in.readString();
        m_bUrlLoaded = in.readByte() != 0;
        m_strBrowser = in.readString();
        m_strIcon = in.readString();
        m_iTappTypeID = in.readInt();
        m_strHintText = in.readString();
        m_bIsSelected = in.readByte() == 1;
        m_iTappID = in.readInt();
        m_isPostURLLoad = in.readByte() == 1;
        m_isSendAuthenticationHeader = in.readByte() == 1;
    }

    /**
     * The Parcelable mechanism uses this static CREATOR to rebuild tabs and typed arrays from a
     * Parcel.
     */
    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return new Tab(in);
        }

        @Override
        public Tab[] newArray(int size) {
            // Returns an array of nulls that the caller fills.
            return new Tab[size];
        }
    };

    public int getTappTypeID() {
        return m_iTappTypeID;
    }

    public void setTappTypeID(int _iTappTypeID) {
        m_iTappTypeID = _iTappTypeID;
    }

    public String getHintText() {
        return m_strHintText;
    }

    public void setHintText(String _strHintText) {
        this.m_strHintText = _strHintText;
    }

    /**
     * Reflects the ShowRSSDate rule in set(): true only when the JSON value is 1.
     */
    public boolean getShowRSSDate() {
        return m_bShowRSSDate;
    }

    public void setShowRSSDate(boolean _value) {
        m_bShowRSSDate = _value;
    }

    /**
     * Only this setter and the copy constructor fill the intro text. set() puts IntroText into the
     * hint text instead.
     */
    public void setIntroText(String _value) {
        m_strIntroText = _value;
    }

    public String getIntroText() {
        return m_strIntroText;
    }

    public void setTappImage(String _value) {
        m_strTappImage = _value;
    }

    public String getTappImage() {
        return m_strTappImage;
    }

    public void setHeadline(String _value) {
        m_strHeadline = _value;
    }

    public String getHeadline() {
        return m_strHeadline;
    }

    /**
     * set() overwrites this only when TappID is present.
     */
    public void setTappID(int _tappID) {
        m_iTappID = _tappID;
    }

    public int getTappID() {
        return m_iTappID;
    }

    /**
     * Stores the given reference, so later changes by the caller show up in this tab.
     */
    public void setUACIDs(ArrayList<Integer> _uacIDs) {
        m_UACIDs = _uacIDs;
    }

    /**
     * Returns the internal list itself, or null when no access groups were supplied.
     */
    public ArrayList<Integer> getUACIDs() {
        return m_UACIDs;
    }

    public void setDataType(Globals.eDataTypes _type) {
        m_dataType = _type;
    }

    public Globals.eDataTypes getDataType() {
        return m_dataType;
    }

    /**
     * set() fills this from ShowOnlyInAdminMode. It is kept by the copy constructor but not by the
     * Parcel.
     */
    public void setShowOnlyAdminMode(boolean _onlyAdmin) {
        m_showOnlyAdminMode = _onlyAdmin;
    }

    public boolean isShowOnlyAdminMode() {
        return m_showOnlyAdminMode;
    }

    /**
     * Never read from JSON or the Parcel. It changes only through this setter or the copy
     * constructor.
     */
    public void setIsNotURLRoot(boolean _isNotURLRoot) {
        m_isNotURLRoot = _isNotURLRoot;
    }

    public boolean isNotURLRoot() {
        return m_isNotURLRoot;
    }

    /**
     * Like the URL-root flag, this is set only here or by the copy constructor and is lost when
     * the tab goes through a Parcel.
     */
    public void setLoadOnFirstShow(boolean _loadOnFirstShow) {
        m_loadOnFristShow = _loadOnFirstShow;
    }

    public boolean loadOnFirstShow() {
        return m_loadOnFristShow;
    }

    /**
     * set() fills this from the PostTobitAccessToken key, and the Parcel carries it.
     */
    public void setLoadPostURL(boolean _value) {
        m_isPostURLLoad = _value;
    }

    public boolean isLoadPostURL() {
        return m_isPostURLLoad;
    }

    /**
     * Starts as true and is changed by set() only when SendAuthenticationHeader is present. The
     * Parcel carries it.
     */
    public void setSendAuthenticationHeader(boolean _value) {
        m_isSendAuthenticationHeader = _value;
    }

    public boolean isSendAuthenticationHeader() {
        return m_isSendAuthenticationHeader;
    }
}
