/*
 * Derives lighter shades of the app's Percent100 color by blending each channel toward white by a
 * given share.
 */
package com.Renrivo.android.slitte.manager;

import android.graphics.Color;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;

public class ColorManager 
{
	/**
	 * Read once in the static block on the class's first use, which needs SlitteApp's app context
	 * to be available.
	 */
	private static int m_100Percent;
	
	// Static Block fuer statische Felder
	static 
	{
		m_100Percent = SlitteApp.getAppContext().getResources().getColor(R.color.Percent100);
	}
	
	public static int get100Percent()
	{
		return m_100Percent;
	}
	
	public static int get80Percent()
	{
		return calculateColor(0.8f);
	}
	
	public static int get60Percent()
	{
		return calculateColor(0.6f);
	}
	
	/**
	 * Each channel becomes 255 - (255 - c) * p, truncated; red 64 at 0.8 gives 255 - 152 = 103.
	 * Alpha is dropped, since Color.rgb always returns an opaque color.
	 */
	private static int calculateColor(float _percent)
	{
		// Farbanteile der Grundfarbe
		int red = (m_100Percent & 0x00FF0000) >> 16;
		int green = (m_100Percent & 0x0000FF00) >> 8;
		int blue = (m_100Percent & 0x000000FF);
		
		// Farbe berechnen
		int newRed = 255 - (int)((double)(255 - red) * _percent);
		int newGreen = 255 - (int)((double)(255 - green) * _percent);
		int newBlue = 255 - (int)((double)(255 - blue) * _percent);
		
		return Color.rgb(newRed, newGreen, newBlue);
	}
}
