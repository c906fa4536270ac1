/*
 * Starts the backend before the launch so the first screen's requests have a server to reach. It
 * stops the backend in finally, even when launching or printing throws.
 */
package com.zalvavia.mm;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the backend replacement and the app under
 * Robolectric from its launcher, through the manifest's Application, and prints what the first screen shows.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppRun.backend();
        try {
            Activity screen = AppRun.launch();
            // A second of wall time lets replies to the launch's requests arrive. Idle then runs
            // the main-thread work they posted, so the printed texts include loaded data.
            Thread.sleep(1000);
            AppRun.idle();
            System.out.println("Backend replacement: " + server.baseUrl());
            System.out.println("First screen: " + screen.getClass().getName());
            System.out.print(AppRun.screenTexts(screen));
        } finally {
            server.stop();
        }
    }
}
