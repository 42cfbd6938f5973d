package com.Renrivo.android.slitte;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

import stubs.server.StandInServer;

/**
 * Test support (a surefire listener): before the first test, one stand-in server with the sample location
 * starts on 127.0.0.1 and the server setting points at it, for the whole run.
 */
public class StandIn extends RunListener {

    @Override
    public void testRunStarted(Description _description) throws Exception {
        if (System.getProperty("slitte.server") == null) {
            System.setProperty("slitte.server", StandInServer.start(new File("stubs/server/sample"), 0).getURL());
        }
    }
}
