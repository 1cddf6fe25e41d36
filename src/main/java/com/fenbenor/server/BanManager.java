package com.fenbenor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class BanManager {
    private static final Path BAN_FILE = Paths.get("bans.json");
    private final Map<String, BanEntry> bans = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public BanManager() {
        loadBans();
        registerEvents();
    }

    public void banPlayer(String machineCode, String reason) {
        BanEntry entry = new BanEntry();
        entry.machineCode = machineCode;
        entry.reason = reason;
        entry.timestamp = System.currentTimeMillis();
        entry.bannedBy = "Server";
        bans.put(machineCode, entry);
        saveBans();
    }

    public void unbanPlayer(String machineCode) {
        bans.remove(machineCode);
        saveBans();
    }
    
    /**
     * Remove a ban by machine code, supporting partial matching
     * Checks both exact match and partial match (5-segment)
     * Returns true if a ban was found and removed
     */
    public boolean unbanByMachineCode(String machineCode) {
        if (machineCode == null || machineCode.isEmpty()) {
            return false;
        }
        
        boolean removed = false;
        
        // First, try exact match
        if (bans.containsKey(machineCode)) {
            bans.remove(machineCode);
            removed = true;
        }
        
        // Then, try partial matching (check if new code matches any banned code segments)
        String[] newCodeSegments = machineCode.split("-");
        if (newCodeSegments.length == 5) {
            // Check all banned codes for partial matches
            Iterator<Map.Entry<String, BanEntry>> iterator = bans.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BanEntry> entry = iterator.next();
                String bannedCode = entry.getKey();
                String[] bannedSegments = bannedCode.split("-");
                
                if (bannedSegments.length == 5) {
                    // Check if any segment matches
                    boolean matches = false;
                    for (int i = 0; i < 5; i++) {
                        if (newCodeSegments[i].equals(bannedSegments[i])) {
                            matches = true;
                            break; // Only need one match
                        }
                    }
                    
                    if (matches) {
                        iterator.remove();
                        removed = true;
                    }
                }
            }
        }
        
        if (removed) {
            saveBans();
        }
        
        return removed;
    }
    
    /**
     * Get the ban entry for a machine code, if it exists
     */
    public BanEntry getBanEntry(String machineCode) {
        return bans.get(machineCode);
    }

    public boolean isBanned(String machineCode) {
        return bans.containsKey(machineCode);
    }
    
    /**
     * Check if a machine code shares any segment at the same position with a banned code
     * Returns the matching BanEntry if found, null otherwise
     */
    public BanEntry checkPartialMatch(String machineCode) {
        if (machineCode == null || machineCode.isEmpty()) {
            return null;
        }
        
        String[] newCodeSegments = machineCode.split("-");
        if (newCodeSegments.length != 5) {
            return null;
        }
        
        // Check all banned codes for partial matches
        for (Map.Entry<String, BanEntry> entry : bans.entrySet()) {
            String bannedCode = entry.getKey();
            String[] bannedSegments = bannedCode.split("-");
            
            if (bannedSegments.length == 5) {
                // Check if any segment matches
                boolean hasMatch = false;
                for (int i = 0; i < 5; i++) {
                    if (newCodeSegments[i].equals(bannedSegments[i])) {
                        hasMatch = true;
                        break;
                    }
                }
                
                if (hasMatch) {
                    return entry.getValue();
                }
            }
        }
        
        return null;
    }

    private void loadBans() {
        if (!Files.exists(BAN_FILE)) {
            return;
        }

        try {
            String json = new String(Files.readAllBytes(BAN_FILE));
            BanData data = gson.fromJson(json, BanData.class);
            if (data != null && data.bans != null) {
                bans.putAll(data.bans);
            }
        } catch (IOException | JsonParseException e) {
            System.err.println("Failed to load bans: " + e.getMessage());
        }
    }

    private synchronized void saveBans() {
        try {
            BanData data = new BanData();
            data.bans = new HashMap<>(bans);
            String json = gson.toJson(data);
            // Written whole beside the file, then moved over it, so a stop mid-write leaves the old one
            Path temp = Paths.get(BAN_FILE + ".tmp");
            Files.write(temp, json.getBytes());
            Files.move(temp, BAN_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("Failed to save bans: " + e.getMessage());
        }
    }

    private void registerEvents() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            String playerName = player.method_5477().getString();
            UUID playerUuid = player.method_5667();
            
            // Check if the player has a machine code in our records
            String historicalMachineCode = MachineCodeStorage.getMachineCode(playerUuid);
            if (historicalMachineCode == null) {
                historicalMachineCode = MachineCodeStorage.getMachineCodeByPlayerName(playerName);
            }
            
            // If player has a recorded machine code, check ban status
            if (historicalMachineCode != null && !historicalMachineCode.isEmpty()) {
                BanEntry entry = null;
                if (isBanned(historicalMachineCode)) {
                    entry = getBanEntry(historicalMachineCode);
                } else {
                    entry = checkPartialMatch(historicalMachineCode);
                }
                
                if (entry != null) {
                    // Player has banned machine code - disconnect them immediately
                    String reason = entry.reason != null ? entry.reason : "未知原因";
                    server.execute(() -> {
                        if (player.field_13987 != null) {
                            player.field_13987.method_52396(class_2561.method_43470("你因为 " + reason + " 被封禁"));
                        }
                    });
                    return; // Exit early - no need to wait for new machine code
                }
            }
            
            // Run check in background thread to wait for mod packet
            new Thread(() -> {
                try {
                    // Wait for the mod packet (up to 10 seconds)
                    // Check every 500ms, up to 20 times
                    for (int i = 0; i < 20; i++) {
                        Thread.sleep(500); // Check every 500ms
                        String machineCode = MachineCodeStorage.getMachineCodeByPlayerName(playerName);
                        
                        // Machine code received
                        if (machineCode != null) {
                            // Check if machine code has changed (multiple machine codes detected)
                            String oldMachineCode = MachineCodeStorage.getMachineCode(playerUuid);
                            if (oldMachineCode != null && !oldMachineCode.equals(machineCode)) {
                                // Multiple machine codes detected - ban all of them
                                Set<String> allMachineCodes = MachineCodeStorage.getAllMachineCodes(playerUuid);
                                // Also include the new and old machine codes
                                allMachineCodes.add(machineCode);
                                allMachineCodes.add(oldMachineCode);
                                
                                String reason = "账户使用多个机器码登录（可能禁用模组或使用不同设备）";
                                // Ban all machine codes associated with this account
                                for (String code : allMachineCodes) {
                                    if (!isBanned(code)) {
                                        banPlayer(code, reason);
                                    }
                                }
                                
                                server.execute(() -> {
                                    if (player.field_13987 != null) {
                                        player.field_13987.method_52396(class_2561.method_43470("检测到账户使用多个机器码登录，所有相关机器码已被封禁"));
                                    }
                                });
                                return; // Exit early - all machine codes banned
                            }
                            
                            MachineCodeStorage.storeMachineCode(playerUuid, playerName, machineCode);
                            
                            // Now check ban status with the NEW machine code
                            BanEntry entry = null;
                            if (isBanned(machineCode)) {
                                entry = getBanEntry(machineCode);
                            } else {
                                // Check partial match - any matching segment counts
                                entry = checkPartialMatch(machineCode);
                            }
                            
                            if (entry != null) {
                                // Player is banned, disconnect
                                String reason = entry.reason != null ? entry.reason : "未知原因";
                                server.execute(() -> {
                                    if (player.field_13987 != null) {
                                        player.field_13987.method_52396(class_2561.method_43470("你因为 " + reason + " 被封禁"));
                                    }
                                });
                            }
                            return; // Exit early - we got the code and checked it
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // No machine code arrived; the mod check handles this case
            }).start();
        });
    }

    public static class BanEntry {
        public String machineCode;
        public String reason;
        public long timestamp;
        public String bannedBy;
    }

    private static class BanData {
        public Map<String, BanEntry> bans;
    }
}
