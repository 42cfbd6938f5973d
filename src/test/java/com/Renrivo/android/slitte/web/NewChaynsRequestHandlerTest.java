package com.Renrivo.android.slitte.web;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebViewClient;

import com.Renrivo.android.sdk.login.TobitLoginManager;
import com.Renrivo.android.sdk.login.models.User;
import com.Renrivo.android.slitte.FullScreenImageActivity;
import com.Renrivo.android.slitte.FullScreenVideoActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.WelcomeTappHost;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.service.SlitteDataService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewChaynsRequestHandlerTest {

    @Test
    public void pageQuestionsAreAnsweredThroughJavascriptCallbacks() throws Exception {
        WelcomeTappHost host = WelcomeTappHost.start();

        // The reply calls the named callback with one JSON object, so cutting off
        // "javascript:info(" and the closing ")" leaves text that JSONObject can parse.
        host.call("chayns://chaynsCall(18,'info()')");
        String js = host.lastLoaded();
        assertTrue(js, js.startsWith("javascript:info({"));
        JSONObject info = new JSONObject(js.substring("javascript:info(".length(), js.length() - 1));
        assertEquals("60021-08255", info.getJSONObject("AppInfo").getString("SiteID"));
        assertEquals("Willkommen", info.getJSONObject("AppInfo").getJSONObject("TappSelected").getString("InternalName"));

        // Id 17 answers with a single-quoted string instead of JSON; for the argument '1' the host
        // gives 'false'.
        host.call("chayns://chaynsCall(17,'uac()','1')");
        assertEquals("javascript:uac('false')", host.lastLoaded());
    }

    @Test
    public void callsThroughTheChaynsAppInterfaceOpenTheAppsScreens() {
        WelcomeTappHost host = WelcomeTappHost.start();
        // The bridge is fetched by the name it was added under on the WebView, the name page
        // script uses to call it.
        NewChaynsRequestHandler bridge = (NewChaynsRequestHandler) shadowOf(host.page).getJavascriptInterface("ChaynsApp");

        bridge.chaynsCall("chaynsCall(31,'http://club.example/karte','Speisekarte')");
        Intent web = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://club.example/karte", web.getStringExtra(WebActivity.INTENT_EXTRA_URL_EXTERN));
        assertEquals("Speisekarte", web.getStringExtra(WebActivity.INTENT_EXTRA_TITLE));

        bridge.chaynsCall("chaynsCall(4,'images.example/torte.png')");
        Intent image = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals("http://images.example/torte.png", image.getStringExtra("INTENT_EXTRA_URL"));

        bridge.chaynsCall("chaynsCall(15,'https://video.example/tor.mp4')");
        Intent video = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(FullScreenVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://video.example/tor.mp4", video.getStringExtra("INTENT_EXTRA_URL"));
    }

    @Test
    public void callsReachTheAppSelectingATappAndRefreshingData() {
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(13,'Scheduler','view=week')");
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) host.activity.findViewById(R.id.main_view_pager);
        assertEquals("TERMINE", String.valueOf(pager.getAdapter().getPageTitle(pager.getCurrentItem())));

        // Cleared, so the next started service is the one this call starts and not one queued
        // during host start-up.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        host.call("chayns://chaynsCall(32,'3')");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SlitteDataService.class.getName(), service.getComponent().getClassName());
        // The data type travels as the enum ordinal under SLITTE_DATA_TYPE, and the argument '3'
        // must map to Events; the default of -1 makes a missing extra fail the check.
        assertEquals(Globals.eDataTypes.Events.ordinal(), service.getIntExtra(SlitteDataService.SLITTE_DATA_TYPE, -1));
    }

    @Test
    public void encodedCallsStillWork_unknownIdsAreIgnored() {
        WelcomeTappHost host = WelcomeTappHost.start();

        // %27 is a URL-encoded apostrophe; the call is decoded before it is parsed, so it gives
        // the same answer as the plain form.
        host.call("chayns://chaynsCall(17,%27uac()%27,%271%27)");
        assertEquals("javascript:uac('false')", host.lastLoaded());

        // An id with no action loads nothing, so the last loaded URL is still the uac answer, and
        // no exception reaches the test.
        host.call("chayns://chaynsCall(60,'x()')");
        assertEquals("javascript:uac('false')", host.lastLoaded());
    }

    @Test
    public void onlyTheTappsOwnPagesReachTheApp() {
        WelcomeTappHost host = WelcomeTappHost.start();
        WebViewClient client = shadowOf(host.page).getWebViewClient();
        NewChaynsRequestHandler bridge = (NewChaynsRequestHandler) shadowOf(host.page).getJavascriptInterface("ChaynsApp");

        // an ordinary link that only carries a call in its query is followed as a web page
        assertFalse(client.shouldOverrideUrlLoading(host.page, "http://club.example/weiter?ziel=chayns://chaynsCall(18,'info()')"));
        // No toast was shown either, so the call carried in the query string was not run.
        assertEquals(0, ShadowToast.shownToastCount());

        // the page went on to another site: neither its links nor its script reach the app
        client.onPageStarted(host.page, "http://club.example/weiter", null);
        // Cleared, so an activity left from start-up cannot be mistaken for one started by the
        // refused calls below.
        shadowOf(host.activity).clearNextStartedActivities();
        host.call("chayns://chaynsCall(18,'info()')");
        bridge.chaynsCall("chaynsCall(31,'http://club.example/karte','Speisekarte')");
        assertFalse(host.lastLoaded(), host.lastLoaded().startsWith("javascript:info("));
        assertEquals(null, shadowOf(host.activity).getNextStartedActivity());

        // back on the tapp's own page
        client.onPageStarted(host.page, System.getProperty("slitte.server") + "/pages/welcome.html", null);
        // The server origin with a page path counts as the tapp's own page again, so the same call
        // is answered.
        host.call("chayns://chaynsCall(18,'info()')");
        assertTrue(host.lastLoaded(), host.lastLoaded().startsWith("javascript:info("));
    }

    @Test
    public void facebookConnectGivesThePageTheNameAsOneString() {
        WelcomeTappHost host = WelcomeTappHost.start();
        // Id 8 without arguments starts the sign-in; the page gets its answer only after
        // onLoginDone below.
        host.call("chayns://chaynsCall(8)");

        try {
            // the Facebook sign-in ends with a name that holds an apostrophe
            TobitLoginManager.onLoginDone(true, new User("fb-anna", "Anna", "O'Neil", "fb-token-anna"));
            // The whole argument is one double-quoted JS string of escaped, quoted fields: the id,
            // first and last name joined by a space, an empty field and "0". The apostrophe in the
            // last name is left as it is.
            assertEquals("javascript:facebookLogin(\"\\\"fb-anna\\\",\\\"Anna O'Neil\\\",\\\"\\\",\\\"0\\\"\")",
                    host.await("javascript:facebookLogin("));
        } finally {
            LoginManager.getInstance().clearTobitSession(); // the session is static: the other tests start signed out
        }
    }
}
