// Stand-in for Fabric API's PacketSender: type only (JOIN's second argument).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
