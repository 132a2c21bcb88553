// Stand-in for Minecraft's com.mojang.blaze3d.platform.Window: fixed sizes, no real window.
package com.mojang.blaze3d.platform;

public class Window {
    public int getGuiScaledWidth() {
        return 480;
    }

    public int getGuiScaledHeight() {
        return 270;
    }

    public int getScreenWidth() {
        return 1920;
    }

    public int getScreenHeight() {
        return 1080;
    }

    public double getGuiScale() {
        return 4.0;
    }
}
