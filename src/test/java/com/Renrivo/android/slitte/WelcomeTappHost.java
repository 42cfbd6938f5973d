package com.Renrivo.android.slitte;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.service.SlitteDataService;
import com.Renrivo.android.slitte.web.ChaynsWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (not a test): the main screen after a sync with the sample location, whose first tapp "Willkommen"
 * is a web page; a page's chayns call goes in as the URL it navigates to, and the page's answers are the
 * javascript: URLs its WebView loads.
 */
public final class WelcomeTappHost {

    public final ActivityController<SlitteActivity> controller;
    public final SlitteActivity activity;
    public final ChaynsWebView page;

    private WelcomeTappHost() {
        // The sync runs synchronously first, so the main screen finds the tapps, Willkommen among
        // them, when it is set up.
        Robolectric.buildIntentService(SlitteDataService.class,
                SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.All)).create().handleIntent();
        controller = Robolectric.buildActivity(SlitteActivity.class).setup();
        activity = controller.get();
        // Lets the tapp pages be created and attached before the view tree is searched.
        ShadowLooper.idleMainLooper();
        page = find(activity.getWindow().getDecorView());
        assertNotNull("web tapp Willkommen", page);
    }

    public static WelcomeTappHost start() {
        return new WelcomeTappHost();
    }

    /** the page navigates to _strUrl (e.g. "chayns://chaynsCall(18,'fn()')") */
    public void call(String _strUrl) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, _strUrl);
        ShadowLooper.idleMainLooper();
    }

    public String lastLoaded() {
        return shadowOf(page).getLastLoadedUrl();
    }

    /** waits (main looper idled, background work given time) until the page loads a URL starting with _strPrefix */
    public String await(String _strPrefix) {
        // Gives up after 10 s. Each 50 ms round idles the main looper, so page loads posted from
        // background work get to run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String url = lastLoaded();
            if (url != null && url.startsWith(_strPrefix)) {
                return url;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and it fails the same way as a timeout.
                break;
            }
        }
        fail("page got no " + _strPrefix + "..., last: " + lastLoaded());
        // Never reached, because fail throws.
        return null;
    }

    /** the first web page (ChaynsWebView) shown by _activity, e.g. a WebActivity; null if none */
    public static ChaynsWebView pageIn(Activity _activity) {
        return find(_activity.getWindow().getDecorView(), null);
    }

    private static ChaynsWebView find(View _view) {
        return find(_view, "Willkommen");
    }

    /**
     * Searches depth-first, children in order. With _strTapp null the first ChaynsWebView matches;
     * otherwise only one whose tag is a Tab with that name matches.
     */
    private static ChaynsWebView find(View _view, String _strTapp) {
        if (_view instanceof ChaynsWebView && (_strTapp == null
                || _view.getTag() instanceof Tab && _strTapp.equals(((Tab) _view.getTag()).getName()))) {
            return (ChaynsWebView) _view;
        }
        if (_view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++) {
                ChaynsWebView found = find(((ViewGroup) _view).getChildAt(i), _strTapp);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
