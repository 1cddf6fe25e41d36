package net.minecraft;

/**
 * Stand-in for Minecraft's connection (class_2535): a disconnect prints its reason.
 */
public class class_2535 {
    
    public void method_10747(class_2561 reason) {
        System.out.println("Disconnected: " + reason.getString());
    }
}
