package com.alberio.sniper.client.mobile;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Holds the mod's key mappings. Every field stays null until register() has run, so nothing should
 * read them before then.
 */
public class ModKeybindings {

    /**
     * One shared category puts every mapping below under a single heading in the controls screen.
     */
    public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("ah_sniper_mobile", "main"));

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
     * Call this once during client setup. Every call builds and registers a fresh set of mappings
     * and overwrites all ten fields.
     */
    public static void register() {
        // The first argument is a translation key, so the label the player sees comes from the
        // language file. KEYSYM makes the default a keyboard key rather than a mouse button.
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

        // This default is a raw key code rather than an InputConstants constant. A replacement
        // must also be a KEYSYM code, or the default will bind to a different key.
        toggleFarmMacroKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.ah_sniper_mobile.toggle_farm_macro",
                InputConstants.Type.KEYSYM,
                96, // Default keybind: `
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
}
