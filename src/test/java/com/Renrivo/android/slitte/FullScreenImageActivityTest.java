/*
 * Checks FullScreenImageActivity when it is opened with INTENT_EXTRA_URL. An image from the test
 * server is shown as a bitmap, and a tap on it finishes the screen. A URL that cannot be loaded
 * finishes the screen on its own. Both waits poll up to 100 times at 50 ms and idle the main
 * looper, so the result of the load is delivered.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullScreenImageActivityTest {

    @Test
    public void pictureFromTheServerIsShownAndATapClosesIt_missingPictureCloses() throws Exception {
        FullScreenImageActivity viewer = open(System.getProperty("slitte.server") + "/images/torte.png");
        ImageView image = (ImageView) viewer.findViewById(R.id.ivFullScreenImage);
        // A BitmapDrawable on the view is the sign that the download has arrived; any other
        // drawable keeps the loop waiting.
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("picture shown", image.getDrawable() instanceof BitmapDrawable);
        assertFalse(viewer.isFinishing());
        // The tap goes to the image view itself, and it must finish the activity at once, without
        // idling.
        image.performClick();
        assertTrue(viewer.isFinishing());

        // A local address on port 1 gives a failed load, after which the screen must close itself.
        FullScreenImageActivity missing = open("http://127.0.0.1:1/none.png");
        for (int i = 0; i < 100 && !missing.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("nothing to show", missing.isFinishing());
    }

    private static FullScreenImageActivity open(String _strUrl) {
        Intent intent = new Intent(SlitteApp.getAppContext(), FullScreenImageActivity.class).putExtra("INTENT_EXTRA_URL", _strUrl);
        return Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
    }
}
