// Stand-in for Minecraft's ClientPacketListener: the connection. What the mods send is printed
// ("[command] ...", "[packet] ...") and kept in order.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Map<UUID, PlayerInfo> playerInfos = new ConcurrentHashMap<>();
    private final List<String> sentCommands = Collections.synchronizedList(new ArrayList<>());
    private final List<Packet<?>> sentPackets = Collections.synchronizedList(new ArrayList<>());

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Sends a command (no leading slash); prints "[command] <cmd>". */
    public void sendCommand(String command) {
        sentCommands.add(command);
        Main.out("[command] " + command);
    }

    /** Sends a packet; prints "[packet] <packet>". */
    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        Main.out("[packet] " + packet);
    }

    /** The tab-list entry for a player (created on first ask, latency 0). */
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfos.computeIfAbsent(id, PlayerInfo::new);
    }

    /** Host-side: commands sent so far. */
    public List<String> getSentCommands() {
        synchronized (sentCommands) {
            return new ArrayList<>(sentCommands);
        }
    }

    /** Host-side: packets sent so far. */
    public List<Packet<?>> getSentPackets() {
        synchronized (sentPackets) {
            return new ArrayList<>(sentPackets);
        }
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }
}
