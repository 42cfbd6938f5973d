/*
 * AsyncTask that downloads an APK named by its first parameter from a base URL that getServerURL
 * may rewrite, and saves it under the same name in a cache directory. Progress percentages pass
 * from publishProgress through onProgressUpdate to the callback on the UI thread. If
 * doInBackground returns a file, onPostExecute opens it with an install intent; a null result
 * (HTTP error or exception) ends the task silently.
 */
package com.Renrivo.android.slitte.network;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import org.apache.commons.lang3.exception.ExceptionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Laedt die APK der App (Debug-Update) herunter, meldet den Fortschritt (0-100) und startet die Installation.
 */
public class APKDownloader extends AsyncTask<String, Integer, File>
{
    private static final String APK_BASE_URL = "https://apk.service.example/apk/";

    private final IValueCallback<Integer> m_progressCallback;

    public APKDownloader(IValueCallback<Integer> _progressCallback)
    {
        m_progressCallback = _progressCallback;
    }

    @Override
    protected File doInBackground(String... _params)
    {
        Logger.enter();
        File file = null;
        try
        {
            // _params[0] is used both as the URL suffix and as the local file name.
            HttpURLConnection connection = (HttpURLConnection) new URL(NetworkConnectorInterface.getServerURL(APK_BASE_URL + _params[0])).openConnection();
            connection.setConnectTimeout(120000);
            connection.setReadTimeout(120000);
            // Any status other than 200 returns null, so no installation is started.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Logger.e("APK download: HTTP " + connection.getResponseCode());
                return null;
            }

            // Content length is -1 when the server sends none; in that case no intermediate
            // progress is reported, only the final 100.
            int iLength = connection.getContentLength();
            // The external cache is preferred, with the internal cache as the fallback when it is
            // unavailable.
            File dir = SlitteApp.getAppContext().getExternalCacheDir() != null ? SlitteApp.getAppContext().getExternalCacheDir() : SlitteApp.getAppContext().getCacheDir();
            file = new File(dir, _params[0]);

            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long lTotal = 0;
            int iRead;
            // Cancellation is checked once per chunk of up to 8192 bytes. A cancelled AsyncTask
            // does not reach onPostExecute, so no install is started.
            while ((iRead = inputStream.read(buffer)) != -1 && !isCancelled())
            {
                outputStream.write(buffer, 0, iRead);
                lTotal += iRead;
                // lTotal is a long, so lTotal * 100 cannot overflow on large files. For example,
                // 4096 of 8192 bytes reports 50.
                if (iLength > 0)
                    publishProgress((int) (lTotal * 100 / iLength));
            }
            outputStream.close();
            inputStream.close();
            connection.disconnect();
            // 100 is reported after the loop ends, even when the length was unknown.
            publishProgress(100);
        }
        catch (Throwable t)
        {
            // Any failure, including a write error, makes the result null.
            Logger.e(ExceptionUtils.getStackTrace(t));
            file = null;
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... _values)
    {
        if (m_progressCallback != null)
            m_progressCallback.callback(_values[0]);
    }

    @Override
    protected void onPostExecute(File _file)
    {
        if (_file == null)
            return;
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(_file), "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SlitteApp.getAppContext().startActivity(intent);
        }
        catch (Throwable t)
        {
            Logger.e(ExceptionUtils.getStackTrace(t));
        }
    }
}
