package com.alberio.sniper.client;

/**
 * Centralized keybinding registry.
 */
public class ModKeybindings {

    public static final net.minecraft.client.KeyMapping.Category CATEGORY =
            net.minecraft.client.KeyMapping.Category.register(net.minecraft.resources.Identifier.fromNamespaceAndPath("ah_sniper", "main"));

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
        toggleAutoInspectKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.toggle_auto_inspect",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        59, // GLFW_KEY_SEMICOLON
                        CATEGORY));

        toggleAutoBuyKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.toggle_auto_buy",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        66, // GLFW_KEY_B
                        CATEGORY));

        cycleModeKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.cycle_mode",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        77, // GLFW_KEY_M
                        CATEGORY));

        toggleFarmMacroKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.toggle_farm_macro",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        96, // GLFW_KEY_GRAVE_ACCENT
                        CATEGORY));

        farmLeftKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.farm_left",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        91, // GLFW_KEY_LEFT_BRACKET
                        CATEGORY));

        farmRightKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.farm_right",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        93, // GLFW_KEY_RIGHT_BRACKET
                        CATEGORY));

        autoFishKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.auto_fish",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        74, // GLFW_KEY_J
                        CATEGORY));

        autoExperimentKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.auto_experiment",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        79, // GLFW_KEY_O
                        CATEGORY));

        autoTerminalKey = net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper.registerKeyMapping(
                new net.minecraft.client.KeyMapping(
                        "key.ah_sniper.auto_terminal",
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        80, // GLFW_KEY_P
                        CATEGORY));
    }

    /**
     * @return true if a queued click of the auto-inspect toggle key was consumed
     */
    public static boolean wasPressed() {
        return toggleAutoInspectKey != null && toggleAutoInspectKey.consumeClick();
    }
}
