package net.minecraft;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's server play handler (class_3244): a kick (method_52396) prints the
 * reason, takes the player off the player list and fires DISCONNECT.
 */
public class class_3244 {
    public final class_3222 field_14140;
    private final MinecraftServer server;
    
    public class_3244(class_3222 player, MinecraftServer server) {
        this.field_14140 = player;
        this.server = server;
        player.field_13987 = this;
    }
    
    public void method_52396(class_2561 reason) {
        disconnect(field_14140.method_5477().getString() + " lost connection: " + reason.getString());
    }
    
    /**
     * The host's part when the connection ends: once per player, with a console line.
     */
    public void disconnect(String message) {
        if (server.method_3760().remove(field_14140)) {
            System.out.println(message);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        }
    }
}
