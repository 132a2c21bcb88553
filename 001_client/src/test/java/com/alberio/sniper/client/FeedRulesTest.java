/*
 * Pins the rules behind the feed. classifyWsClose maps a close code, a reason and an attempt count
 * to an action. normalizeWsUri fills in the scheme and port, and
 * shouldSkipUnauthenticatedWssConnect holds back wss. processIncomingFlip drops flips by blacklist
 * and minimum profit. Only the filter test starts a client.
 */
package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alberio.sniper.client.AhSniperClient.WsCloseAction;

/** The rules the feed jobs rest on: close codes, host URIs, the wss wait for a JWT, and the flip filters. */
class FeedRulesTest {
    @Test
    void closeCodesStopRefreshOrBackOff() {
        for (int code : new int[] {4001, 4003, 1008}) {
            assertEquals(WsCloseAction.STOP_PERMANENT, AhSniperClient.classifyWsClose(code, "", 0));
        }
        // For 4002 the attempt count decides: "Token expired" refreshes the JWT at attempt 1 but
        // stops at 2, and the reason "expired, superseded" stops even at 0.
        assertEquals(WsCloseAction.REFRESH_JWT_AND_RECONNECT, AhSniperClient.classifyWsClose(4002, "Token expired", 1));
        assertEquals(WsCloseAction.STOP_PERMANENT, AhSniperClient.classifyWsClose(4002, "Token expired", 2));
        assertEquals(WsCloseAction.STOP_PERMANENT, AhSniperClient.classifyWsClose(4002, "expired, superseded", 0));
        // 1006 is the standard code for a close without a close frame; it gets ordinary backoff,
        // and a null reason is accepted.
        assertEquals(WsCloseAction.RECONNECT_WITH_BACKOFF, AhSniperClient.classifyWsClose(1006, null, 0));
    }

    @Test
    void hostsGetTheirDefaultPortAndWssWaitsForAJwt() {
        // A bare host gets ws and port 8765, wss gets 443 with its path kept, surrounding spaces
        // are trimmed, and an empty string yields DEFAULT_WS_URI.
        assertEquals("ws://192.168.1.20:8765", AhSniperClient.normalizeWsUri("192.168.1.20"));
        assertEquals("wss://relay.example:443/feed", AhSniperClient.normalizeWsUri("wss://relay.example/feed"));
        assertEquals("ws://127.0.0.1:8790", AhSniperClient.normalizeWsUri(" ws://127.0.0.1:8790 "));
        assertEquals(AhSniperClient.DEFAULT_WS_URI, AhSniperClient.normalizeWsUri(""));

        LicenseManager lm = LicenseManager.getInstance();
        // For this licence instance only the wss target is skipped; plain ws connects regardless.
        assertTrue(AhSniperClient.shouldSkipUnauthenticatedWssConnect("wss://relay.example:443", lm));
        assertFalse(AhSniperClient.shouldSkipUnauthenticatedWssConnect("ws://127.0.0.1:8765", lm));
    }

    @Test
    void blacklistEntriesAndMinProfitDropFlips() throws Exception {
        TestHost.start();
        // "WOODEN*" drops flip a by its prefix, and "hyperion" drops flip b; "*" alone drops
        // nothing, since flips e and f survive.
        SniperConfigManager.addBlacklistedItem("WOODEN*");
        SniperConfigManager.addBlacklistedItem("hyperion");
        SniperConfigManager.addBlacklistedItem("*");
        SniperConfigManager.setMinProfit(500_000);

        feed("a", "WOODEN_AXE", "Wooden Axe", "\"net_profit\":600000");
        feed("b", "HYPERION", "§6Heroic Hyperion", "\"net_profit\":600000");
        // Flip c shows that net_profit wins over profit, with 400000 below 500000 despite profit
        // 900000. Flip d at 499999 drops, and e at exactly 500000 stays, so the bound is
        // inclusive.
        feed("c", "JUJU_SHORTBOW", "Juju Shortbow", "\"net_profit\":400000,\"profit\":900000");
        feed("d", "JUJU_SHORTBOW", "Juju Shortbow", "\"net_profit\":499999");
        feed("e", "JUJU_SHORTBOW", "Juju Shortbow", "\"net_profit\":500000");
        // Flip f has only profit, 700000, which is used when net_profit is absent.
        feed("f", "WOOD_PLANKS", "Oak Planks", "\"profit\":700000");

        List<String> kept = AhSniperClient.ACTIVE_FLIPS.stream().map(f -> f.get("uuid").getAsString()).toList();
        // Newest first: f was fed last, so it leads e.
        assertEquals(List.of("f".repeat(32), "e".repeat(32)), kept);
    }

    private static void feed(String uuidChar, String id, String name, String profit) {
        AhSniperClient.processIncomingFlip("{\"uuid\":\"" + uuidChar.repeat(32) + "\",\"internal_id\":\"" + id
                + "\",\"item_name\":\"" + name + "\"," + profit + "}");
    }
}
