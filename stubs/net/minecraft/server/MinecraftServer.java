package net.minecraft.server;

import net.minecraft.class_3324;

/**
 * Stand-in for Minecraft's server: its player list (method_3760); execute runs the task at once.
 */
public class MinecraftServer {
    private final class_3324 playerList = new class_3324();
    
    public class_3324 method_3760() {
        return playerList;
    }
    
    public void execute(Runnable task) {
        task.run();
    }
}
