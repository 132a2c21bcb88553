package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.standin.backend.FlipBackend;

/** J3: in "auto" mode and not connected, a backend's UDP beacon on 8766 gives the URI the mod switches to. */
class FeedDiscoveryTest {
    @Test
    void beaconFromABackendOnAnotherPortSwitchesAndConnects() throws Exception {
        TestHost.start();
        Thread.sleep(500);
        assertFalse(AhSniperMobileClient.IS_CONNECTED.get());

        FlipBackend lan = new FlipBackend("127.0.0.1", 8790, null, "127.0.0.1:8766");
        lan.start();
        try {
            assertTrue(lan.awaitClients(1, 10000));
            for (int i = 0; i < 100 && lan.received().size() < 3; i++) {
                Thread.sleep(20);
            }
            assertTrue(AhSniperMobileClient.IS_CONNECTED.get());
            assertEquals("ws://127.0.0.1:8790", AhSniperMobileClient.getCurrentWsUri());
        } finally {
            lan.stop();
        }
    }
}
