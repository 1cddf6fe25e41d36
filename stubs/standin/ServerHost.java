package standin;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for a Minecraft 1.21 dedicated server running Fabric Loader. It starts the "main"
 * entrypoints of fabric.mod.json, registers commands and fires the server's events, then reads
 * console lines: "join NAME" and "leave NAME" stand in for a player connecting and leaving,
 * "stop" stops the server, and any other line is a command run as the console.
 */
public class ServerHost {
    private final MinecraftServer server = new MinecraftServer();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    
    public static void main(String[] args) throws IOException {
        ServerHost host = new ServerHost();
        host.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
            host.console(line.trim());
        }
        host.stop();
        System.exit(0);
    }
    
    public void start() {
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            mod.onInitialize();
        }
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        System.out.println("Server started: type join NAME, leave NAME, a command, or stop");
    }
    
    public void console(String line) {
        if (line.startsWith("join ")) {
            join(line.substring(5).trim());
        } else if (line.startsWith("leave ")) {
            class_3222 player = server.method_3760().method_14566(line.substring(6).trim());
            if (player != null) {
                player.field_13987.disconnect(player.method_5477().getString() + " left the game");
            }
        } else if (!line.isEmpty()) {
            command(line, 4);
        }
    }
    
    public class_3222 join(String name) {
        class_3222 player = new class_3222(name);
        class_3244 handler = new class_3244(player, server);
        server.method_3760().add(player);
        System.out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler, null, server);
        return player;
    }
    
    /**
     * Runs a command line, with or without its leading "/", for a source of the given permission
     * level; an error is printed, as the console does.
     */
    public void command(String line, int permissionLevel) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, new class_2168(server, permissionLevel));
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
    
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        System.out.println("Server stopped");
    }
}
