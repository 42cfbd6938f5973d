package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.data.model.News;

import java.util.ArrayList;

/**
 * Zwischenspeicher der geladenen Ticker-Einträge.
 */
public enum TickerResManager
{
	INSTANCE;

	private ArrayList<News> m_alTickerData = null;

	public static TickerResManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized ArrayList<News> getTickerData()
	{
		return m_alTickerData;
	}

	public synchronized void setTickerData(ArrayList<News> _alTickerData)
	{
		m_alTickerData = _alTickerData;
	}

	public synchronized void clearCache()
	{
		m_alTickerData = null;
	}
}
