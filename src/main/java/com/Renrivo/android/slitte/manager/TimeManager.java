package com.Renrivo.android.slitte.manager;

/**
 * Liefert die aktuelle UTC-Zeit in Sekunden seit 1970 (Uhr des Geräts).
 */
public enum TimeManager
{
	INSTANCE;

	public static TimeManager getInstance()
	{
		return INSTANCE;
	}

	public Long getUTCTime()
	{
		// Integer division truncates: 1999 ms gives 1.
		return System.currentTimeMillis() / 1000L;
	}
}
