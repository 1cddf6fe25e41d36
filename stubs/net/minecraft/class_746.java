package net.minecraft;

/**
 * Stand-in for Minecraft's client-side player (class_746): its name.
 */
public class class_746 {
    private final String name;
    
    public class_746(String name) {
        this.name = name;
    }
    
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
