/*
 * Opens a session, then starts the account screen with extra URL parameters and checks that its
 * page URL ends with them. It then sends call 56 through the web view client and checks that the
 * user is logged out and the screen is finishing.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.webkit.WebView;

import com.Renrivo.android.sdk.login.tobit.Prefs;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Test
    public void accountPageLoadsWithParamsAndClosesOnLogout() throws Exception {
        // Starts from no session, then opens one directly, without the login screen.
        LoginManager.getInstance().clearTobitSession();
        LoginManager.getInstance().openTobitSession(null, "anna", "kaffee");
        // Opening completes in the background, so the status is polled every 50 ms, up to 100
        // times, until it reads 1. The loop itself never fails; a login that is still missing only
        // shows in the later assertions.
        for (int i = 0; i < 100 && Preferences.getPreference(RuntimeEnvironment.getApplication(), Prefs.SESSION_STATUS, 0) != 1; i++) {
            Thread.sleep(50);
        }
        // Runs main-looper work queued while logging in, before the screen is built.
        ShadowLooper.idleMainLooper();

        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                        .putExtra(UserActivity.INTENT_EXTRA_URL_PARAMS, "Tab=Bookings")).setup().get();
        ShadowLooper.idleMainLooper();
        WebView page = ((NewURLFragment) activity.getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer)).getWebView();
        String url = shadowOf(page).getLastLoadedUrl();
        // The parameters extra is expected to be appended at the very end of the page query.
        assertTrue(url, url.contains("/Tapps/PayByApp/Home/Index?") && url.endsWith("&Tab=Bookings"));

        // the page's "Abmelden" button: chayns call 56
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "chayns://chaynsCall(56)");
        // Runs any main-looper work that the call queued before the login state is read.
        ShadowLooper.idleMainLooper();
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }
}
