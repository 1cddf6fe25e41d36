/*
 * Gathers macOS identifiers by running system_profiler, ioreg, sysctl, diskutil, ifconfig and
 * scutil through sh, keeping the normalized first output line of each. The CPU, BIOS and
 * fingerprint values join several results with "|". A command that fails or prints nothing adds an
 * empty field.
 */
package com.fenbenor.hardware;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class MacCollector implements HardwareInfoCollector {
    
    @Override
    public String getMotherboardSerial() {
        // awk prints the fourth whitespace-separated field of each matching line; executeCommand
        // keeps only the first such line.
        return executeCommand("system_profiler SPHardwareDataType | grep 'Serial Number' | awk '{print $4}'");
    }
    
    @Override
    public String getSystemUUID() {
        // Takes the first UUID line from the platform device entry; tr strips the quotes around
        // the value.
        return executeCommand("ioreg -rd1 -c IOPlatformExpertDevice | grep -E '(UUID)' | head -1 | awk '{print $3}' | tr -d '\"'");
    }
    
    @Override
    public String getCpuInfo() {
        String brand = executeCommand("sysctl -n machdep.cpu.brand_string");
        String cores = executeCommand("sysctl -n hw.ncpu");
        // A sysctl key that is not known prints nothing to stdout, which leaves its field empty,
        // as in "BRAND|8|".
        String freq = executeCommand("sysctl -n hw.cpufrequency");
        
        return normalize(brand + "|" + cores + "|" + freq);
    }
    
    @Override
    public String getDiskSerial() {
        // Uses the Volume UUID of the volume mounted at /.
        return executeCommand("diskutil info / | grep 'Volume UUID' | awk '{print $3}'");
    }
    
    @Override
    public String getMacAddress() {
        // Reads interface en0 only; if it is absent the value is empty.
        return executeCommand("ifconfig en0 | grep ether | awk '{print $2}'");
    }
    
    @Override
    public String getBiosInfo() {
        // Each line runs system_profiler again; a field missing from its output leaves that part
        // empty.
        String rom = executeCommand("system_profiler SPHardwareDataType | grep 'Boot ROM Version' | awk '{print $4}'");
        String smc = executeCommand("system_profiler SPHardwareDataType | grep 'SMC Version' | awk '{print $4}'");
        
        return normalize(rom + "|" + smc);
    }
    
    @Override
    public String getPlatform() {
        return "macOS";
    }
    
    @Override
    public String getSystemFingerprint() {
        String username = System.getProperty("user.name", "");
        String hostname = executeCommand("scutil --get ComputerName");
        return normalize(username + "|" + hostname);
    }
    
    /**
     * Runs the command through sh -c and keeps only the first stdout line, normalized. The exit
     * status is ignored and any error gives "".
     */
    private String executeCommand(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
                
                String line = reader.readLine();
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
    
    private String normalize(String input) {
        if (input == null || input.trim().isEmpty()) {
            return "";
        }
        
        return input.trim()
                   .replaceAll("\\s+", " ")
                   .toUpperCase();
    }
}
