/*
 * Offers the same upload and ban-check operations as the HTTP endpoints, over one UDP socket. A
 * JSON datagram whose action is "check" asks whether a machine code is banned, and any other JSON
 * datagram is treated as a machine-code upload. A daemon thread blocks on receive and passes each
 * datagram to a cached thread pool, so handlers run concurrently on the shared MachineCodeStorage
 * and BanManager. Each reply is one JSON datagram sent back to the sender's address and port. When
 * there is no exact ban, the check here also asks BanManager.checkPartialMatch.
 */
package com.fenbenor.server;

import com.fenbenor.network.ModCheckPacket;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class UdpServerManager {
    private DatagramSocket socket;
    private final BanManager banManager;
    private final Gson gson = new Gson();
    private MinecraftServer minecraftServer;
    private ExecutorService executor;
    /**
     * volatile so the receive thread sees the false written by stop.
     */
    private volatile boolean running = false;
    
    public UdpServerManager(BanManager banManager) {
        this.banManager = banManager;
    }
    
    public void setMinecraftServer(MinecraftServer minecraftServer) {
        this.minecraftServer = minecraftServer;
    }
    
    public void start(int port) {
        start(port, "0.0.0.0");
    }
    
    public void start(int port, String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket(port, address);
            // Set only after the bind succeeds; on failure it stays false and no thread starts.
            running = true;
            
            // A new pool is made on each start, and stop shuts it down.
            executor = Executors.newCachedThreadPool();
            
            Thread receiveThread = new Thread(this::receiveLoop, "UDP-Server-Receive");
            // As a daemon thread it does not keep the JVM alive on its own.
            receiveThread.setDaemon(true);
            receiveThread.start();
            
            System.out.println("UDP Server started on " + host + ":" + port);
        } catch (IOException e) {
            System.err.println("Failed to start UDP server: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void receiveLoop() {
        while (running && socket != null && !socket.isClosed()) {
            try {
                // Each packet gets its own buffer since it is handled on another thread
                byte[] buffer = new byte[4096];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Blocks until a datagram arrives; content beyond the 4096-byte buffer is cut off,
                // so the JSON parse that follows is likely to fail.
                socket.receive(packet);
                
                executor.submit(() -> handlePacket(packet));
                
            } catch (SocketException e) {
                if (running) {
                    System.err.println("UDP socket error: " + e.getMessage());
                }
                break;
            } catch (IOException e) {
                // Other receive errors are logged and the loop keeps going.
                if (running) {
                    System.err.println("Failed to receive UDP packet: " + e.getMessage());
                }
            }
        }
    }
    
    private void handlePacket(DatagramPacket packet) {
        try {
            // getLength, not the buffer size, bounds the text, so unused buffer bytes are not
            // parsed.
            String jsonData = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            JsonObject json = gson.fromJson(jsonData, JsonObject.class);
            
            // The action must be exactly "check"; a missing or other action is handled as an
            // upload.
            if (json.has("action") && "check".equals(json.get("action").getAsString())) {
                handleBanCheck(packet, json);
            } else {
                handleMachineCodeUpload(packet, json);
            }
            
        } catch (Exception e) {
            System.err.println("Error handling UDP packet: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void handleMachineCodeUpload(DatagramPacket packet, JsonObject json) {
        try {
            // Unlike the HTTP upload, a missing player name is rejected instead of defaulting.
            if (!json.has("machineCode") || !json.has("playerName")) {
                sendResponse(packet, createErrorResponse("Missing required fields: machineCode, playerName"));
                return;
            }
            
            String machineCode = json.get("machineCode").getAsString();
            String playerName = json.get("playerName").getAsString();
            
            // An online player's code is taken only from the address he plays from
            class_3222 sender = minecraftServer != null ? minecraftServer.method_3760().method_14566(playerName) : null;
            // A mismatched address gets an error reply; an unresolvable one throws, and the catch
            // below replies with an internal error.
            if (sender != null && !InetAddress.getByName(sender.method_14209()).equals(packet.getAddress())) {
                sendResponse(packet, createErrorResponse("Machine code not sent from the player's address"));
                return;
            }
            
            MachineCodeStorage.storeMachineCodeByPlayerName(playerName, machineCode);
            
            System.out.println("Received machine code via UDP: " + machineCode + " from player: " + playerName);
            
            if (minecraftServer != null) {
                ModCheckPacket.removePendingCheck(playerName, minecraftServer);
                
                class_3222 player = minecraftServer.method_3760().method_14566(playerName);
                if (player != null) {
                    UUID playerUuid = player.method_5667();
                    
                    String oldMachineCode = MachineCodeStorage.getMachineCode(playerUuid);
                    if (oldMachineCode != null && !oldMachineCode.equals(machineCode)) {
                        System.out.println("警告：玩家 " + playerName + " 使用了不同的机器码！");
                        System.out.println("  旧机器码: " + oldMachineCode);
                        System.out.println("  新机器码: " + machineCode);
                        
                        // This is the live history set from storage when one exists, so the adds
                        // also change storage in memory without saving.
                        Set<String> allMachineCodes = MachineCodeStorage.getAllMachineCodes(playerUuid);
                        allMachineCodes.add(machineCode);
                        allMachineCodes.add(oldMachineCode);
                        
                        String reason = "账户使用多个机器码登录（可能禁用模组或使用不同设备）";
                        for (String code : allMachineCodes) {
                            if (!banManager.isBanned(code)) {
                                banManager.banPlayer(code, reason);
                            }
                        }
                        
                        // Queued on the MinecraftServer rather than run on this pool thread, and
                        // field_13987 is checked only when the task runs.
                        minecraftServer.execute(() -> {
                            if (player.field_13987 != null) {
                                player.field_13987.method_52396(
                                    class_2561.method_43470("检测到账户使用多个机器码登录，所有相关机器码已被封禁")
                                );
                            }
                        });
                    } else {
                        // Reached for a first code or a repeat of the same code, and it records
                        // the code and its history.
                        MachineCodeStorage.storeMachineCode(playerUuid, playerName, machineCode);
                    }
                }
            }
            
            JsonObject response = new JsonObject();
            response.addProperty("success", true);
            response.addProperty("message", "Machine code received");
            
            sendResponse(packet, response);
            
        } catch (Exception e) {
            System.err.println("Error handling machine code upload: " + e.getMessage());
            e.printStackTrace();
            // The reply echoes the exception message.
            sendResponse(packet, createErrorResponse("Internal server error: " + e.getMessage()));
        }
    }
    
    private void handleBanCheck(DatagramPacket packet, JsonObject json) {
        try {
            if (!json.has("machineCode")) {
                sendResponse(packet, createErrorResponse("Missing required field: machineCode"));
                return;
            }
            
            String machineCode = json.get("machineCode").getAsString();
            
            JsonObject response = new JsonObject();
            
            if (banManager.isBanned(machineCode)) {
                BanManager.BanEntry entry = banManager.getBanEntry(machineCode);
                response.addProperty("banned", true);
                response.addProperty("reason", entry != null ? entry.reason : "未知原因");
                response.addProperty("timestamp", entry != null ? entry.timestamp : 0L);
            } else {
                // Tried only when there is no exact ban; the timestamp is taken from the entry as
                // it is, while a null reason gets the fallback text.
                BanManager.BanEntry entry = banManager.checkPartialMatch(machineCode);
                if (entry != null) {
                    response.addProperty("banned", true);
                    response.addProperty("reason", entry.reason != null ? entry.reason : "未知原因");
                    response.addProperty("timestamp", entry.timestamp);
                } else {
                    response.addProperty("banned", false);
                }
            }
            
            sendResponse(packet, response);
            
        } catch (Exception e) {
            System.err.println("Error handling ban check: " + e.getMessage());
            e.printStackTrace();
            sendResponse(packet, createErrorResponse("Internal server error: " + e.getMessage()));
        }
    }
    
    private void sendResponse(DatagramPacket requestPacket, JsonObject response) {
        try {
            String jsonData = gson.toJson(response);
            byte[] data = jsonData.getBytes(StandardCharsets.UTF_8);
            
            // The reply goes to the address and port the request came from.
            DatagramPacket responsePacket = new DatagramPacket(
                data,
                data.length,
                requestPacket.getAddress(),
                requestPacket.getPort()
            );
            
            // Once stop has closed the socket, replies from tasks still running are dropped
            // without an error.
            if (socket != null && !socket.isClosed()) {
                socket.send(responsePacket);
            }
        } catch (IOException e) {
            System.err.println("Failed to send UDP response: " + e.getMessage());
        }
    }
    
    private JsonObject createErrorResponse(String error) {
        JsonObject response = new JsonObject();
        // Error replies carry success false and an error message, matching the success field of
        // upload replies.
        response.addProperty("success", false);
        response.addProperty("error", error);
        return response;
    }
    
    public void stop() {
        // Cleared before the socket closes so the SocketException this causes in the receive loop
        // is not logged.
        running = false;
        if (socket != null && !socket.isClosed()) {
            socket.close();
        }
        if (executor != null) {
            // shutdown lets queued tasks finish, but their replies are dropped because the socket
            // is already closed.
            executor.shutdown();
        }
        System.out.println("UDP Server stopped");
    }
}
