package com.Renrivo.android.slitte.web.chaynsCall;

/*
 * Wurzel eines JSON chayns-Calls {"action": <int>, "value": {...}}; value wird von Gson als T gelesen
 */
public class RootChaynsCall<T> extends ActionBaseCall
{
	/**
	 * Gson fills this from the "value" field; it stays null when the JSON has none.
	 */
	private T value;

	public T getValue()
	{
		return value;
	}
}
