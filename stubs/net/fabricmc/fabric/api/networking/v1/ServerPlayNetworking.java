package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

/**
 * Stand-in for Fabric API's ServerPlayNetworking: the receivers of payloads sent by clients.
 */
public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
    
    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        receivers.put(id, handler);
    }
    
    /**
     * The host's part: a payload from the player's client, decoded with its registered codec and
     * handed to its receiver.
     */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(class_3222 player, class_8710.class_9154<T> id, class_2540 buf) {
        T payload = PayloadTypeRegistry.playC2S().codec(id).decode(buf);
        ((PlayPayloadHandler<T>) receivers.get(id)).receive(payload, () -> player);
    }
    
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }
    
    @FunctionalInterface
    public interface Context {
        class_3222 player();
    }
}
