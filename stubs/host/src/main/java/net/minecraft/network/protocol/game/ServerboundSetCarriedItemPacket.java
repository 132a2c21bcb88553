// Stand-in for Minecraft's ServerboundSetCarriedItemPacket: "I now hold hotbar slot N".
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<Object> {
    public int getSlot() {
        return slot;
    }
}
