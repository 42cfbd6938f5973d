/*
 * Kiosk helpers that need root, reached through a lazily created singleton. It looks for an su
 * binary on a fixed list of paths, asks a root shell whether the SystemUI process runs, and starts
 * or stops that process through a root shell. The SystemUI methods work only where su can be
 * executed, and their failures are logged rather than thrown.
 */
package com.Renrivo.android.helpers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Geraete-Funktionen fuer den Kiosk-Modus (Root-Pruefung, Systemleiste ein-/ausblenden).
 */
public class Device
{
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su" };

    private static final String SYSTEM_UI = "com.android.systemui";

    private static Device m_instance = null;

    private Device()
    {
    }

    public static synchronized Device getInstance()
    {
        if (m_instance == null)
            m_instance = new Device();
        return m_instance;
    }

    /** Ist das Geraet gerootet (su-Binary vorhanden)? */
    public boolean isRooted()
    {
        // Returns on the first path that exists; no paths outside SU_PATHS are checked.
        for (String strPath : SU_PATHS)
        {
            if (new File(strPath).exists())
                return true;
        }
        return false;
    }

    /** Laeuft die SystemUI (Systemleiste) gerade? */
    public boolean isSystembarVisible()
    {
        try
        {
            Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "ps" });
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String strLine;
            boolean bRunning = false;
            // All output is read before waitFor, so the child cannot stall on a full output pipe.
            // A line ending with the package name marks the process as running.
            while ((strLine = reader.readLine()) != null)
            {
                if (strLine.endsWith(SYSTEM_UI))
                    bRunning = true;
            }
            reader.close();
            process.waitFor();
            return bRunning;
        }
        catch (Exception e)
        {
            Logger.e(e.getMessage());
            // If su or ps fails, the bar is reported as visible.
            return true;
        }
    }

    /**
     * Blendet die Systemleiste ein (SystemUI starten) oder aus (SystemUI beenden); braucht Root.
     */
    public void showSystembar(boolean _bShow)
    {
        Logger.enter();
        String strCommand = _bShow ? "am startservice -n " + SYSTEM_UI + "/.SystemUIService"
                : "service call activity 42 s16 " + SYSTEM_UI;
        try
        {
            // The command and an exit are written to the su shell's standard input. Flushing,
            // closing and waiting let the shell run both and finish before the method returns.
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(strCommand + "\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            process.waitFor();
        }
        catch (Exception e)
        {
            Logger.e(e.getMessage());
        }
    }
}
