package com.Renrivo.android.slitte.manager;

import android.text.TextUtils;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

import java.util.HashMap;
import java.util.Locale;

/**
 * Ordnet den Icon-Namen der Tapps (z.B. "activecards", "icons/ticker.png") die Drawables der App zu.
 */
public enum TabResourceManager
{
	INSTANCE;

	private final HashMap<String, Integer> m_hmResourceIds = new HashMap<String, Integer>();

	public static TabResourceManager getInstance()
	{
		return INSTANCE;
	}

	/** @return Drawable-ID zum Icon-Namen, das App-Icon wenn es kein passendes Drawable gibt */
	public synchronized int getBackgroundIconResourceIdByIconName(String _strIconName)
	{
		// The cache is keyed by the normalized name, so "icons/ticker.png" and "ticker" share one
		// entry.
		String strName = toResourceName(_strIconName);
		if (strName == null)
		{
			return R.drawable.icon_96x96;
		}

		Integer iResId = m_hmResourceIds.get(strName);
		if (iResId == null)
		{
			iResId = SlitteApp.getAppContext().getResources().getIdentifier(strName, "drawable", SlitteApp.getAppContext().getPackageName());
			// getIdentifier returns 0 when there is no match. The app icon fallback is cached too,
			// so misses are not looked up again.
			if (iResId == 0)
			{
				iResId = R.drawable.icon_96x96;
			}
			m_hmResourceIds.put(strName, iResId);
		}
		return iResId;
	}

	/** Pfad und Endung entfernen, in einen gültigen Ressourcennamen umwandeln */
	private static String toResourceName(String _strIconName)
	{
		if (TextUtils.isEmpty(_strIconName))
		{
			return null;
		}

		// For example, "icons/My-Icon.PNG" gives "My-Icon", then "my_icon".
		String strName = _strIconName.substring(_strIconName.lastIndexOf('/') + 1);
		int iDot = strName.lastIndexOf('.');
		// With iDot > 0, a name like ".x" keeps its dot. It becomes "_x" and is then rejected.
		if (iDot > 0)
		{
			strName = strName.substring(0, iDot);
		}
		// Locale.ROOT keeps the lowercasing independent of the device language.
		strName = strName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
		// Ressourcennamen beginnen mit einem Buchstaben
		return (strName.length() > 0 && Character.isLetter(strName.charAt(0))) ? strName : null;
	}
}
