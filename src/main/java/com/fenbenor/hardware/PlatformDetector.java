/*
 * Reports the operating system from the lowercased os.name property, which is read once when the
 * class loads.
 */
package com.fenbenor.hardware;

import java.util.Locale;

/**
 * Tells the platform from the os.name system property.
 */
public class PlatformDetector {
    
    /**
     * A missing property gives the empty string, so all three checks answer false; Locale.ROOT
     * keeps the lowercasing independent of the default locale.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    
    public static boolean isWindows() {
        return OS_NAME.contains("win");
    }
    
    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }
    
    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }
}
