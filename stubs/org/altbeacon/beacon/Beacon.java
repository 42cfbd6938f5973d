// Stand-in for AltBeacon's Beacon (android-beacon-library, not served): a beacon with three identifiers and its Bluetooth address, built with Beacon.Builder.
package org.altbeacon.beacon;

public class Beacon
{
    private final Identifier m_id1;
    private final Identifier m_id2;
    private final Identifier m_id3;
    private final String m_strBluetoothAddress;

    private Beacon(Identifier _id1, Identifier _id2, Identifier _id3, String _strBluetoothAddress)
    {
        m_id1 = _id1;
        m_id2 = _id2;
        m_id3 = _id3;
        m_strBluetoothAddress = _strBluetoothAddress;
    }

    public Identifier getId1() { return m_id1; }

    public Identifier getId2() { return m_id2; }

    public Identifier getId3() { return m_id3; }

    public String getBluetoothAddress() { return m_strBluetoothAddress; }

    @Override
    public String toString()
    {
        return "id1: " + m_id1 + " id2: " + m_id2 + " id3: " + m_id3 + " (" + m_strBluetoothAddress + ")";
    }

    /** e.g. new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setBluetoothAddress("00:11:22:33:44:55").build() */
    public static class Builder
    {
        private Identifier m_id1;
        private Identifier m_id2;
        private Identifier m_id3;
        private String m_strBluetoothAddress;

        public Builder setId1(String _strId) { m_id1 = Identifier.parse(_strId); return this; }

        public Builder setId2(String _strId) { m_id2 = Identifier.parse(_strId); return this; }

        public Builder setId3(String _strId) { m_id3 = Identifier.parse(_strId); return this; }

        public Builder setBluetoothAddress(String _strAddress) { m_strBluetoothAddress = _strAddress; return this; }

        /**
         * The built beacon holds only three identifiers and an address, without the RSSI, transmit
         * power and distance that the library's Beacon carries.
         */
        public Beacon build()
        {
            return new Beacon(m_id1, m_id2, m_id3, m_strBluetoothAddress);
        }
    }
}
