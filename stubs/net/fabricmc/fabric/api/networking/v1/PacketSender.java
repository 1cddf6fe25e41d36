package net.fabricmc.fabric.api.networking.v1;

/**
 * Stand-in for Fabric API's PacketSender; the mod only receives it.
 */
public interface PacketSender {
}
