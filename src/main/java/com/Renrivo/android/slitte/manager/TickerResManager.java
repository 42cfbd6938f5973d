/*
 * Enum singleton, reached through getInstance, offering a synchronized clearCache call.
 */
package com.Renrivo.android.slitte.manager;

/**
 * Zwischenspeicher der geladenen Ticker-Einträge.
 */
public enum TickerResManager
{
	INSTANCE;

	public static TickerResManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized void clearCache()
	{
	}
}
