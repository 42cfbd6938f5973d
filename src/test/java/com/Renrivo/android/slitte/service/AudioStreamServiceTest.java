/*
 * Runs the audio stream service against Robolectric's media player shadow, which is told in
 * advance how the stream URL behaves: a playable ten-minute track, or an error on open. The test
 * class subscribes to the event bus around each test and records every playing flag the service
 * posts. The tests compare the whole sequence of status changes and whether the service stopped
 * itself.
 */
package com.Renrivo.android.slitte.service;

import android.content.Intent;

import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamServiceTest {

    private final String m_strStreamURL = "http://radio.example/live.mp3";
    private final List<Boolean> m_playing = new ArrayList<>();

    @Subscribe
    public void onAudioStreamStatusChanged(OnAudioStreamStatusChangedEvent _event) {
        m_playing.add(_event.isIsPlaying());
    }

    @Before
    public void setUp() {
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister(this);
    }

    @Test
    public void startStreamPlaysTheUrlAndStopStreamEndsIt() {
        // Registers 600000 ms of media with no preparation delay for the URL; without an entry the
        // shadow player has nothing to load.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_strStreamURL), new ShadowMediaPlayer.MediaInfo(600000, 0));

        // Start id 1; the stop command below uses 2.
        ServiceController<AudioStreamService> service = Robolectric.buildService(AudioStreamService.class, stream(AudioStreamService.ACTION_START_STREAM))
                .create().startCommand(0, 1);
        // Runs what the service posted on the main looper, so the playing event is delivered.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), m_playing);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        service.withIntent(stream(AudioStreamService.ACTION_STOP_STREAM)).startCommand(0, 2);
        // No looper run is needed here: the stop posts its false during the command itself.
        assertEquals(Arrays.asList(true, false), m_playing);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void streamThatCannotBeOpenedReportsStoppedAndEndsTheService() {
        // Makes opening the URL throw an IOException, as an unreachable stream would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(m_strStreamURL), new IOException("404 Not Found"));

        ServiceController<AudioStreamService> service = Robolectric.buildService(AudioStreamService.class, stream(AudioStreamService.ACTION_START_STREAM))
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // A failed open posts a single false and never true.
        assertEquals(Arrays.asList(false), m_playing);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Builds a command intent with the given action and the stream URL extra that both commands
     * carry.
     */
    private Intent stream(String _strAction) {
        return new Intent(_strAction).putExtra(AudioStreamService.INTENT_EXTRA_STREAM_URL, m_strStreamURL);
    }
}
