/*
 * Reads a terminal profile ID and a cash payment card value out of a server JSON response, taking
 * them from a nested TerminalProfileData object when one is present and otherwise only the ID from
 * the top level; a JSONException is printed and leaves the affected fields null.
 */
package com.Renrivo.android.slitte.network.data;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;

import org.json.JSONException;
import org.json.JSONObject;

public class TerminalProfileData {

	private String m_strTerminalProfileId = null;
	
	private String m_strCashPaymentCard = null;

	public TerminalProfileData(JSONObject _jsonResponse) {
		Logger.enter();
		if (m_strTerminalProfileId == null) {
			// The nested object wins only if it exists and is not JSON null; the fallback branch
			// never sets the cash payment card, so it stays null there.
			if (_jsonResponse != null && _jsonResponse.has("TerminalProfileData")
					&& !_jsonResponse.isNull("TerminalProfileData")) {
				try {
					JSONObject jsonTerminalProfileData = _jsonResponse
							.getJSONObject("TerminalProfileData");
    				if (jsonTerminalProfileData != null
    						&& jsonTerminalProfileData.has("CashPaymentCard")) {
    					m_strCashPaymentCard = jsonTerminalProfileData.getString("CashPaymentCard");
    				}
    				if (jsonTerminalProfileData != null
    						&& jsonTerminalProfileData.has("TerminalProfileID")) {
    					m_strTerminalProfileId = jsonTerminalProfileData.getString("TerminalProfileID");
    				}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				if (_jsonResponse != null && _jsonResponse.has("TerminalProfileID")) {
					try {
						m_strTerminalProfileId = _jsonResponse.getString("TerminalProfileID");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public String getCashPaymentCard() {
		return m_strCashPaymentCard;
	}
	
	public String getTerminalProfileId() {
		// Outside the Pro build this returns null even when an ID was parsed.
		if( SlitteApp.isSlittePro() )
			return m_strTerminalProfileId;
		else
			return null;
	}
}
