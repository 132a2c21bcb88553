/*
 * Creates ten keyboard shortcuts in one mod category, lists them as labelled rows for a Keybinds
 * tab, and rebinds or resets them at runtime. register() fills the static fields, and the rest of
 * the class reads those fields. The row list reads each field through a supplier, so bindKey and
 * resetKey act on whatever register() stored. Rebinding goes through the game's options when they
 * exist, and the key lookup is always rebuilt afterwards.
 */
package com.alberio.sniper.client.mobile;

import java.util.List;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class ModKeybindings {

    /**
     * Registered once when the class loads, under namespace "ah_sniper_mobile" and path "main".
     * All ten mappings share this category, so the controls screen groups them together.
     */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("ah_sniper_mobile", "main"));

    /**
     * Each of these fields stays null until register() runs. After that, each holds the mapping
     * that KeyMappingHelper returned for it.
     */
    public static KeyMapping keyOpenGui;
    public static KeyMapping toggleAutoInspectKey;
    public static KeyMapping toggleAutoBuyKey;
    public static KeyMapping cycleModeKey;
    public static KeyMapping toggleFarmMacroKey;
    public static KeyMapping farmLeftKey;
    public static KeyMapping farmRightKey;
    public static KeyMapping autoFishKey;
    public static KeyMapping autoExperimentKey;
    public static KeyMapping autoTerminalKey;

    /**
     * Must run during client setup, before any field is read. Each call builds new KeyMapping
     * objects and overwrites the fields with them.
     */
    public static void register() {
        // Every mapping follows the same pattern: a translation key under "key.ah_sniper_mobile.",
        // the keyboard (KEYSYM) input type, a default key and the shared category. The value
        // stored is the one registerKeyMapping returns.
        keyOpenGui = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.open",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_K, // Default keybind: K
                CATEGORY
        ));

        toggleAutoInspectKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.toggle_auto_inspect",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_SEMICOLON,  // Default keybind: ;
                CATEGORY
        ));

        toggleAutoBuyKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.toggle_auto_buy",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_B, // Default keybind: B
                CATEGORY
        ));

        cycleModeKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.cycle_mode",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_M, // Default keybind: M
                CATEGORY
        ));

        toggleFarmMacroKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.toggle_farm_macro",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_GRAVE, // Default keybind: `
                CATEGORY
        ));

        farmLeftKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.farm_left",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_LBRACKET, // Default keybind: [
                CATEGORY
        ));

        farmRightKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.farm_right",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_RBRACKET, // Default keybind: ]
                CATEGORY
        ));

        autoFishKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.auto_fish",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_J, // Default keybind: J
                CATEGORY
        ));

        autoExperimentKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.auto_experiment",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_O, // Default keybind: O
                CATEGORY
        ));

        autoTerminalKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.auto_terminal",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_P, // Default keybind: P
                CATEGORY
        ));
    }

    /**
     * One row of the Keybinds tab. The supplier reads the field each time, so a row always sees
     * the mapping that register() made last.
     */
    public record KeybindEntry(String id, String label, Supplier<KeyMapping> mappingSupplier) {}

    /**
     * The ten binds that register() makes, in the order the Keybinds tab lists them.
     */
    public static List<KeybindEntry> getAllKeybinds() {
        // Builds a new immutable list on every call. Each id matches the last part of the
        // translation key used in register().
        return List.of(
                new KeybindEntry("open", "Open Control Hub", () -> keyOpenGui),
                new KeybindEntry("toggle_auto_inspect", "Toggle Auto-Inspect", () -> toggleAutoInspectKey),
                new KeybindEntry("toggle_auto_buy", "Toggle Auto-Buy", () -> toggleAutoBuyKey),
                new KeybindEntry("cycle_mode", "Cycle Auto-Buy Mode", () -> cycleModeKey),
                new KeybindEntry("toggle_farm_macro", "Toggle Farming Macro", () -> toggleFarmMacroKey),
                new KeybindEntry("farm_left", "Farm Left", () -> farmLeftKey),
                new KeybindEntry("farm_right", "Farm Right", () -> farmRightKey),
                new KeybindEntry("auto_fish", "Auto-Fishing", () -> autoFishKey),
                new KeybindEntry("auto_experiment", "Auto-Experiment", () -> autoExperimentKey),
                new KeybindEntry("auto_terminal", "Auto-Terminal", () -> autoTerminalKey));
    }

    /**
     * Returns "None" when the mapping is unbound, or null because register() has not run yet.
     * Otherwise it returns the localized name of the key now bound, such as "K" for the default
     * open key.
     */
    public static String getBoundKeyLabel(KeyMapping mapping) {
        if (mapping == null || mapping.isUnbound()) return "None";
        return mapping.getTranslatedKeyMessage().getString();
    }

    /**
     * Binds through the game's options, which save the change, then rebuilds the key lookup.
     */
    public static void bindKey(KeyMapping mapping, InputConstants.Key key) {
        Minecraft client = Minecraft.getInstance();
        // If the client or its options are not available yet, the else branch only changes the
        // mapping object itself.
        if (client != null && client.options != null) {
            client.options.setKey(mapping, key);
        } else {
            mapping.setKey(key);
        }
        // Rebuilds the table that maps keys to mappings. Without it, presses of the new key would
        // not reach this mapping, and the old key could still trigger it.
        KeyMapping.resetMapping();
    }

    public static void resetKey(KeyMapping mapping) {
        // The default is the key passed to the constructor in register(), for example KEY_B for
        // the auto-buy mapping.
        bindKey(mapping, mapping.getDefaultKey());
    }

    public static void resetAllKeys() {
        // Goes through the rows in tab order and reads each mapping at call time. register() must
        // have run first, because resetKey reads each mapping's default key.
        for (KeybindEntry entry : getAllKeybinds()) {
            resetKey(entry.mappingSupplier().get());
        }
    }
}
