package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload id, for each direction.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry PLAY_S2C = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry PLAY_C2S = new PayloadTypeRegistry();
    private final Map<class_8710.class_9154<?>, class_9139<class_2540, ?>> codecs = new ConcurrentHashMap<>();
    
    public static PayloadTypeRegistry playS2C() {
        return PLAY_S2C;
    }
    
    public static PayloadTypeRegistry playC2S() {
        return PLAY_C2S;
    }
    
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<class_2540, T> codec) {
        // A second codec for the same id replaces the first here; Fabric API throws
        // IllegalArgumentException instead.
        codecs.put(id, codec);
    }
    
    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_9139<class_2540, T> codec(class_8710.class_9154<T> id) {
        return (class_9139<class_2540, T>) codecs.get(id);
    }
}
