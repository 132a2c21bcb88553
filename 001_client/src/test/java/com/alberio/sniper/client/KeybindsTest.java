/*
 * Opens the Keybinds tab (key K, then 4) and rebinds open-GUI from K to L by clicking its label
 * and pressing a key. It checks options.txt, then restores K with the reset arrow. A second
 * rebind, auto-buy from B to N, is undone by Reset Defaults.
 */
package com.alberio.sniper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

/** J9: the Keybinds tab. */
class KeybindsTest {
    @Test
    void captureRebindsAndResetsRestoreTheDefaults() throws Exception {
        Minecraft mc = TestHost.start();
        TestHost.run(mc, "key K", "key 4");

        TestHost.run(mc, "click [K]", "key L");
        assertEquals("L", ModKeybindings.getBoundKeyLabel(ModKeybindings.keyOpenGui));
        // The new binding is written to options.txt at once, under the option name
        // key_key.ah_sniper.open.
        assertTrue(Files.readString(Path.of("options.txt")).contains("key_key.ah_sniper.open:key.keyboard.l"));

        TestHost.run(mc, "click ↺");
        assertEquals("K", ModKeybindings.getBoundKeyLabel(ModKeybindings.keyOpenGui));

        TestHost.run(mc, "click [B]", "key N");
        assertEquals("N", ModKeybindings.getBoundKeyLabel(ModKeybindings.toggleAutoBuyKey));
        TestHost.run(mc, "click Reset Defaults");
        assertEquals("B", ModKeybindings.getBoundKeyLabel(ModKeybindings.toggleAutoBuyKey));
    }
}
