package com.Renrivo.android.slitte;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.QRCodeUpdateService;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TobitLoginActivityTest {

    @Test
    public void webTokenLoginCall52OpensSessionAndCloses() throws Exception {
        // Without this, a session left by an earlier test could already be open, and the status
        // and person ID checked at the end would not prove this login.
        LoginManager.getInstance().clearTobitSession();
        // Forgets services recorded so far, so the poll below only sees services started after the
        // screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // as LoginManager.login(activity, false, LoginTypes.TOBIT) starts it
        TobitLoginActivity activity = Robolectric.buildActivity(TobitLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TobitLoginActivity.class)
                        .putExtra(TobitLoginActivity.INTENT_EXTRA_LOGIN_TYPE_TOBIT, "TOBIT")).setup().get();
        // Runs queued main-looper work so the fragment has loaded its page before the last loaded
        // URL is read.
        ShadowLooper.idleMainLooper();
        WebView webView = ((NewURLFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.llFragmentContainer)).getWebView();
        String page = shadowOf(webView).getLastLoadedUrl();
        // The URL is passed as the message so that a failure shows the actual address.
        assertTrue(page, page.contains("/logintapp?") && page.endsWith("&LoginType=chayns"));

        // the sign-in page posts the form and hands the result to the app with call 52
        JSONObject signIn = post(System.getProperty("slitte.server") + "/logintapp/signin", "{\"Alias\":\"anna\",\"Password\":\"kaffee\"}");
        // The token comes from the WebToken field of the sign-in answer.
        JSONObject login = new JSONObject().put("TobitAccessToken", signIn.getString("WebToken")).put("Alias", "anna").put("Password", "kaffee");
        // The login JSON is percent-encoded twice, so its quotes and braces reach the override as
        // escapes rather than as raw characters inside the quoted argument.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "chayns://chaynsCall(52,'" + Uri.encode(Uri.encode(login.toString())) + "')");

        // The screen is expected to be finishing right after call 52 is handled, while the renewal
        // still runs in the background.
        assertTrue(activity.isFinishing());
        // renewed (Login/Renew with the hashed password) and logged in: the data load and the QR widget update start
        List<String> services = new ArrayList<>();
        // This makes up to 100 rounds of 50 ms each, about five seconds, and stops early once the
        // QR update service is seen.
        for (int i = 0; i < 100 && !services.contains(QRCodeUpdateService.class.getName()); i++) {
            Thread.sleep(50);
            Intent service;
            // Each getNextStartedService call removes the intent it returns, so every round drains
            // the queue and the names add up in the list across rounds.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                services.add(service.getComponent().getClassName());
            }
        }
        assertTrue(services.toString(), services.contains(SlitteDataService.class.getName())
                && services.contains(QRCodeUpdateService.class.getName()));
        // The default of 0 means that a missing status entry also fails the check.
        assertEquals(1, Preferences.getPreference(activity, Prefs.SESSION_STATUS, 0));
        assertEquals("P-1001", LoginManager.getInstance().getPersonID());
    }

    /**
     * Sends the body as a UTF-8 JSON POST, because setDoOutput makes the connection send a request
     * body. The whole answer is parsed as one JSON object, and an error status makes
     * getInputStream throw, which fails the test.
     */
    private static JSONObject post(String _url, String _body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Closing the output stream completes the request body before the answer is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(_body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
