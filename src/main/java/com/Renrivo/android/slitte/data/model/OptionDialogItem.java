package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

/*
 * Eintrag eines Auswahldialogs: Titel, Wert und Callback, der bei Auswahl mit dem Wert aufgerufen wird
 */
public class OptionDialogItem<T>
{
	private String				m_strTitle;
	private T					m_value;
	private IValueCallback<T>	m_callback;

	/**
	 * Title, value and callback are stored as given, without null checks. Any of them may be null.
	 */
	public OptionDialogItem(String _strTitle, T _value, IValueCallback<T> _callback)
	{
		m_strTitle = _strTitle;
		m_value = _value;
		m_callback = _callback;
	}

	public String getTitle()
	{
		return m_strTitle;
	}

	public T getValue()
	{
		return m_value;
	}

	public IValueCallback<T> getCallback()
	{
		return m_callback;
	}
}
