/*
 * Drives the FTL chayns calls through the welcome host and checks the JavaScript each call sends
 * back: a status when the game starts and an event when a goal is reported.
 */
package com.Renrivo.android.FTL;

import com.Renrivo.android.slitte.WelcomeTappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FTLManagerTest {

    @Test
    public void pageStartsTheGameAndHearsTheGoalSoundEvent() {
        // Every data source reports a 1000 ms duration and no preparation delay, so the goal sound
        // can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(48,'ftl()')");
        assertEquals("javascript:ftl({\"status\":{\"code\":1,\"description\":\"Game started\"}})", host.lastLoaded());

        host.call("chayns://chaynsCall(49,1)");
        assertEquals("javascript:ftl({\"event\":{\"code\":1,\"description\":\"Goal\"}})", host.lastLoaded());
    }
}
