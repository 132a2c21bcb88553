package com.alberio.sniper.client;

/**
 * Centralized keybinding registry.
 */
public class ModKeybindings {

    public static final net.minecraft.client.KeyMapping.Category CATEGORY =
            net.minecraft.client.KeyMapping.Category.register(net.minecraft.resources.Identifier.fromNamespaceAndPath("ah_sniper", "main"));

    public static net.minecraft.client.KeyMapping keyOpenGui;
    public static net.minecraft.client.KeyMapping toggleAutoInspectKey;
    public static net.minecraft.client.KeyMapping toggleAutoBuyKey;
    public static net.minecraft.client.KeyMapping cycleModeKey;
    public static net.minecraft.client.KeyMapping toggleFarmMacroKey;
    public static net.minecraft.client.KeyMapping farmLeftKey;
    public static net.minecraft.client.KeyMapping farmRightKey;
    public static net.minecraft.client.KeyMapping autoFishKey;
    public static net.minecraft.client.KeyMapping autoExperimentKey;
    public static net.minecraft.client.KeyMapping autoTerminalKey;

    public static void register() {
        keyOpenGui = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.open",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_K, // GLFW_KEY_K
                        CATEGORY));

        toggleAutoInspectKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.toggle_auto_inspect",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_SEMICOLON, // GLFW_KEY_SEMICOLON
                        CATEGORY));

        toggleAutoBuyKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.toggle_auto_buy",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_B, // GLFW_KEY_B
                        CATEGORY));

        cycleModeKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.cycle_mode",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_M, // GLFW_KEY_M
                        CATEGORY));

        toggleFarmMacroKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.toggle_farm_macro",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_GRAVE, // GLFW_KEY_GRAVE_ACCENT
                        CATEGORY));

        farmLeftKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.farm_left",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_LBRACKET, // GLFW_KEY_LEFT_BRACKET
                        CATEGORY));

        farmRightKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.farm_right",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_RBRACKET, // GLFW_KEY_RIGHT_BRACKET
                        CATEGORY));

        autoFishKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.auto_fish",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_J, // GLFW_KEY_J
                        CATEGORY));

        autoExperimentKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.auto_experiment",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_O, // GLFW_KEY_O
                        CATEGORY));

        autoTerminalKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.auto_terminal",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        com.mojang.blaze3d.platform.InputConstants.KEY_P, // GLFW_KEY_P
                        CATEGORY));
    }

    /**
     * @return true if a queued click of the auto-inspect toggle key was consumed
     */
    public static boolean wasPressed() {
        return toggleAutoInspectKey != null && toggleAutoInspectKey.consumeClick();
    }

    /**
     * One row of the Keybinds tab. The supplier reads the field each time, so a row always sees
     * the mapping that register() made last.
     */
    public record KeybindEntry(String id, String label, java.util.function.Supplier<net.minecraft.client.KeyMapping> mappingSupplier) {}

    /**
     * The ten binds that register() makes, in the order the Keybinds tab lists them.
     */
    public static java.util.List<KeybindEntry> getAllKeybinds() {
        return java.util.List.of(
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

    public static String getBoundKeyLabel(net.minecraft.client.KeyMapping mapping) {
        if (mapping == null || mapping.isUnbound()) return "None";
        return mapping.getTranslatedKeyMessage().getString();
    }

    /**
     * Binds through the game's options, which save the change, then rebuilds the key lookup.
     */
    public static void bindKey(net.minecraft.client.KeyMapping mapping, com.mojang.blaze3d.platform.InputConstants.Key key) {
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client != null && client.options != null) {
            client.options.setKey(mapping, key);
        } else {
            mapping.setKey(key);
        }
        net.minecraft.client.KeyMapping.resetMapping();
    }

    public static void resetKey(net.minecraft.client.KeyMapping mapping) {
        bindKey(mapping, mapping.getDefaultKey());
    }

    public static void resetAllKeys() {
        for (KeybindEntry entry : getAllKeybinds()) {
            resetKey(entry.mappingSupplier().get());
        }
    }
}
