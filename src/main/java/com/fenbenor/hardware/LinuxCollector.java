/*
 * Reads Linux identifiers from the sysfs DMI files, /proc/cpuinfo and /etc/hostname, and runs
 * shell pipelines for the disk serial and MAC address. Every result passes through normalize, so
 * it is trimmed, has its whitespace collapsed and is upper-cased. A failure yields an empty string
 * rather than an exception. A DMI file that cannot be read, for instance one restricted to root,
 * also yields an empty value.
 */
package com.fenbenor.hardware;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LinuxCollector implements HardwareInfoCollector {
    
    @Override
    public String getMotherboardSerial() {
        return readFile("/sys/class/dmi/id/board_serial");
    }
    
    @Override
    public String getSystemUUID() {
        return readFile("/sys/class/dmi/id/product_uuid");
    }
    
    @Override
    public String getCpuInfo() {
        // Counts lines starting with "processor" to get the logical CPU count and keeps the first
        // "model name" value. Four processors of one model give "MODEL|4"; when no model line
        // exists the result is "|4".
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            StringBuilder info = new StringBuilder();
            String line;
            int processors = 0;
            String model = "";
            
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("processor")) {
                    processors++;
                }
                if (line.startsWith("model name") && model.isEmpty()) {
                    // When nothing follows the colon, split returns one element, so index 1
                    // throws; the catch then returns empty for the whole CPU value.
                    model = line.split(":")[1].trim();
                }
            }
            
            return normalize(model + "|" + processors);
        } catch (Exception e) {
            return "";
        }
    }
    
    @Override
    public String getDiskSerial() {
        // 使用lsblk获取磁盘序列号
        return executeCommand("lsblk -o SERIAL -n -d | head -1");
    }
    
    @Override
    public String getMacAddress() {
        // 使用ip命令获取MAC地址
        return executeCommand("ip link show | grep -m1 'link/ether' | awk '{print $2}'");
    }
    
    @Override
    public String getBiosInfo() {
        String version = readFile("/sys/class/dmi/id/bios_version");
        String date = readFile("/sys/class/dmi/id/bios_date");
        String vendor = readFile("/sys/class/dmi/id/bios_vendor");
        
        // A missing file adds an empty field, for example "1.2||VENDOR".
        return normalize(version + "|" + date + "|" + vendor);
    }
    
    @Override
    public String getPlatform() {
        return "Linux";
    }
    
    @Override
    public String getSystemFingerprint() {
        String username = System.getProperty("user.name", "");
        String hostname = readFile("/etc/hostname");
        if (hostname.isEmpty()) {
            // System.getenv returns null when HOSTNAME is unset, which is why the next line checks
            // for null.
            hostname = System.getenv("HOSTNAME");
        }
        return normalize(username + "|" + (hostname != null ? hostname : ""));
    }
    
    /**
     * Returns only the file's first line.
     */
    private String readFile(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            return normalize(line != null ? line : "");
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Runs the command through sh -c so that pipes and quotes in the string work. Only the first
     * line of stdout is read; stderr is not read.
     */
    private String executeCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
                
                String line = reader.readLine();
                // Waits for the command to exit before returning; its exit status is not checked.
                process.waitFor();
                
                return normalize(line != null ? line : "");
            } finally {
                // Ends the process should it still run, and closes its pipes
                process.destroy();
            }
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Trims, collapses each run of whitespace to one space, and upper-cases; null or blank input
     * gives "". For example, " ab\tcd " becomes "AB CD".
     */
    private String normalize(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        
        return input.trim()
                   .replaceAll("\\s+", " ")
                   .toUpperCase();
    }
}
