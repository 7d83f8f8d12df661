package com.meldatix.home;

import com.meldatix.home.stubs.HomeServerStandIn;
import com.meldatix.home.stubs.KeyStoreStandIn;

import java.lang.reflect.Field;

import org.junit.rules.ExternalResource;

/**
 * Sets up what a device and the household server would give each test: the AndroidKeyStore
 * stand-in, a fresh server stand-in that the app is pointed at, and no state left in the app's
 * process-wide singletons by an earlier test of the same sandbox.
 */
final class StandIns extends ExternalResource {
    HomeServerStandIn server;

    @Override protected void before() throws Throwable {
        KeyStoreStandIn.install();
        server = HomeServerStandIn.start(0);
        System.setProperty("mkhome.api", server.baseUrl());
        Field queue = NativeSyncQueue.class.getDeclaredField("instance");
        queue.setAccessible(true);
        queue.set(null, null);
        HomeApiClient.clearRecentSession();
    }

    @Override protected void after() { server.stop(); }
}
