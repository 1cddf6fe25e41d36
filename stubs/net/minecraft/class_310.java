package net.minecraft;

/**
 * Stand-in for Minecraft's client (class_310): its player (field_1724) and play handler;
 * execute runs the task at once.
 */
public class class_310 {
    public class_746 field_1724;
    private final class_634 handler = new class_634();
    
    public class_310(class_746 player) {
        this.field_1724 = player;
    }
    
    public class_634 method_1562() {
        return handler;
    }
    
    public void execute(Runnable task) {
        task.run();
    }
}
