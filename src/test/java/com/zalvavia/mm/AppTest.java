/*
 * Base class for the app tests. Before each test it starts a fresh backend replacement through
 * AppRun.backend() and keeps it in server for assertions. After each test it waits until the app's
 * shared OkHttp client goes quiet, then stops that backend.
 */
package com.zalvavia.mm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import backend.BackendServer;
import okhttp3.OkHttpClient;

/** A test of the app under Robolectric, against its own backend replacement (AppRun.backend()), stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set before every test; subclasses read its store to check what the app sent and to change
     * the backend's state.
     */
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = AppRun.backend();
    }

    /**
     * The app's shared client (BaseActivity's) goes quiet first, for 300 ms (its screens hand requests to it from
     * their own threads): against a stopped backend its RetryInterceptor would retry a call for 1.5 s, and the
     * failure would reach the next test's screen.
     */
    @After
    public void stopBackend() throws Exception {
        Field shared = BaseActivity.class.getDeclaredField("sGlobalHttpClient");
        shared.setAccessible(true);
        OkHttpClient client = (OkHttpClient) shared.get(null);
        long quiet = System.currentTimeMillis();
        long end = quiet + 5_000;
        // The loop ends after 300 ms with no running or queued call, and after 5 s in any case. A
        // null client, when no screen built one, ends it at once.
        while (client != null && System.currentTimeMillis() - quiet < 300 && System.currentTimeMillis() < end) {
            if (client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() > 0) {
                // Any call still in flight or waiting restarts the 300 ms quiet window.
                quiet = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        server.stop();
    }
}
