/*
 * Keeps a shared registry of action-bar buttons that run JavaScript in a WebView, keyed by an int.
 * Callers put and remove entries, look them up by key, or walk them through getCount and
 * getKeyAtIndex.
 */
package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;
import android.webkit.WebView;

import com.Renrivo.android.helpers.Logger;

public enum ActionBarWebButtonManager 
{
	INSTANCE;

	/**
	 * Static and shared by all callers; putting a key that already exists replaces its entry.
	 */
	private static final SparseArray<WebButtonDataHolder> m_spaWebButtonData = new SparseArray<ActionBarWebButtonManager.WebButtonDataHolder>();

	public class WebButtonDataHolder
	{
		public WebView webView;
		public String strButtonText;
		public String strMethodeName;

		/**
		 * Runs the stored expression by loading it as a javascript: URL in the stored WebView, so
		 * both fields must be set before this is called.
		 */
		public void loadJSMethod()
		{
			webView.loadUrl("javascript:" + strMethodeName);
		}
	}
	
	public static ActionBarWebButtonManager getInstance()
	{
		return INSTANCE;
	}

	public void putItem(int iKey, WebButtonDataHolder _data)
	{
		Logger.enter();
		m_spaWebButtonData.put(iKey, _data);
	}
	
	public void removeItem(int iKey)
	{
		Logger.enter();
		m_spaWebButtonData.remove(iKey);
	}
	
	public WebButtonDataHolder getItem(int iKey)
	{
		Logger.enter();
		return m_spaWebButtonData.get(iKey);
	}

	public int getCount()
	{
		Logger.enter();
		return m_spaWebButtonData.size();
	}
	
	/**
	 * The index runs from 0 to getCount() - 1, and SparseArray keeps its keys in ascending order.
	 */
	public int getKeyAtIndex(int iIndex)
	{
		Logger.enter();
		return m_spaWebButtonData.keyAt(iIndex);
	}
}
