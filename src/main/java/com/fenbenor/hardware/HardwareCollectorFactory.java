/*
 * Picks one HardwareInfoCollector for the running OS, testing Windows, then macOS, then Linux in
 * that order. For any other OS it returns a collector built only on JVM system properties. Each
 * call constructs a new collector.
 */
package com.fenbenor.hardware;

public class HardwareCollectorFactory {
    
    public static HardwareInfoCollector create() {
        if (PlatformDetector.isWindows()) {
            return new WindowsCollector();
        } else if (PlatformDetector.isMac()) {
            return new MacCollector();
        } else if (PlatformDetector.isLinux()) {
            return new LinuxCollector();
        } else {
            // 对于其他平台，返回后备收集器
            return new FallbackCollector();
        }
    }
    
    /**
     * 后备收集器，用于不支持的平台
     * 只提供系统属性
     */
    private static class FallbackCollector implements HardwareInfoCollector {
        /**
         * Returns empty strings for the motherboard, disk, MAC and BIOS values.
         * MachineCodeGenerator turns an empty value into UNKNOWN_ plus its type, so those segments
         * match on every machine that uses this collector.
         */
        @Override
        public String getMotherboardSerial() { return ""; }
        
        /**
         * Reports the JVM name in place of a system UUID, so machines running the same JVM share
         * this value.
         */
        @Override
        public String getSystemUUID() { return System.getProperty("java.vm.name", ""); }
        
        @Override
        public String getCpuInfo() { return System.getProperty("os.arch", ""); }
        
        @Override
        public String getDiskSerial() { return ""; }
        
        @Override
        public String getMacAddress() { return ""; }
        
        @Override
        public String getBiosInfo() { return ""; }
        
        @Override
        public String getPlatform() { return "Unknown"; }
        
        @Override
        public String getSystemFingerprint() {
            return System.getProperty("user.name", "") + "|" + 
                   System.getProperty("user.home", "");
        }
    }
}
