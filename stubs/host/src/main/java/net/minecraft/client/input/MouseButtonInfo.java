// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: which button, and the held modifier keys.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
