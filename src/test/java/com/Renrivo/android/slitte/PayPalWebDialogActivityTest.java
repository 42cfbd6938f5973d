/*
 * Starts the top-up web dialog under Robolectric with an amount and a person id. It waits until
 * the dialog's WebView has loaded a URL, then checks that URL's exact query, the activity's
 * RESULT_OK result and the content of the served page. It also checks that the person's account
 * balance is unchanged; the balance is read through the same connector singleton before and after.
 * webView searches the decor view tree for the first WebView, and tearDown closes the screens this
 * test opened.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayPalWebDialogActivityTest {

    @After
    public void tearDown() {
        OrderSaleActivityTest.closeScreens();
    }

    /** The top-up opens the PayPal page for amount and person; the billing stand-in does not pay, the balance stays. */
    @Test
    public void payPalTopUpOpensPageAndStaysUnpaid() throws Exception {
        // Read before the activity is built, so the final assertion compares against the balance
        // as it was before this dialog existed.
        int before = PayBitSystemConnector.getInstance().getPersonData("04D5E6F7", false).getAccountBalance();
        Intent intent = new Intent(SlitteApp.getAppContext(), PayPalWebDialogActivity.class)
                .putExtra(PayPalWebDialogActivity.INTENT_EXTRA_AMOUNT, "10")
                .putExtra(PayPalWebDialogActivity.INTENT_EXTRA_PERSON_ID, "P-1002");
        Activity activity = OrderSaleActivityTest.track(Robolectric.buildActivity(PayPalWebDialogActivity.class, intent).setup()).get();

        // The page loads asynchronously, so poll until a WebView is in the tree and has a last
        // loaded URL; the first half of the condition guards the second.
        OrderSaleActivityTest.waitFor(() -> webView(activity.getWindow().getDecorView()) != null
                && shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl() != null);
        String url = shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl();
        // The base comes from the slitte.server system property and the version code from the
        // running activity, so the expected string follows the test setup; the site id is sent
        // under both siteid and SiteID.
        assertEquals(System.getProperty("slitte.server") + "/paypal/loadCardMobile.asp?Amount=10&PersonID=P-1002&siteid=60021-08255&AppVersion="
                + StaticMethods.getVersionCode(activity) + "&OS=Android&SiteID=60021-08255&LocationID=7001&ColorScheme=1", url);
        // RESULT_OK is already set right after setup, before anything has been paid.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        String page;
        // Fetches the same URL directly, outside the WebView, and decodes the body as UTF-8 to
        // inspect the HTML.
        try (InputStream in = new URL(url).openStream()) {   // what the WebView shows
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The served page reports that the payment was not carried out.
        assertTrue(page.contains("nicht ausgeführt"));
        // Equal balances prove that opening the page alone booked nothing.
        assertEquals(before, PayBitSystemConnector.getInstance().getPersonData("04D5E6F7", false).getAccountBalance());
    }

    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first WebView found
     * among a ViewGroup's children in index order, or null if the subtree has none.
     */
    static WebView webView(View _view) {
        if (_view instanceof WebView) {
            return (WebView) _view;
        }
        if (_view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) _view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
