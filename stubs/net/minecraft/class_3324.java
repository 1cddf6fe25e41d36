package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Minecraft's player list (class_3324): the players online, found by name.
 */
public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    
    public class_3222 method_14566(String name) {
        for (class_3222 player : players) {
            if (player.method_5477().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
    
    public void add(class_3222 player) {
        players.add(player);
    }
    
    public boolean remove(class_3222 player) {
        return players.remove(player);
    }
}
