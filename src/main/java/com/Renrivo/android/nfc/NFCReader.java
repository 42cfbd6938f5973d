package com.Renrivo.android.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.Renrivo.android.helpers.Logger;

/**
 * Liest die Kennung (RFID) der Karte aus dem Tag eines NFC-Intents
 */
public class NFCReader
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return die Kennung der Karte als Hex-Zeichenkette (Grossbuchstaben), null wenn der Intent kein Tag enthaelt
	 */
	public String getDataFromIntent(final Intent _intent)
	{
		Logger.enter();
		if (_intent == null)
		{
			return null;
		}
		final Tag tag = _intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// A null intent, a missing tag or a missing ID gives null.
		if (tag == null || tag.getId() == null)
		{
			return null;
		}
		return toHex(tag.getId());
	}

	public static String toHex(final byte[] _bytes)
	{
		final char[] chars = new char[_bytes.length * 2];
		for (int i = 0; i < _bytes.length; i++)
		{
			// Masking with 0x0F drops the sign extension of negative bytes, e.g. byte -91 (0xA5)
			// gives "A5"; an empty ID gives "".
			chars[i * 2] = HEX[(_bytes[i] >> 4) & 0x0F];
			chars[i * 2 + 1] = HEX[_bytes[i] & 0x0F];
		}
		return new String(chars);
	}
}
