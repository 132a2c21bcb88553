// Stand-in for Minecraft's Packet: a message to the server (only printed here).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
