/*
 * Keeps machine codes in four static concurrent maps and mirrors them to machine_codes.json. The
 * maps hold the current code per UUID, every code seen per UUID, the code per lower-cased player
 * name, and the last name per UUID. loadStorage merges the file into the maps. Each save writes a
 * full snapshot of the maps, so a save that runs before loadStorage replaces the file with only
 * what is then in memory. Most mutators save right after changing a map.
 * temporarilyRemoveMachineCode does not save, so its removal reaches the file only when a later
 * call saves.
 */
package com.fenbenor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MachineCodeStorage {
    /**
     * A relative path, resolved against the process working directory.
     */
    private static final Path STORAGE_FILE = Paths.get("machine_codes.json");
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<UUID, String> uuidToMachineCode = new ConcurrentHashMap<>();
    /**
     * The values are plain HashSets inside a concurrent map, and getAllMachineCodes hands callers
     * the live set.
     */
    private static final Map<UUID, Set<String>> uuidToAllMachineCodes = new ConcurrentHashMap<>();
    /**
     * Every writer in this class lower-cases the key, so lookups by name are case-insensitive.
     */
    private static final Map<String, String> playerNameToMachineCode = new ConcurrentHashMap<>();
    private static final Map<UUID, String> uuidToPlayerName = new ConcurrentHashMap<>();
    
    public static void loadStorage() {
        if (!Files.exists(STORAGE_FILE)) {
            return;
        }
        
        try {
            // Decoded with the platform default charset, the same one saveStorage uses when it
            // encodes.
            String json = new String(Files.readAllBytes(STORAGE_FILE));
            // An empty file parses to null, which the next check skips.
            StorageData data = gson.fromJson(json, StorageData.class);
            
            if (data != null) {
                if (data.playerNameToMachineCode != null) {
                    // Merges into what is already in memory, so entries not in the file are kept.
                    playerNameToMachineCode.putAll(data.playerNameToMachineCode);
                }
                if (data.uuidToMachineCode != null) {
                    for (Map.Entry<String, String> entry : data.uuidToMachineCode.entrySet()) {
                        try {
                            // A key that is not a valid UUID is dropped silently, and the other
                            // entries still load.
                            UUID uuid = UUID.fromString(entry.getKey());
                            uuidToMachineCode.put(uuid, entry.getValue());
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                if (data.uuidToPlayerName != null) {
                    for (Map.Entry<String, String> entry : data.uuidToPlayerName.entrySet()) {
                        try {
                            UUID uuid = UUID.fromString(entry.getKey());
                            uuidToPlayerName.put(uuid, entry.getValue());
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
                if (data.uuidToAllMachineCodes != null) {
                    for (Map.Entry<String, List<String>> entry : data.uuidToAllMachineCodes.entrySet()) {
                        try {
                            UUID uuid = UUID.fromString(entry.getKey());
                            // Duplicates in the stored list collapse when it becomes a set.
                            uuidToAllMachineCodes.put(uuid, new HashSet<>(entry.getValue()));
                        } catch (IllegalArgumentException e) {
                        }
                    }
                }
            }
        } catch (IOException | JsonParseException e) {
            // Entries merged before the failure stay in memory.
            System.err.println("Failed to load machine code storage: " + e.getMessage());
        }
    }
    
    /**
     * synchronized so two saves never write the temp file at once, though the maps may still
     * change while the snapshot is copied.
     */
    private static synchronized void saveStorage() {
        try {
            StorageData data = new StorageData();
            // UUID keys become strings because StorageData is what Gson serializes.
            Map<String, String> uuidMap = new HashMap<>();
            for (Map.Entry<UUID, String> entry : uuidToMachineCode.entrySet()) {
                uuidMap.put(entry.getKey().toString(), entry.getValue());
            }
            data.uuidToMachineCode = uuidMap;
            data.playerNameToMachineCode = new HashMap<>(playerNameToMachineCode);
            Map<String, String> uuidToNameMap = new HashMap<>();
            for (Map.Entry<UUID, String> entry : uuidToPlayerName.entrySet()) {
                uuidToNameMap.put(entry.getKey().toString(), entry.getValue());
            }
            data.uuidToPlayerName = uuidToNameMap;
            Map<String, List<String>> uuidToAllCodesMap = new HashMap<>();
            for (Map.Entry<UUID, Set<String>> entry : uuidToAllMachineCodes.entrySet()) {
                uuidToAllCodesMap.put(entry.getKey().toString(), new ArrayList<>(entry.getValue()));
            }
            data.uuidToAllMachineCodes = uuidToAllCodesMap;
            
            String json = gson.toJson(data);
            // Written whole beside the file, then moved over it, so a stop mid-write leaves the old one
            Path temp = Paths.get(STORAGE_FILE + ".tmp");
            Files.write(temp, json.getBytes());
            // Filesystems that cannot move atomically throw here; the exception is an IOException,
            // so it is logged and the old file remains.
            Files.move(temp, STORAGE_FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            System.err.println("Failed to save machine code storage: " + e.getMessage());
        }
    }
    
    /**
     * Updates only the current code, leaving the history and name maps untouched.
     */
    public static void storeMachineCode(UUID playerUuid, String machineCode) {
        uuidToMachineCode.put(playerUuid, machineCode);
        saveStorage();
    }
    
    public static void storeMachineCode(UUID playerUuid, String playerName, String machineCode) {
        // put returns the previous current code, which feeds the history below.
        String oldMachineCode = uuidToMachineCode.put(playerUuid, machineCode);
        
        // Example: stored A and a new code B leave the history holding A and B, and B becomes the
        // current code.
        uuidToAllMachineCodes.computeIfAbsent(playerUuid, k -> new HashSet<>()).add(machineCode);
        
        if (oldMachineCode != null && !oldMachineCode.equals(machineCode)) {
            uuidToAllMachineCodes.get(playerUuid).add(oldMachineCode);
        }
        
        playerNameToMachineCode.put(playerName.toLowerCase(), machineCode);
        uuidToPlayerName.put(playerUuid, playerName);
        saveStorage();
    }
    
    /**
     * Returns false when no code is stored, so a first code never counts as different.
     */
    public static boolean hasDifferentMachineCode(UUID playerUuid, String newMachineCode) {
        String oldMachineCode = uuidToMachineCode.get(playerUuid);
        if (oldMachineCode == null) {
            return false;
        }
        return !oldMachineCode.equals(newMachineCode);
    }
    
    public static Set<String> getAllMachineCodes(UUID playerUuid) {
        // The default set is not put into the map, so adds to it are lost when no history exists.
        return uuidToAllMachineCodes.getOrDefault(playerUuid, new HashSet<>());
    }
    
    public static void storeMachineCodeByPlayerName(String playerName, String machineCode) {
        // Touches only the name map; the UUID maps are left as they are.
        playerNameToMachineCode.put(playerName.toLowerCase(), machineCode);
        saveStorage();
    }
    
    public static String getMachineCode(UUID playerUuid) {
        return uuidToMachineCode.get(playerUuid);
    }
    
    public static String getMachineCodeByPlayerName(String playerName) {
        return playerNameToMachineCode.get(playerName.toLowerCase());
    }
    
    public static String getPlayerName(UUID playerUuid) {
        return uuidToPlayerName.get(playerUuid);
    }
    
    /**
     * Drops the current code and the name along with its name mapping, but keeps the code history.
     */
    public static void removeMachineCode(UUID playerUuid) {
        uuidToMachineCode.remove(playerUuid);
        String playerName = uuidToPlayerName.remove(playerUuid);
        if (playerName != null) {
            playerNameToMachineCode.remove(playerName.toLowerCase());
        }
        saveStorage();
    }
    
    public static void removePlayerNameMapping(String playerName) {
        playerNameToMachineCode.remove(playerName.toLowerCase());
        saveStorage();
    }
    
    /**
     * Does not save, unlike the other removals.
     */
    public static void temporarilyRemoveMachineCode(UUID playerUuid) {
        uuidToMachineCode.remove(playerUuid);
    }
    
    /**
     * With a null currentMachineCode only the history is dropped, and the current code and name
     * mapping stay as they were.
     */
    public static void clearMachineCodeHistory(UUID playerUuid, String currentMachineCode) {
        uuidToAllMachineCodes.remove(playerUuid);
        
        if (currentMachineCode != null) {
            uuidToMachineCode.put(playerUuid, currentMachineCode);
            Set<String> newSet = new HashSet<>();
            newSet.add(currentMachineCode);
            // Example: history {A, B} and currentMachineCode B become history {B} with B as the
            // current code.
            uuidToAllMachineCodes.put(playerUuid, newSet);
            
            String playerName = uuidToPlayerName.get(playerUuid);
            if (playerName != null) {
                playerNameToMachineCode.put(playerName.toLowerCase(), currentMachineCode);
            }
        }
        
        saveStorage();
    }
    
    public static void clearMachineCodeHistoryByPlayerName(String playerName, String currentMachineCode) {
        UUID playerUuid = null;
        // A linear, case-insensitive scan that stops at the first match; if several UUIDs share
        // the name, iteration order decides which one is used.
        for (Map.Entry<UUID, String> entry : uuidToPlayerName.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(playerName)) {
                playerUuid = entry.getKey();
                break;
            }
        }
        
        if (playerUuid != null) {
            clearMachineCodeHistory(playerUuid, currentMachineCode);
        } else {
            // With no known UUID only the name mapping is set, and a null code changes and saves
            // nothing.
            if (currentMachineCode != null) {
                playerNameToMachineCode.put(playerName.toLowerCase(), currentMachineCode);
                saveStorage();
            }
        }
    }
    
    /**
     * The on-disk JSON shape, with UUIDs stored as strings and code sets as lists.
     */
    private static class StorageData {
        public Map<String, String> uuidToMachineCode;
        public Map<String, String> playerNameToMachineCode;
        public Map<String, String> uuidToPlayerName;
        public Map<String, List<String>> uuidToAllMachineCodes;
    }
}
