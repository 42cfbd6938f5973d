/*
 * Holds the app's server-driven feature, push and payment settings and moves them between four
 * forms: individual preferences read by the no-argument constructor, a server JSON object parsed
 * by the JSON constructor, a Parcel for passing between Android components, and one JSON string
 * that saveSettings stores under PREF_SETTINGS. The JSON constructor also writes several flags
 * back as separate preferences and ends by calling saveSettings, so a freshly parsed instance is
 * persisted before use. The inner UACGroup type models access groups whose active flag can be
 * changed later and is filtered by getEnabledUACGroupIDs. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings implements Parcelable {
	/**
	 * Most flags below are ints rather than booleans; getters such as getAcceptPayPal and
	 * acceptCreditCard treat only the value 1 as enabled, while others return the raw int.
	 */
	private int m_iAbholdienst = 0;
	private int m_iAcceptTobitCard = 0;
	private int m_iFacebookConnect = 0;
	private int m_iPushConfirm = 0;
	private int m_iPushNews = 0;
	private int m_iPushEvents = 0;
	private int m_iSkipAccountCheck = 0;
	private int m_iAcceptPayPal = 0;
	private int m_iSendTestPush = 0;
	private int m_iAcceptCreditCard = 0;

	/**
	 * Order type and mode default to 1, not 0, both here and in the preference lookups of the
	 * no-argument constructor.
	 */
	private int m_iOrderTypeId = 1;
	private int m_iOrderModeId = 1;

	// Timestamp für Background
	private int m_iSplashTimeStamp = 0;
	private String m_strSplashURL = null;

	// Timestamp für Placeholder
    private int m_iSplashBrandingTimeStamp = 0;
    private String m_strSplashBrandingURL = null;

    // Timestamp für TickerBackground
    private int m_iTickerBackgroundImageTimeStamp = 0;
    private String m_strTickerBackgroundImageURL = null;
    
    /**
     * Kept as an int so it can be written with writeInt; isAdmin treats any nonzero value as true.
     */
    private int m_iIsAdmin = 0;
    
    private String m_strStreamURL = null;

    /**
     * Null means no group list exists; the Parcel format encodes that as a count of -1, while the
     * JSON constructor always replaces it with a list, possibly empty.
     */
    private ArrayList<UACGroup> m_uacGroups = null;

    /**
     * Set from DisablePayByApp and true only for the value 1.
     */
    private boolean m_diablePayByApp = false;

    /**
     * Parsed from a pipe-separated string and joined back the same way by saveSettings; null when
     * the server sent none or an empty string.
     */
    private ArrayList<String> m_sOrderAddressFields = null;

    private String m_sOrderPickUpTimes = null;

    /**
     * Null rather than empty: the JSON constructor turns an empty string into null.
     */
    private String m_strLocationPersonID = null;

    private boolean m_bPrePaid = false;

    private boolean m_allowGoogleAnalytics = false;

	/**
	 * Rebuilds only the flags that have their own preference key; every other field keeps its
	 * initializer value, so URLs, groups and lists stay null and time stamps stay 0.
	 */
	public Settings() {
        Logger.enter();
		// settings Werte rausholen
		m_iAbholdienst = Preferences.getPreference(SlitteApp.getAppContext(), "abholdienst", 0);
		m_iAcceptTobitCard = Preferences.getPreference(SlitteApp.getAppContext(), "accept_tobit_card", 0);
		m_iFacebookConnect = Preferences.getPreference(SlitteApp.getAppContext(), "facebook_connect", 0);
        m_iAcceptPayPal = Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_ACCEPT_PAYPAL", 0);
		
		m_iPushNews = Preferences.getPreference(SlitteApp.getAppContext(), "push_news", 0);
		m_iPushEvents = Preferences.getPreference(SlitteApp.getAppContext(), "push_events", 0);
		m_iPushConfirm = Preferences.getPreference(SlitteApp.getAppContext(), "push_confirm", 0);

		m_iOrderTypeId = Preferences.getPreference(SlitteApp.getAppContext(), "order_type_id", 1);
		m_iOrderModeId = Preferences.getPreference(SlitteApp.getAppContext(), "order_mode_id", 1);

		m_iSkipAccountCheck =  Preferences.getPreference(SlitteApp.getAppContext(), "skip_account_check", 0);
		
		// The admin preference is a boolean, converted here to the 1 or 0 form the field uses.
		m_iIsAdmin =  Preferences.getPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false) ? 1 : 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a read
	 * here without the matching write shifts every later value.
	 */
	protected Settings(Parcel in) {
		m_iAbholdienst = in.readInt();
		m_iAcceptTobitCard = in.readInt();
		m_iFacebookConnect = in.readInt();
		
		m_iPushConfirm = in.readInt();
		m_iPushNews = in.readInt();
		m_iPushEvents = in.readInt();
		m_iSkipAccountCheck= in.readInt();

		m_iOrderTypeId = in.readInt();
		m_iOrderModeId = in.readInt();

		m_iSplashTimeStamp = in.readInt();
		m_strSplashURL = in.readString();

		m_iTickerBackgroundImageTimeStamp = in.readInt();
		m_strTickerBackgroundImageURL = in.readString();

        m_iSplashBrandingTimeStamp = in.readInt();
        m_strSplashBrandingURL = in.readString();
        
        m_iAcceptPayPal = in.readInt();

        m_iSendTestPush = in.readInt();
        m_iAcceptCreditCard = in.readInt();
        m_iIsAdmin = in.readInt();
        m_strStreamURL = in.readString();
        // A count of -1 marks a list that was null when written, so the list stays null; a count
        // of 0 yields an empty list.
        int iUACGroups = in.readInt();
        if (iUACGroups >= 0) {
            m_uacGroups = new ArrayList<UACGroup>();
            for (int i = 0; i < iUACGroups; i++) {
                UACGroup group = new UACGroup(in.readInt(), in.readString(), true);
                // setActive after construction makes the parceled flag win over any deactivation
                // the UACGroup constructor applies for groups 1 and 11121.
                group.setActive(in.readByte() != 0);
                m_uacGroups.add(group);
            }
        }
        m_diablePayByApp = in.readByte() != 0;
        m_sOrderAddressFields = in.createStringArrayList();
        m_sOrderPickUpTimes = in.readString();
        m_strLocationPersonID = in.readString();
        m_bPrePaid = in.readByte() != 0;
        m_allowGoogleAnalytics = in.readByte() != 0;
	}
	
	/**
	 * Parses the server settings object; a null argument leaves every field at its initializer
	 * value and writes nothing. On success it stores selected flags as separate preferences,
	 * toggles analytics and persists the whole object through saveSettings.
	 */
	public Settings(JSONObject _jsonSettings) {
        Logger.enter();
		
		try {
			if (_jsonSettings != null) {
                Context context = SlitteApp.getAppContext();

                // StoreData values are written only when usable, a version above 0 and a non-empty
                // URL, so missing entries keep the previously stored preference.
                JSONObject storeData = _jsonSettings.optJSONObject("StoreData");
                if (storeData != null) {
                    int iMarketVersion = storeData.optInt("Version");
                    if (iMarketVersion > 0) {
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_MARKET_VERSION", iMarketVersion);
                    }

                    String url = storeData.optString("URL");
                    if (!TextUtils.isEmpty(url)) {
                        Preferences.setPreference(SlitteApp.getAppContext(), "PREF_MARKET_URL", url);
                    }
                }

                JSONObject uacGroups = _jsonSettings.optJSONObject("UACGroups");
                // Guarantees a non-null list even when the response has no UACGroups, so
                // saveSettings then writes an empty Items array.
                if (m_uacGroups == null) {
                    m_uacGroups = new ArrayList<UACGroup>();
                }

                if (uacGroups != null) {
                    JSONArray items = uacGroups.optJSONArray("Items");
                    if (items != null) {
                        // The admin preference is reset only when an Items array is present;
                        // without one the stored admin state is left as it was.
                        boolean bFound = false;
                        for (int i = 0; i<items.length(); i++) {
                            JSONObject item = items.optJSONObject(i);
                            if (item != null) {
                                int iGroupID = item.optInt("GroupID");
                                String strGroupName = item.optString("Name");

                                // Gecachte (oder im Settings lokal gespeicherte) Werte übernehmen
                                boolean active = item.optBoolean("Active", true);
                                for (UACGroup group : m_uacGroups) {
                                    if (group.getGroupID() == iGroupID) {
                                        active = group.isActive();
                                        break;
                                    }
                                }
                                m_uacGroups.add(new UACGroup(iGroupID, strGroupName, active));

                                // Group ID 3 grants page admin: the preference and the field are
                                // both set, and bFound suppresses the reset after the loop.
                                if (iGroupID == 3) {
                                    Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", true);
                                    m_iIsAdmin = 1;
                                    bFound = true;
                                }
                            }
                        }
                        // war nicht in der Liste, also Admin-Flag lokal zurücksetzen
                        if (!bFound) {
                            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_USER_IS_PAGE_ADMIN", false);
                        }
                    }
                }

				// optInt and optString return 0 or an empty string for a missing key, so these
				// fields are overwritten on every parse and trim never sees null.
				m_iSendTestPush = _jsonSettings.optInt("SendTestpush");

				m_iAcceptPayPal = _jsonSettings.optInt("AcceptPayPal");
				m_iAcceptCreditCard = _jsonSettings.optInt("AcceptCreditCard");
				m_strStreamURL = _jsonSettings.optString("RadioStreamURL");
				m_strStreamURL = m_strStreamURL.trim();

                // Branding Image
                m_iSplashBrandingTimeStamp = _jsonSettings.optInt("SplashBrandingTimeStamp");
                m_strSplashBrandingURL = _jsonSettings.optString("SplashBrandingURL");

                // toString(3) pretty-prints with three-space indentation for the log.
                Logger.i(_jsonSettings.toString(3));

                // Abholdienst
                if (_jsonSettings.has("Abholdienst")) {
                    m_iAbholdienst = _jsonSettings.getInt("Abholdienst");
                }
                Preferences.setPreference(context, "abholdienst", m_iAbholdienst);

                // AcceptTobitCard
                if (_jsonSettings.has("AcceptTobitCard")) {
                    m_iAcceptTobitCard = _jsonSettings.getInt("AcceptTobitCard");
                }
                Preferences.setPreference(context, "accept_tobit_card", m_iAcceptTobitCard);

                // FacebookConnect
                if (_jsonSettings.has("FacebookConnect")) {
                    m_iFacebookConnect = _jsonSettings.getInt("FacebookConnect");
                }
                Preferences.setPreference(context, "facebook_connect", m_iFacebookConnect);

                // PushConfirm
                if (_jsonSettings.has("PushConfirm")) {
                    m_iPushConfirm = _jsonSettings.getInt("PushConfirm");
                }
                Preferences.setPreference(context, "push_confirm", m_iPushConfirm);

                // PushNews
                if (_jsonSettings.has("PushNews")) {
                    m_iPushNews = _jsonSettings.getInt("PushNews");
                }
                Preferences.setPreference(context, "push_news", m_iPushNews);

                //PushEvents
                if (_jsonSettings.has("PushEvents")) {
                    m_iPushEvents = _jsonSettings.getInt("PushEvents");
                }
                Preferences.setPreference(context, "push_events", m_iPushEvents);

                // SkipAccountCheck
                if (_jsonSettings.has("SkipAccountCheck")) {
                    m_iSkipAccountCheck = _jsonSettings.getInt("SkipAccountCheck");
                }
                Preferences.setPreference(context, "skip_account_check", m_iSkipAccountCheck);

                // OrderTypeID
                if (_jsonSettings.has("OrderTypeID")) {
                    m_iOrderTypeId = _jsonSettings.getInt("OrderTypeID");
                }

                // OrderModeID
                if (_jsonSettings.has("OrderModeID")) {
                    m_iOrderModeId = _jsonSettings.getInt("OrderModeID");
                }

                // SplashTimeStamp
                if (_jsonSettings.has("SplashTimeStamp")) {
                    m_iSplashTimeStamp = _jsonSettings.getInt("SplashTimeStamp");
                }

                // SplashURL
                if (!_jsonSettings.isNull("SplashURL")) {
                    m_strSplashURL = _jsonSettings.getString("SplashURL");
                }

                // Ticker Background Image TimeStamp
                if (_jsonSettings.has("TickerImageTimeStamp")) {
                    m_iTickerBackgroundImageTimeStamp = _jsonSettings.getInt("TickerImageTimeStamp");
                }

                // Ticker Background Image URL
                if (!_jsonSettings.isNull("TickerImageURL")) {
                    m_strTickerBackgroundImageURL = _jsonSettings.getString("TickerImageURL");
                }

                // Reset first so a missing or null key means false; only the exact value 1 enables
                // it.
                m_diablePayByApp = false;
                if (!_jsonSettings.isNull("DisablePayByApp")) {
                    m_diablePayByApp = (_jsonSettings.getInt("DisablePayByApp") == 1);
                }

                // Reset first so a missing, null or empty entry leaves the list null rather than
                // keeping older fields.
                m_sOrderAddressFields = null;
                if (!_jsonSettings.isNull("OrderAddressFields")) {
                    String tmpField = _jsonSettings.getString("OrderAddressFields");
                    if (tmpField != null && !TextUtils.isEmpty(tmpField)) {
                        // split takes a regex, so the pipe is escaped; for example "Street|Zip"
                        // gives ["Street","Zip"], and trailing empty entries as in "Street|" are
                        // dropped by String.split.
                        String[] tmpFields = tmpField.split("\\|");
                        if (tmpFields != null && tmpFields.length > 0) {
                            m_sOrderAddressFields = new ArrayList<String>();
                            for (String field : tmpFields) {
                                m_sOrderAddressFields.add(field);
                            }
                        }
                    }
                }

                m_sOrderPickUpTimes = null;
                if (!_jsonSettings.isNull("OrderPickupTime")) {
                    m_sOrderPickUpTimes = _jsonSettings.getString("OrderPickupTime");
                }

                // LocationPersonID
                if (_jsonSettings.has("LocationPersonID")) {
                    String locPersonId = _jsonSettings.getString("LocationPersonID");
                    if (locPersonId != null && TextUtils.isEmpty(locPersonId)) {
                        locPersonId = null;
                    }
                    m_strLocationPersonID = locPersonId;
                }

                // PrePaid and AllowGoogleAnalytics have their own try blocks, so a malformed value
                // only leaves that flag unchanged instead of aborting the whole parse.
                if (_jsonSettings.has("PrePaid") && !_jsonSettings.isNull("PrePaid")) {
                    try {
                        m_bPrePaid = (_jsonSettings.getInt("PrePaid") == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (_jsonSettings.has("AllowGoogleAnalytics")) {
                    try {
                        m_allowGoogleAnalytics = (_jsonSettings.getInt("AllowGoogleAnalytics") == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Analytics is switched on each completed parse, with false when the key is absent
                // or malformed.
                AnalyticsHelper.setEnableAnalytics(m_allowGoogleAnalytics);
                // Persists the merged values as one JSON string; this runs only when no
                // JSONException reached the outer catch.
                saveSettings();
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serialises the object into a JSON string with the same key names the JSON constructor reads
	 * and stores it under PREF_SETTINGS. Each section has its own try block so one failing put
	 * does not drop the later sections.
	 */
	public void saveSettings() { 
		JSONObject jsonSettings = new JSONObject();

        JSONObject storeData = new JSONObject();
        try {
            // StoreData comes from the market preferences, not from fields, because the JSON
            // constructor keeps those values only in preferences.
            storeData.put("Version", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_MARKET_VERSION",0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            storeData.put("URL", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_MARKET_URL", null));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonSettings.put("StoreData", storeData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A null group list is saved as an empty UACGroups object, while an empty list gives an
        // empty Items array.
        JSONObject uacGroups = new JSONObject();
        if (m_uacGroups != null) {
            JSONArray items = new JSONArray();
            for (UACGroup uacgroup : m_uacGroups) {
                items.put(uacgroup.toJSON());
            }
            try {
                uacGroups.put("Items", items);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            jsonSettings.put("UACGroups", uacGroups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		// JSONObject.put with a null value removes the key, so null URLs and strings are simply
		// absent from the stored JSON.
		try {
			jsonSettings.put("SendTestpush",m_iSendTestPush);
			jsonSettings.put("AcceptPayPal",m_iAcceptPayPal);
			jsonSettings.put("AcceptCreditCard",m_iAcceptCreditCard);
			jsonSettings.put("RadioStreamURL",m_strStreamURL);
			jsonSettings.put("SplashBrandingTimeStamp", m_iSplashBrandingTimeStamp);
			jsonSettings.put("SplashBrandingURL", m_strSplashBrandingURL);
			
			jsonSettings.put("Abholdienst", m_iAbholdienst);
			jsonSettings.put("AcceptTobitCard", m_iAcceptTobitCard);
			jsonSettings.put("FacebookConnect", m_iFacebookConnect);
			jsonSettings.put("PushConfirm", m_iPushConfirm);
			jsonSettings.put("PushNews", m_iPushNews);
            jsonSettings.put("PushEvents", m_iPushEvents);
			jsonSettings.put("SkipAccountCheck",m_iSkipAccountCheck);

			jsonSettings.put("OrderTypeID", m_iOrderTypeId);
			jsonSettings.put("OrderModeID", m_iOrderModeId);
			jsonSettings.put("SplashTimeStamp", m_iSplashTimeStamp);
			jsonSettings.put("SplashURL", m_strSplashURL);
			jsonSettings.put("TickerImageTimeStamp", m_iTickerBackgroundImageTimeStamp);
			jsonSettings.put("TickerImageURL", m_strTickerBackgroundImageURL);
            jsonSettings.put("DisablePayByApp", m_diablePayByApp ? 1 : 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // Joins the list with pipes, the inverse of the split in the JSON constructor:
        // ["Street","Zip"] becomes "Street|Zip"; a null or empty list leaves the string null, so
        // the key is omitted.
        String orderAdressFields = null;
        if (m_sOrderAddressFields != null) {
            for (int i = 0; i<m_sOrderAddressFields.size(); i++ ) {

                String splitter = "";
                // The first element initialises the string so the concatenation does not start
                // from null and produce a "null" prefix.
                if (i == 0) {
                    orderAdressFields = "";
                } else {
                    splitter = "|";
                }
                orderAdressFields += splitter + m_sOrderAddressFields.get(i);
            }
        }
        try {
            jsonSettings.put("OrderAddressFields", orderAdressFields);
            jsonSettings.put("OrderPickupTime", m_sOrderPickUpTimes);
            jsonSettings.put("LocationPersonID", m_strLocationPersonID);

            jsonSettings.put("PrePaid", m_bPrePaid ? 1 : 0);

            jsonSettings.put("AllowGoogleAnalytics", m_allowGoogleAnalytics ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_SETTINGS", jsonSettings.toString());
	}
	
	/**
	 * Compares only the three push flags; a null argument counts as unchanged. For example, news 1
	 * here and 0 in the other object returns true.
	 */
	public boolean hasPushChanged(Settings _otherSettings) {
		boolean bReturn = false;
		
		if (_otherSettings != null) {

			if ((m_iPushNews != _otherSettings.getPushNews()) 
					|| (m_iPushEvents != _otherSettings.getUsePushEvents())
					|| (m_iPushConfirm != _otherSettings.getPushConfirm())) {
				bReturn = true;
			}
		}
		
		return bReturn;
		
	}
	
	public int getAbholdienst() {
		return m_iAbholdienst;
	}
	
	public int getAcceptsTobitCard() {
		return m_iAcceptTobitCard;
	}

	public int getFacebookConnect() {
		return m_iFacebookConnect;
	}
	
	public void setUsePushConfirm(int _iUsePush) {
		m_iPushConfirm = _iUsePush;
	}
	
	public int getPushConfirm() {
		return m_iPushConfirm;
	}

	public void setUsePushNews(int _iUsePush) {
		m_iPushNews = _iUsePush;
	}
	public int getPushNews() {
		return m_iPushNews;
	}

	public void setUsePushEvents(int _iUsePush) {
		m_iPushEvents = _iUsePush;
	}

	public int getUsePushEvents() {
		return m_iPushEvents;
	}
	
	public int getSkipAccountCheck() {
		return m_iSkipAccountCheck;
	}

	public int getOrderTypeId() {
		return m_iOrderTypeId;
	}

	public int getOrderModeId() {
		return m_iOrderModeId;
	}

	public int getSplashTimeStamp() {
		return m_iSplashTimeStamp;
	}
	public String getSplashURL() {
		return m_strSplashURL;
	}

	public int getTickerBackgroundImageTimeStamp() {
		return m_iTickerBackgroundImageTimeStamp;
	}
	public String getTickerBackgroundImageURL() {
		return m_strTickerBackgroundImageURL;
	}
	
	/**
	 * Builds the three push flags under the same keys used in the settings JSON; returns null
	 * instead of a partial object if a put fails.
	 */
	public JSONObject pushSettingsToJSON() {
        Logger.enter();

        JSONObject object = null;
		
		try {
			object = new JSONObject();
			
			object.put("PushNews", m_iPushNews);
            object.put("PushEvents", m_iPushEvents);
			object.put("PushConfirm", m_iPushConfirm);
			
		} catch (JSONException e) {
			object = null;
			e.printStackTrace();
		}
		
		return object;
	}
	
	
	
    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor
     * and newArray only allocates.
     */
    public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
        public Settings createFromParcel(Parcel in) { 
        	return new Settings(in); 
        }
        
        public Settings[] newArray(int size) {
            return new Settings[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must mirror the Parcel constructor exactly, including the -1 count for a null group
	 * list and booleans written as single bytes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(m_iAbholdienst);
		dest.writeInt(m_iAcceptTobitCard);
		dest.writeInt(m_iFacebookConnect);
		dest.writeInt(m_iPushConfirm);
		dest.writeInt(m_iPushNews);
		dest.writeInt(m_iPushEvents);
		dest.writeInt(m_iSkipAccountCheck);

		dest.writeInt(m_iOrderTypeId);
		dest.writeInt(m_iOrderModeId);

		dest.writeInt(m_iSplashTimeStamp);
		dest.writeString(m_strSplashURL);
		dest.writeInt(m_iTickerBackgroundImageTimeStamp);
		dest.writeString(m_strTickerBackgroundImageURL);

		dest.writeInt(m_iSplashBrandingTimeStamp);
        dest.writeString(m_strSplashBrandingURL);
        
        dest.writeInt(m_iAcceptPayPal);

        dest.writeInt(m_iSendTestPush);
        dest.writeInt(m_iAcceptCreditCard);
        dest.writeInt(m_iIsAdmin);
        dest.writeString(m_strStreamURL);
        // Writes -1 for a null list so the reader can restore null instead of an empty list.
        dest.writeInt(m_uacGroups != null ? m_uacGroups.size() : -1);
        if (m_uacGroups != null) {
            for (UACGroup group : m_uacGroups) {
                dest.writeInt(group.getGroupID());
                dest.writeString(group.getGroupName());
                dest.writeByte((byte) (group.isActive() ? 1 : 0));
            }
        }
        dest.writeByte((byte) (m_diablePayByApp ? 1 : 0));
        // writeStringList encodes a null list, and createStringArrayList on the reading side
        // restores it as null.
        dest.writeStringList(m_sOrderAddressFields);
        dest.writeString(m_sOrderPickUpTimes);
        dest.writeString(m_strLocationPersonID);
        dest.writeByte((byte) (m_bPrePaid ? 1 : 0));
        dest.writeByte((byte) (m_allowGoogleAnalytics ? 1 : 0));
	}

	public String getStreamURL() {
		return m_strStreamURL;
	}

	public void setStreamURL(String _strStreamURL) {
		m_strStreamURL = _strStreamURL;
	}
	
	/**
	 * Any nonzero value counts as admin, unlike the payment getters that require exactly 1.
	 */
	public boolean isAdmin() {
		return (m_iIsAdmin != 0);
	}
	
	public void setIsAdmin(boolean _bIsAdmin) {
		m_iIsAdmin = (_bIsAdmin == false ? 0 : 1);
	}

	public int getSplashBrandingTimeStamp() {
		return m_iSplashBrandingTimeStamp;
	}

	public void setSplashBrandingTimeStamp(int _iSplashBrandingTimeStamp) {
		m_iSplashBrandingTimeStamp = _iSplashBrandingTimeStamp;
	}

	public String getSplashBrandingURL() {
		return m_strSplashBrandingURL;
	}

	public void setSplashBrandingURL(String _strSplashBrandingURL) {
		m_strSplashBrandingURL = _strSplashBrandingURL;
	}
	
	/**
	 * Only 1 counts as accepted; any other value such as 2 reads as false.
	 */
	public boolean getAcceptPayPal() {
		return (m_iAcceptPayPal == 1);
	}
	
	public void setAcceptPayPal(boolean _bAcceptPayPal) {
		m_iAcceptPayPal = _bAcceptPayPal ? 1 : 0;
	}

    public boolean acceptCreditCard() {
        return (m_iAcceptCreditCard == 1);
    }

	public int getSendTestPush() {
		return m_iSendTestPush;
	}

    /**
     * Non-static inner class, so each instance is created within a Settings object. The
     * constructor forces group 1 inactive on API level 11 (Honeycomb) and above and group 11121
     * always, but setActive can still change the flag afterwards.
     */
    public class UACGroup {
        private int m_groupID;
        private String m_groupName;
        private boolean m_active = true;

        public UACGroup(int _id, String _name, boolean _active) {
            m_groupID = _id;
            m_groupName = _name;
            m_active = _active;
            if (m_groupID == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                m_active = false;
            }
            if (m_groupID == 11121) {
                m_active = false; // Gruppe 11121 ist immer deaktiviert
            }
        }
        public int getGroupID() {
            return m_groupID;
        }
        public String getGroupName() {
            return m_groupName;
        }
        public void setActive(boolean _active) {
            m_active = _active;
        }
        public boolean isActive() {
            return m_active;
        }

        /**
         * Writes GroupID, Name and Active, the keys the JSON constructor reads from each Items
         * entry; a null name removes the Name key.
         */
        public JSONObject toJSON() {
            JSONObject retval = new JSONObject();

            try {
                retval.put("GroupID", m_groupID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retval.put("Name", m_groupName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                retval.put("Active", m_active);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return retval;
        }
    }

    /**
     *
     * @param _groupID welchen Gruppe soll getestet werden
     * @param _name welchen Name soll getestet werden
     * @return true wenn die Gruppe ID  oder der Name gefunden wurden.
     */
    public boolean isInUACGroup(int _groupID, String _name) {
        // Always false unless the LoginManager reports a Facebook login. A group matches by ID or
        // by exact name, so isInUACGroup(5, "x") is true for a group with ID 5 whatever its name;
        // the active flag is not checked.
        boolean retval = false;

        if (LoginManager.getInstance().isFBLoggedIn()) {
            if (m_uacGroups != null && m_uacGroups.size() > 0) {
                for (UACGroup group : m_uacGroups) {
                    if (group.getGroupID() == _groupID || group.getGroupName().equals(_name)) {
                        retval = true;
                        break;
                    }
                }
            }
        }

        return retval;
    }

    /**
     * liefert die aktuellen Gruppen
     */
    public ArrayList<UACGroup> getUACGroups() {
        // Returns the live list, so changes by the caller alter this object's groups and what
        // saveSettings and writeToParcel write.
        return m_uacGroups;
    }

    /**
     *
     * @return true if the flag for disable mobile payment is set in settings
     */
    public boolean hasDisablePayByApp() {
        return m_diablePayByApp;
    }

    /**
     * takes over the active state of the given UACgroups for the known groups with the same ID
     * @param _groups a List of UACgroups with their active state
     */
    public void setUACGroupsActive(ArrayList<UACGroup> _groups) {
        // For each given group, finds the first known group with the same ID and copies its active
        // flag; IDs not present locally are ignored and no groups are added. Work grows with the
        // product of both list sizes.
        if (_groups != null && _groups.size() > 0) {
            if (m_uacGroups != null && m_uacGroups.size() > 0) {
                for (int i=0; i<_groups.size(); i++) {
                    for (int j=0; j<m_uacGroups.size(); j++) {
                        if (_groups.get(i).getGroupID() == m_uacGroups.get(j).getGroupID()) {
                            Logger.e("UAC Setting: "+ m_uacGroups.get(j).getGroupID()+" "+_groups.get(i).isActive());
                            m_uacGroups.get(j).setActive(_groups.get(i).isActive());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * return a List with additional options for the adress in the checkout process
     */
    public ArrayList<String> getOrderAddressFields() {
        return m_sOrderAddressFields;
    }

    /**
     * return a String with additonal options for the Pickup Time in the checkout process
     */
    public String getOrderPickUpTimes() {
        return m_sOrderPickUpTimes;
    }

    /**
     * return a String with the LocationPersonID
     */
    public String getLocationPersonID() {
        return m_strLocationPersonID;
    }

    /**
     * return if you must prepay all
     */
    public boolean isPrePaid() {
        return m_bPrePaid;
    }

    /**
     * build a List of all enabled UACGroups
     * @return all enabled UACGroupds in a List
     */
    public ArrayList<Integer> getEnabledUACGroupIDs() {
        // Returns a new list in group order, empty rather than null when there are no groups or
        // none is active.
        ArrayList<Integer> retval = new ArrayList<Integer>();

        if (m_uacGroups != null && m_uacGroups.size() > 0) {
            for (UACGroup group : m_uacGroups) {
                if (group.isActive()) {
                    retval.add(group.getGroupID());
                }
            }
        }

        return retval;
    }
}
