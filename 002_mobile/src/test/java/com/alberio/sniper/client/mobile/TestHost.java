package com.alberio.sniper.client.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * Starts the host with this mod the way the game does, in the test's scratch folder: a fresh
 * config with host "auto" and the licence URL on this machine, then the fabric.mod.json entrypoint.
 */
final class TestHost {
    private TestHost() {
    }

    static Minecraft start(String authServerUrl) throws IOException {
        Path config = Path.of("config");
        if (Files.exists(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.deleteIfExists(Path.of("options.txt"));
        Files.createDirectories(config);
        Files.writeString(config.resolve("ah_sniper_mobile.json"), "{\"serverHost\":\"auto\"}");
        Files.writeString(config.resolve("sb-sniper-license.json"), "{\"authServerUrl\":\"" + authServerUrl + "\"}");
        return Main.start();
    }

    static Minecraft start() throws IOException {
        return start("http://127.0.0.1:9");
    }

    /** Each line is one player action, followed by one client tick. */
    static void run(Minecraft mc, String... lines) {
        for (String line : lines) {
            Main.input(mc, line);
            Main.tick(mc);
        }
    }

    static void ticks(Minecraft mc, int n) {
        for (int i = 0; i < n; i++) {
            Main.tick(mc);
        }
    }

    /** Whether the host printed a line that starts with the text. */
    static boolean printed(String start) {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().anyMatch(line -> line.startsWith(start));
        }
    }

    /** How many printed lines start with the text. */
    static long count(String start) {
        synchronized (Main.OUTPUT) {
            return Main.OUTPUT.stream().filter(line -> line.startsWith(start)).count();
        }
    }

    /** Ticks until the condition holds, for at most about five seconds. */
    static void until(Minecraft mc, String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            ticks(mc, 1);
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean(), "timed out waiting for " + what);
    }

    /** A flip as the backend sends it. */
    static String flip(String uuid, String name, long profit) {
        return "{\"uuid\":\"" + uuid + "\",\"item_name\":\"" + name + "\",\"buy_price\":1000000,\"net_profit\":" + profit + "}";
    }
}
