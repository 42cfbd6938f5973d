/*
 * Checks that FullScreenVideoActivity hands its URL extra to the VideoView, starts playback once
 * the video is prepared, and finishes when playback completes. Robolectric's ShadowVideoView
 * exposes the registered listeners, and the test calls them by hand with null for the player
 * argument.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoActivityTest {

    @Test
    public void videoFromThePagePlaysAndClosesAtItsEnd() {
        String url = "https://video.example/tor.mp4";
        Intent intent = new Intent(SlitteApp.getAppContext(), FullScreenVideoActivity.class).putExtra("INTENT_EXTRA_URL", url);
        FullScreenVideoActivity player = Robolectric.buildActivity(FullScreenVideoActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.vvFullScreenVideo));

        // The URL must reach the view unchanged.
        assertEquals(url, video.getVideoURIString());
        // Calling the prepared listener directly must be enough to start playback.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(((VideoView) player.findViewById(R.id.vvFullScreenVideo)).isPlaying());
        assertFalse(player.isFinishing());
        // The completion callback alone must finish the screen.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }
}
