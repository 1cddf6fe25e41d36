package standin;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Stand-in for a Minecraft 1.21 client running Fabric Loader. It starts the "client" entrypoints
 * of fabric.mod.json, then stands in for joining a server as --username NAME. The process ends
 * when the mods' work for the join is done.
 */
public class ClientHost {
    
    public static void main(String[] args) {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) {
                username = args[i + 1];
            }
        }
        start();
        join(username);
    }
    
    public static void start() {
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
    }
    
    public static class_310 join(String username) {
        class_310 client = new class_310(new class_746(username));
        System.out.println("Joined the server as " + username);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), null, client);
        return client;
    }
}
