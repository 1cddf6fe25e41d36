package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for Minecraft's packet buffer (class_2540): bytes are read back in the order written.
 */
public class class_2540 {
    private final Deque<Byte> bytes = new ArrayDeque<>();
    
    public class_2540 method_52964(boolean value) {
        bytes.addLast((byte) (value ? 1 : 0));
        return this;
    }
    
    public boolean readBoolean() {
        return bytes.removeFirst() != 0;
    }
}
