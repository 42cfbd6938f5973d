/*
 * Converts the four public fields into a Base64url string for an account QR code and back.
 * Encoding joins the fields behind a prefix and appends a CRC32 of that text. Decoding checks part
 * count, prefix and checksum before it parses the values back into the same fields.
 */
package com.Renrivo.android.helpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.CRC32;

/**
 * Inhalt des Konto-QR-Codes: LocationID, PersonID, TAN (0 = keine) und UTC-Zeitstempel (Sekunden).
 * Format vor der Base64-Kodierung: "ACC;LocationID;PersonID;Tan;Timestamp;CRC32".
 */
public class QRCodeValueGenerator
{
    public enum DESERILAZIONSTATE
    {
        OK, INVALID_FORMAT, INVALID_CHECKSUM
    }

    private static final String PREFIX = "ACC";
    private static final String SEPARATOR = ";";

    public int LocationID = 0;
    public String PersonID = null;
    public int Tan = 0;
    public Long Timestamp = 0L;

    /** Kodiert die Felder fuer den QR-Code */
    public String encodeForAccount()
    {
        Logger.enter();
        // A null PersonID or Timestamp is written as empty text or 0. For example, LocationID 12,
        // PersonID "abc", Tan 0 and Timestamp 1700000000 give "ACC;12;abc;0;1700000000" before the
        // checksum is added.
        String strValue = PREFIX + SEPARATOR + LocationID + SEPARATOR + (PersonID != null ? PersonID : "") + SEPARATOR + Tan
                + SEPARATOR + (Timestamp != null ? Timestamp : 0L);
        strValue += SEPARATOR + getChecksum(strValue);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(strValue.getBytes(StandardCharsets.UTF_8));
    }

    /** Liest die Felder aus einem gescannten QR-Code */
    public DESERILAZIONSTATE decodeForAccount(String _strValue)
    {
        Logger.enter();
        if (_strValue == null)
            return DESERILAZIONSTATE.INVALID_FORMAT;

        String strDecoded;
        try
        {
            strDecoded = new String(Base64.getUrlDecoder().decode(_strValue.trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return DESERILAZIONSTATE.INVALID_FORMAT;
        }

        // The -1 limit keeps empty trailing parts, so an empty PersonID still counts as a part. A
        // PersonID containing ";" produces seven parts and is rejected.
        String[] straParts = strDecoded.split(SEPARATOR, -1);
        if (straParts.length != 6 || !PREFIX.equals(straParts[0]))
            return DESERILAZIONSTATE.INVALID_FORMAT;

        // With exactly six parts, the last separator comes just before the checksum, so this
        // recovers the text that was checksummed during encoding.
        String strContent = strDecoded.substring(0, strDecoded.lastIndexOf(SEPARATOR));
        if (!getChecksum(strContent).equals(straParts[5]))
            return DESERILAZIONSTATE.INVALID_CHECKSUM;

        try
        {
            // Fields parsed before a failing number keep their new values.
            LocationID = Integer.parseInt(straParts[1]);
            PersonID = straParts[2];
            Tan = Integer.parseInt(straParts[3]);
            Timestamp = Long.parseLong(straParts[4]);
        }
        catch (NumberFormatException e)
        {
            return DESERILAZIONSTATE.INVALID_FORMAT;
        }
        return DESERILAZIONSTATE.OK;
    }

    private static String getChecksum(String _strValue)
    {
        CRC32 crc = new CRC32();
        crc.update(_strValue.getBytes(StandardCharsets.UTF_8));
        // Gives lowercase hex without leading zeros, and decoding compares against the same form
        // exactly.
        return Long.toHexString(crc.getValue());
    }
}
