package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's command source (class_2168): a permission level, the server, and
 * feedback printed on the console.
 */
public class class_2168 {
    private final MinecraftServer server;
    private final int permissionLevel;
    
    public class_2168(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }
    
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }
    
    public MinecraftServer method_9211() {
        return server;
    }
    
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        System.out.println(feedback.get().getString());
    }
}
