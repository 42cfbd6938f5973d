/*
 * Checks both ways of asking for a home-screen shortcut to the welcome tapp. One is a JavaScript
 * call from the page through the bridge object named "ChaynsApp"; the other is the main screen's
 * create-shortcut menu item. Each ends in a launcher INSTALL_SHORTCUT broadcast, which
 * awaitShortcut polls for. The tests then read the broadcast's name, icon bitmap and launch
 * intent.
 */
package com.Renrivo.android.helpers;

import android.content.Intent;
import android.graphics.Bitmap;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.WelcomeTappHost;
import com.Renrivo.android.slitte.web.NewChaynsRequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutBuilderTest {

    @Test
    public void pageAsksForAShortcutToItsTappWithItsNameAndImage() throws Exception {
        WelcomeTappHost host = WelcomeTappHost.start();
        // Fetches the object that the page's JavaScript sees under that name, through the web
        // view's shadow.
        NewChaynsRequestHandler bridge = (NewChaynsRequestHandler) shadowOf(host.page).getJavascriptInterface("ChaynsApp");

        // The icon URL points at the test server from the system property, so the icon has to be
        // downloaded and the broadcast comes later, hence awaitShortcut.
        bridge.chaynsCall("{\"action\":59,\"value\":{\"name\":\"Frühstück\",\"imageUrl\":\""
                + System.getProperty("slitte.server") + "/images/shortcut.png\"}}");

        Intent install = awaitShortcut();
        assertEquals("Frühstück", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.<Bitmap>getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut opens the splash screen with the tapp id extra, so launching it returns to
        // this tapp.
        assertEquals(SlitteSplashScreenActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(101, target.getIntExtra("PREF_LAST_SELECTED_TAPP", -1));
    }

    @Test
    public void menuShortcutUsesTheTappTextAndADrawnIcon() throws Exception {
        WelcomeTappHost host = WelcomeTappHost.start();

        shadowOf(host.activity).clickMenuItem(R.id.menu_item_create_shortcut);

        Intent install = awaitShortcut();
        // From the menu, the name is the tapp's own text rather than a name supplied by the page.
        assertEquals("Willkommen", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(install.<Bitmap>getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        assertEquals(101, install.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getIntExtra("PREF_LAST_SELECTED_TAPP", -1));
    }

    /**
     * Runs up to 200 rounds with a 50 ms sleep, about 10 s in all. Each round idles the main
     * looper so posted work can send its broadcast, then scans every broadcast sent so far for the
     * install action. The first match is returned. The null after fail is only there for the
     * compiler, since fail throws.
     */
    private static Intent awaitShortcut() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent intent : sent) {
                if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        fail("no INSTALL_SHORTCUT broadcast");
        return null;
    }
}
