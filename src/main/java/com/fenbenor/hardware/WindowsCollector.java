/*
 * Collects Windows identifiers by running wmic and getmac through cmd, keeping the non-header
 * lines of each output, joined by spaces and normalized. The CPU and BIOS values join several
 * queries with "|". The system fingerprint uses the user name and the computer-name environment
 * variables. A failure yields an empty string.
 */
package com.fenbenor.hardware;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class WindowsCollector implements HardwareInfoCollector {
    
    @Override
    public String getMotherboardSerial() {
        return executeCommand("wmic baseboard get serialnumber");
    }
    
    @Override
    public String getSystemUUID() {
        return executeCommand("wmic csproduct get uuid");
    }
    
    @Override
    public String getCpuInfo() {
        // 组合CPU的名称、核心数和最大频率
        String name = executeCommand("wmic cpu get name");
        // Each query is a separate process. On a machine with several CPUs each one prints a line,
        // and these are joined, for example "4 4".
        String cores = executeCommand("wmic cpu get numberofcores");
        String maxClockSpeed = executeCommand("wmic cpu get maxclockspeed");
        
        return normalize(name + "|" + cores + "|" + maxClockSpeed);
    }
    
    @Override
    public String getDiskSerial() {
        // Limited to the drive whose index is 0.
        return executeCommand("wmic diskdrive where index=0 get serialnumber");
    }
    
    @Override
    public String getMacAddress() {
        // CSV with no header line. Every adapter row is kept and joined with spaces, so the value
        // changes when adapters are added or removed.
        return executeCommand("getmac /fo csv /nh");
    }
    
    @Override
    public String getBiosInfo() {
        String version = executeCommand("wmic bios get version");
        String date = executeCommand("wmic bios get releasedate");
        String manufacturer = executeCommand("wmic bios get manufacturer");
        
        return normalize(version + "|" + date + "|" + manufacturer);
    }
    
    @Override
    public String getPlatform() {
        return "Windows";
    }
    
    @Override
    public String getSystemFingerprint() {
        // Windows特定的系统指纹
        String username = System.getProperty("user.name", "");
        // HOSTNAME is tried only when COMPUTERNAME is unset.
        String hostname = System.getenv("COMPUTERNAME");
        if (hostname == null) {
            hostname = System.getenv("HOSTNAME");
        }
        return normalize(username + "|" + (hostname != null ? hostname : ""));
    }
    
    private String executeCommand(String command) {
        try {
            // exec splits this string on whitespace, and cmd /c receives the remaining tokens as
            // its command.
            Process process = Runtime.getRuntime().exec("cmd /c " + command);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8))) {
                
                StringBuilder output = new StringBuilder();
                String line;
                
                // Skips blank lines, the listed wmic column headers, and any other line made only
                // of letters. For "SerialNumber", "", "ABC123" the output is "ABC123 ".
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && 
                        !line.equalsIgnoreCase("SerialNumber") &&
                        !line.equalsIgnoreCase("UUID") &&
                        !line.equalsIgnoreCase("Name") &&
                        !line.equalsIgnoreCase("NumberOfCores") &&
                        !line.equalsIgnoreCase("MaxClockSpeed") &&
                        !line.equalsIgnoreCase("Version") &&
                        !line.equalsIgnoreCase("ReleaseDate") &&
                        !line.equalsIgnoreCase("Manufacturer") &&
                        !Pattern.matches("^[A-Za-z]+\\s*$", line)) {
                        // Joins the kept lines with spaces; normalize trims the trailing space.
                        output.append(line).append(" ");
                    }
                }
                
                // Waits for the process to exit; its exit status is ignored.
                process.waitFor();
                return normalize(output.toString());
            } finally {
                // Closes its other pipes, and ends the process should it still run
                process.getOutputStream().close();
                process.getErrorStream().close();
                process.destroy();
            }
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Trims, collapses each run of whitespace to one space, and upper-cases; null or blank input
     * gives "".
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
