// Stand-in for AltBeacon's Identifier (android-beacon-library, not served): one beacon identifier (a UUID or a number).
package org.altbeacon.beacon;

import java.util.Locale;

public class Identifier
{
    private final String m_strValue;

    private Identifier(String _strValue)
    {
        m_strValue = _strValue;
    }

    /** A UUID ("7a07e17a-...") or a decimal / "0x" hex number. */
    public static Identifier parse(String _strValue)
    {
        String value = _strValue.trim().toLowerCase(Locale.US);
        if (value.startsWith("0x"))
            value = String.valueOf(Integer.parseInt(value.substring(2), 16));
        return new Identifier(value);
    }

    public int toInt()
    {
        return Integer.parseInt(m_strValue);
    }

    @Override
    public String toString()
    {
        return m_strValue;
    }

    @Override
    public boolean equals(Object _other)
    {
        return _other instanceof Identifier && ((Identifier) _other).m_strValue.equals(m_strValue);
    }

    @Override
    public int hashCode()
    {
        return m_strValue.hashCode();
    }
}
