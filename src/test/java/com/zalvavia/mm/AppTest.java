package com.zalvavia.mm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** A test of the app under Robolectric, against its own backend replacement (AppRun.backend()), stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = AppRun.backend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }
}
