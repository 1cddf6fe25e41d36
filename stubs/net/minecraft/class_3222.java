package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Minecraft's server-side player (class_3222): a name, the offline-mode UUID made from
 * it, the play handler (field_13987) and the address he plays from (method_14209).
 */
public class class_3222 {
    public class_3244 field_13987;
    private final String name;
    private final UUID uuid;
    
    public class_3222(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
    
    public UUID method_5667() {
        return uuid;
    }
    
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
    
    /**
     * The stand-in's players all join from this machine.
     */
    public String method_14209() {
        return "127.0.0.1";
    }
}
