package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Location;
import com.Renrivo.android.slitte.utils.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the accounting information (type, login name, password hash and card RFID) that is sent
 * along with payment requests.
 */
public class AccountingData {

	private int m_iAccountingTypeId = 0;

	private String m_strLoginName = null;

	private String m_strCardRFID = null;

	private String m_strPasswordMD5 = null;

	/**
	 * Basic constructor, that sets the fields to default / null values.
	 */
	public AccountingData() {
		m_iAccountingTypeId = 0;
		m_strLoginName = null;
		m_strCardRFID = null;
		m_strPasswordMD5 = null;
	}

	/**
	 * Constructs a AccountingData object from a Location object.
	 * 
	 * @param _location
	 *            A Location object providing the accounting type id and the login name
	 */
	public AccountingData(Location _location) {
		m_iAccountingTypeId = _location.getAccountingTypeId();
		m_strLoginName = _location.getTobitNetName();//user.mail || tobit.net name
	}

	/**
	 * Returns the accounting type id.
	 * 
	 * @return An int.
	 */
	public int getAccountingTypeId() {
		return m_iAccountingTypeId;
	}

	/**
	 * Sets the accounting type id.
	 * 
	 * @param _iAccountingTypeId
	 *            Int value.
	 */
	public void setAccountingTypeId(int _iAccountingTypeId) {
		m_iAccountingTypeId = _iAccountingTypeId;
	}

	/**
	 * Returns the login name (E-Mail).
	 * 
	 * @return A String object.
	 */
	public String getLoginName() {
		return m_strLoginName;
	}

	/**
	 * Sets the login name (E-Mail)
	 * 
	 * @param _strLoginName
	 *            String value.
	 */
	public void setLoginName(String _strLoginName) {
		m_strLoginName = _strLoginName;
	}

	/**
	 * Returns the card RFID.
	 * 
	 * @return A String object.
	 */
	public String getCardRFID() {
		return m_strCardRFID;
	}

	/**
	 * Sets the card RFID.
	 * 
	 * @param _strCardRFID
	 *            String value.
	 */
	public void setCardRFID(String _strCardRFID) {
		m_strCardRFID = _strCardRFID;
	}

	/**
	 * Returns the password. Notice: there is no check whether the password is MD5 encrypted or not!
	 * 
	 * @return A String object.
	 */
	public String getPassword() {
		return m_strPasswordMD5;
	}

	/**
	 * Sets the password.
	 * 
	 * @param _strPassword
	 *            String value.
	 */
	public void setPassword(String _strPassword) {
		m_strPasswordMD5 = _strPassword;
	}

	/**
	 * Returns a JSON object for AccountingData request with login. Test if user is logged in
	 * (loginname and password are set) if so, add it to all.
	 * 
	 * If user is not logged in add AccountingTypeID in any case, add the following information to
	 * complete AccountingObject: When payment via server is requested the accounting object must
	 * contain LoginName and PasswordHash in any case
	 * 
	 * If we are the Pro version override the default values for loginName or CardRFID. Like this we
	 * have the possibility to use the Kiosk mode.
	 * 
	 * @return A JSONObject, or null in case of a JSONException.
	 */
	public JSONObject toJSON() {
		JSONObject json;
		try {
			json = new JSONObject();
			json.put("AccountingTypeID", m_iAccountingTypeId);

			// Outside the Pro version, or in Pro when the kiosk preference enables net payment,
			// the request carries LoginName and PasswordHash. Otherwise it carries a card RFID or
			// the stored person id.
			if (!SlitteApp.isSlittePro() || 
				(boolean) Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode",
												    false)) {
				// The stored person id replaces the login name only when neither login name nor
				// password is set and person data exists. If either one is set, both are sent as
				// they are.
				if (m_strLoginName != null || m_strPasswordMD5 != null || SlitteApp.getPersonData() == null) {
					json.put("LoginName", m_strLoginName);
				} else {
					json.put("LoginName", SlitteApp.getPersonData().getPersonId());
				}
				// JSONObject.put with a null value removes the key, so a null password or login
				// name is left out of the request rather than sent as null.
				json.put("PasswordHash", m_strPasswordMD5);
			} else {
				// A non-empty card RFID wins. Without person data the RFID is put even when it is
				// null or empty, because && binds tighter than ||.
				if (m_strCardRFID != null && !m_strCardRFID.isEmpty() 
						|| SlitteApp.getPersonData() == null) {
					json.put("CardRFID", m_strCardRFID);
				} else {
					json.put("LoginName", SlitteApp.getPersonData().getPersonId());
				}
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, so callers must handle a null result.
		return null;
	}
}
