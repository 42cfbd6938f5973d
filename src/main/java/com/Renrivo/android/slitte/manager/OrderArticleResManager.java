/*
 * Enum singleton holding the basket and the state of the order in progress. Basket keys map to
 * lists of Article objects, and the LinkedHashMap keeps the order in which they were added. A
 * successful send through setOrderSendOK(true) copies the basket into the last order, increments
 * the order counter and clears the basket. addLastOrderToOrder copies those items back and records
 * the counter in m_iLastOrderKey, which clearOrder resets to -1. Order type, address, offered
 * times with the selected time and radio button, and table number are kept in memory; the name
 * lives in preferences and the comment in a private file. resetResources restores the in-memory
 * fields but leaves m_iLastOrderNumber, the preferences and the file untouched.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.view.View;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.OrderServiceAdapter;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.TKWYAddress;
import com.Renrivo.android.slitte.data.model.TKWYTime;
import com.Renrivo.android.slitte.events.OnTKWYServiceSelectedEvent;
import com.Renrivo.android.slitte.utils.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Warenkorb und Zustand der laufenden Bestellung.
 * Der Warenkorb ordnet dem JSON eines Artikels (Artikel + gewählte Optionen) die Liste der bestellten Exemplare zu.
 */
public enum OrderArticleResManager
{
	/**
	 * getInstance always returns this one constant, so every caller shares the state below.
	 */
	INSTANCE;

	/**
	 * The file is stored in the app's private files directory.
	 */
	private static final String COMMENT_FILE = "orderComments.txt";

	/**
	 * Each value lists the ordered items for one key. A list can become empty and stay in the map
	 * until cleanUpOrder or clearOrder removes it.
	 */
	private final LinkedHashMap<String, ArrayList<Article>> m_lhmOrderList = new LinkedHashMap<String, ArrayList<Article>>();

	/** zuletzt gesendete Bestellung */
	private final LinkedHashMap<String, ArrayList<Article>> m_lhmLastOrder = new LinkedHashMap<String, ArrayList<Article>>();
	/**
	 * Changed only in setOrderSendOK(true), where it is incremented. resetResources does not reset
	 * it.
	 */
	private int m_iLastOrderNumber = 0;
	/** Nummer der letzten Bestellung, wenn der Warenkorb aus ihr gefüllt wurde, sonst -1 */
	private int m_iLastOrderKey = -1;

	private boolean m_bBasketShowMode = false;
	private boolean m_bOrderSendOk = false;

	private Globals.eTKWYOrderTypes m_eTKWYOrderType = null;
	private Globals.eTKWYOrderTypes m_eDeliveryServiceOrderType = null;

	private TKWYAddress m_tkwyAddress = null;
	private JSONObject m_jsonTKWYData = null;
	private ArrayList<TKWYTime> m_alTKWYTimes = null;
	private TKWYTime m_selectedTime = null;
	/**
	 * This is the checked button view from the time selection screen; setTKWYTimes and
	 * resetResources clear it.
	 */
	private View m_vRadioButton = null;

	/**
	 * Null means the value has not been loaded yet; getTableNumber then reads it from preferences.
	 */
	private String m_strTableNumber = null;

	private OrderServiceAdapter m_osaAdapter = null;
	private OnTKWYServiceSelectedEvent m_serviceSelectedEvent = null;

	public static OrderArticleResManager getInstance()
	{
		return INSTANCE;
	}

	// ---------- Warenkorb ----------

	public LinkedHashMap<String, ArrayList<Article>> getOrderList()
	{
		return m_lhmOrderList;
	}

	/** entfernt leere Einträge */
	public void cleanUpOrder()
	{
		// Entries are removed through the iterator, which is how a map can be shrunk while it is
		// being traversed.
		Iterator<Map.Entry<String, ArrayList<Article>>> it = m_lhmOrderList.entrySet().iterator();
		while (it.hasNext())
		{
			ArrayList<Article> alArticles = it.next().getValue();
			if (alArticles == null || alArticles.isEmpty())
			{
				it.remove();
			}
		}
	}

	/**
	 * Leert den Warenkorb.
	 * @param _lArticleAreaId -1: alles; sonst bleiben nur die Artikel dieses Bereichs
	 */
	public void clearOrder(long _lArticleAreaId)
	{
		Logger.enter();

		// -1 empties the whole basket. For any other id, an entry's area is judged by its first
		// article only. For area 5, an entry whose first article has area 3 is removed, as is any
		// null or empty list.
		if (_lArticleAreaId == -1L)
		{
			m_lhmOrderList.clear();
		}
		else
		{
			Iterator<Map.Entry<String, ArrayList<Article>>> it = m_lhmOrderList.entrySet().iterator();
			while (it.hasNext())
			{
				ArrayList<Article> alArticles = it.next().getValue();
				if (alArticles == null || alArticles.isEmpty() || alArticles.get(0).getArticleAreaId() != _lArticleAreaId)
				{
					it.remove();
				}
			}
		}
		// Every clear ends the link between the basket and the last order.
		m_iLastOrderKey = -1;
	}

	public boolean getBasketShowMode()
	{
		return m_bBasketShowMode;
	}

	public void setBasketShowMode(boolean _bShowMode)
	{
		m_bBasketShowMode = _bShowMode;
	}

	// ---------- letzte Bestellung ----------

	/**
	 * Legt die Artikel der zuletzt gesendeten Bestellung in den Warenkorb.
	 * @param _bReplaceOrder true: der bisherige Warenkorb wird vorher geleert
	 */
	public void addLastOrderToOrder(boolean _bReplaceOrder)
	{
		Logger.enter();

		if (_bReplaceOrder)
		{
			m_lhmOrderList.clear();
		}

		// Without a replace, items are merged: if key K already holds 2 items and the last order
		// holds 1 item for K, K ends up with 3.
		for (Map.Entry<String, ArrayList<Article>> entry : m_lhmLastOrder.entrySet())
		{
			ArrayList<Article> alArticles = m_lhmOrderList.get(entry.getKey());
			if (alArticles == null)
			{
				alArticles = new ArrayList<Article>();
				m_lhmOrderList.put(entry.getKey(), alArticles);
			}
			for (Article article : entry.getValue())
			{
				// Each item is added as a new Article built from the stored one, not as the stored
				// object itself.
				alArticles.add(new Article(article));
			}
		}

		// If the last order is empty, m_iLastOrderKey keeps whatever value it had before.
		if (!m_lhmLastOrder.isEmpty())
		{
			m_iLastOrderKey = m_iLastOrderNumber;
		}
	}

	public int getLastOrderKey()
	{
		return m_iLastOrderKey;
	}

	public void setLastOrderKey(int _iKey)
	{
		m_iLastOrderKey = _iKey;
	}

	// ---------- Senden ----------

	public boolean getOrderSendOk()
	{
		return m_bOrderSendOk;
	}

	/** true: Bestellung wurde angenommen; der Warenkorb wird zur letzten Bestellung und geleert */
	public void setOrderSendOK(boolean _bOk)
	{
		m_bOrderSendOk = _bOk;

		// Passing false only stores the flag. Passing true with an empty basket also only sets the
		// flag, without taking a snapshot or changing the counter.
		if (_bOk && !m_lhmOrderList.isEmpty())
		{
			// The previous last order is replaced, not merged.
			m_lhmLastOrder.clear();
			for (Map.Entry<String, ArrayList<Article>> entry : m_lhmOrderList.entrySet())
			{
				ArrayList<Article> alCopy = new ArrayList<Article>();
				for (Article article : entry.getValue())
				{
					alCopy.add(new Article(article));
				}
				m_lhmLastOrder.put(entry.getKey(), alCopy);
			}
			// The counter is incremented before clearOrder sets m_iLastOrderKey to -1. After the
			// third successful send the counter is 3, and a later addLastOrderToOrder sets the key
			// to 3.
			m_iLastOrderNumber++;
			clearOrder(-1L);
		}
	}

	// ---------- Bestellart ----------

	public Globals.eTKWYOrderTypes getTKWYOrderType()
	{
		return m_eTKWYOrderType;
	}

	public void setOrderType(Globals.eTKWYOrderTypes _eType)
	{
		m_eTKWYOrderType = _eType;
	}

	public Globals.eTKWYOrderTypes getDeliveryServiceOrderType()
	{
		return m_eDeliveryServiceOrderType;
	}

	public void setDeliveryServiceOrderType(Globals.eTKWYOrderTypes _eType)
	{
		m_eDeliveryServiceOrderType = _eType;
	}

	// ---------- Adresse, Name, Bemerkung, Tisch ----------

	public TKWYAddress getTKWYAddress()
	{
		return m_tkwyAddress;
	}

	public void setTKWYAddress(TKWYAddress _address)
	{
		m_tkwyAddress = _address;
	}

	/** Adresse vollständig (Name, Straße, Ort) */
	public boolean addressValidation()
	{
		// A null address counts as not valid.
		return m_tkwyAddress != null && !m_tkwyAddress.isNotComplete();
	}

	/** Name aus dem Eingabefeld, wird für die nächste Bestellung gespeichert */
	public String getEditTextName()
	{
		// Returns "" when no name has been saved.
		return Preferences.getPreference(SlitteApp.getAppContext(), "tkwy_name", "");
	}

	public void setTKWYName(String _strName)
	{
		Preferences.setPreference(SlitteApp.getAppContext(), "tkwy_name", _strName);
	}

	/** Bemerkung zur Bestellung, in orderComments.txt gespeichert */
	public void setComment(String _strComment)
	{
		try
		{
			// MODE_PRIVATE overwrites the whole file each time, and a null comment is written as
			// an empty file. Exceptions are printed and swallowed.
			FileOutputStream out = SlitteApp.getAppContext().openFileOutput(COMMENT_FILE, Context.MODE_PRIVATE);
			out.write((_strComment != null ? _strComment : "").getBytes("UTF-8"));
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getComment()
	{
		try
		{
			// If the file has never been written, the result is "". The bytes are collected in
			// 1024-byte chunks and decoded as UTF-8 only at the end, so a multi-byte character
			// split across two chunks is still decoded correctly.
			FileInputStream in = SlitteApp.getAppContext().openFileInput(COMMENT_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int iRead;
			while ((iRead = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, iRead);
			}
			in.close();
			return out.toString("UTF-8");
		}
		catch (FileNotFoundException e)
		{
			return "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * @param _strTableNumber Tischnummer der Bestellung ("0": kein Tisch)
	 * @param _bPersist true: auch für die nächsten Bestellungen merken
	 */
	public void saveTableNumber(String _strTableNumber, boolean _bPersist)
	{
		// Without persisting, the value lives only in memory. After resetResources, getTableNumber
		// falls back to the last persisted value.
		m_strTableNumber = _strTableNumber;
		if (_bPersist)
		{
			Preferences.setPreference(SlitteApp.getAppContext(), "PREF_ORDER_TABLE_NUMBER", _strTableNumber);
		}
	}

	public String getTableNumber()
	{
		// If the stored preference is also missing, the field stays null and the lookup is
		// repeated on every call.
		if (m_strTableNumber == null)
		{
			m_strTableNumber = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_ORDER_TABLE_NUMBER", null);
		}
		return m_strTableNumber;
	}

	// ---------- Lieferdienst / TKWY ----------

	/** Antwortdaten des Lieferdienstes zur laufenden Bestellung (für TKWYData) */
	public JSONObject getTKWYData()
	{
		return m_jsonTKWYData;
	}

	public void setTKWYData(JSONObject _jsonData)
	{
		m_jsonTKWYData = _jsonData;
	}

	public ArrayList<TKWYTime> getTKWYTimes()
	{
		return m_alTKWYTimes;
	}

	public void setTKWYTimes(ArrayList<TKWYTime> _alTimes)
	{
		// A new list drops the previous choice and button, so a selection is never carried over to
		// a different set of times.
		m_alTKWYTimes = _alTimes;
		m_selectedTime = null;
		m_vRadioButton = null;
	}

	/** gewählte Zeit; ohne Auswahl die erste angebotene */
	public TKWYTime getSelectedTime()
	{
		// The first-time fallback is only returned, not stored, so m_selectedTime stays null until
		// set explicitly.
		if (m_selectedTime == null && m_alTKWYTimes != null && !m_alTKWYTimes.isEmpty())
		{
			return m_alTKWYTimes.get(0);
		}
		return m_selectedTime;
	}

	public void setSelectedTime(TKWYTime _time)
	{
		m_selectedTime = _time;
	}

	/** gewählter Radiobutton der Zeitauswahl (Tag: TKWYTime) */
	public View getRadioButton()
	{
		return m_vRadioButton;
	}

	public void setRadioButton(View _vRadioButton)
	{
		m_vRadioButton = _vRadioButton;
	}

	public OrderServiceAdapter getOrderServiceAdapter()
	{
		return m_osaAdapter;
	}

	public void setOrderServiceAdapter(OrderServiceAdapter _adapter)
	{
		m_osaAdapter = _adapter;
	}

	public OnTKWYServiceSelectedEvent getServiceSelectedEventStack()
	{
		return m_serviceSelectedEvent;
	}

	public void setServiceSelectedEventStack(OnTKWYServiceSelectedEvent _event)
	{
		m_serviceSelectedEvent = _event;
	}

	/** gewählte Ausgabestelle (Service), 0 ohne Auswahl */
	public int getPlaceID()
	{
		// The place comes from the stored service-selected event, or 0 when no event is stored.
		return m_serviceSelectedEvent != null ? m_serviceSelectedEvent.getPlaceID() : 0;
	}

	// ---------- Zurücksetzen ----------

	public void resetResources()
	{
		Logger.enter();

		m_lhmOrderList.clear();
		m_lhmLastOrder.clear();
		m_iLastOrderKey = -1;
		m_bBasketShowMode = false;
		m_bOrderSendOk = false;
		m_eTKWYOrderType = null;
		m_eDeliveryServiceOrderType = null;
		m_tkwyAddress = null;
		m_jsonTKWYData = null;
		m_alTKWYTimes = null;
		m_selectedTime = null;
		m_vRadioButton = null;
		m_strTableNumber = null;
		m_osaAdapter = null;
		m_serviceSelectedEvent = null;
	}
}
