/*
 * Runs an embedded JDK HTTP server with two endpoints. One is a POST that takes a machine code and
 * player name as JSON; the other is a GET that reports whether a machine code is banned. Each
 * upload is first written into MachineCodeStorage by player name. When a MinecraftServer has been
 * set and the lookup on the name returns a non-null class_3222, the code is compared with the one
 * stored for that UUID. A mismatch bans every code in that account's history through the shared
 * BanManager. Every reply, including errors, goes through sendResponse.
 */
package com.fenbenor.server;

import com.fenbenor.network.ModCheckPacket;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class HttpServerManager {
    /**
     * Stays null until HttpServer.create succeeds, which is why stop checks it.
     */
    private HttpServer server;
    private final BanManager banManager;
    private final Gson gson = new Gson();
    /**
     * Null until setMinecraftServer is called, and each upload checks it, so uploads before that
     * only record the name mapping.
     */
    private MinecraftServer minecraftServer;
    
    public HttpServerManager(BanManager banManager) {
        this.banManager = banManager;
    }
    
    public void setMinecraftServer(MinecraftServer minecraftServer) {
        this.minecraftServer = minecraftServer;
    }
    
    public void start(int port) {
        // Binds every IPv4 interface.
        start(port, "0.0.0.0");
    }
    
    public void start(int port, String host) {
        try {
            InetSocketAddress address = new InetSocketAddress(host, port);
            // A backlog of 0 asks for the system default queue length.
            server = HttpServer.create(address, 0);
            
            // HttpServer routes by the longest matching path prefix, so /api/machine-code/check
            // goes to CheckBanHandler and every other path under /api/machine-code reaches this
            // handler.
            server.createContext("/api/machine-code", new MachineCodeHandler());
            server.createContext("/api/machine-code/check", new CheckBanHandler());
            
            // With a null executor, exchanges run on the thread that start creates, so requests
            // are handled one at a time.
            server.setExecutor(null);
            server.start();
            
            System.out.println("HTTP Server started on " + host + ":" + port);
        } catch (IOException e) {
            // Only logged, so a failed start leaves server as it was and the caller gets no
            // exception.
            System.err.println("Failed to start HTTP server: " + e.getMessage());
        }
    }
    
    public void stop() {
        if (server != null) {
            // A delay of 0 stops at once without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
    
    private class MachineCodeHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            
            try {
                InputStream is = exchange.getRequestBody();
                // The \A delimiter makes the whole stream one token; an empty body yields "",
                // which Gson parses to null, so the next lines throw and the catch answers 400.
                Scanner scanner = new Scanner(is, StandardCharsets.UTF_8.name()).useDelimiter("\\A");
                String requestBody = scanner.hasNext() ? scanner.next() : "";
                
                JsonObject json = gson.fromJson(requestBody, JsonObject.class);
                // A missing machineCode makes get return null and this throws, which also ends in
                // a 400.
                String machineCode = json.get("machineCode").getAsString();
                String playerName = json.has("playerName") ? json.get("playerName").getAsString() : "Unknown";
                
                // An online player's code is taken only from the address he plays from
                class_3222 sender = minecraftServer != null ? minecraftServer.method_3760().method_14566(playerName) : null;
                // The check is skipped when no player is found or no server is set; if the address
                // string cannot be resolved, getByName throws and the request gets a 400 instead
                // of a 403.
                if (sender != null && !InetAddress.getByName(sender.method_14209()).equals(exchange.getRemoteAddress().getAddress())) {
                    sendResponse(exchange, 403, "Forbidden");
                    return;
                }
                
                // The name mapping is saved before any account check, so even uploads that later
                // trigger bans keep it.
                MachineCodeStorage.storeMachineCodeByPlayerName(playerName, machineCode);
                
                System.out.println("Received machine code: " + machineCode + " from player: " + playerName);
                
                if (minecraftServer != null) {
                    // Runs for every upload once a server is set, whether or not the lookup below
                    // finds the player.
                    ModCheckPacket.removePendingCheck(playerName, minecraftServer);
                    
                    class_3222 player = minecraftServer.method_3760().method_14566(playerName);
                    if (player != null) {
                        UUID playerUuid = player.method_5667();
                        
                        // A first upload for the UUID finds null here and takes the else branch,
                        // which records the code and starts its history.
                        String oldMachineCode = MachineCodeStorage.getMachineCode(playerUuid);
                        if (oldMachineCode != null && !oldMachineCode.equals(machineCode)) {
                            System.out.println("警告：玩家 " + playerName + " 使用了不同的机器码！");
                            System.out.println("  旧机器码: " + oldMachineCode);
                            System.out.println("  新机器码: " + machineCode);
                            
                            // When a history exists, this is the live set held by
                            // MachineCodeStorage, so the adds below change storage in memory
                            // without saving; the stored current code is not replaced in this
                            // branch.
                            Set<String> allMachineCodes = MachineCodeStorage.getAllMachineCodes(playerUuid);
                            allMachineCodes.add(machineCode);
                            allMachineCodes.add(oldMachineCode);
                            
                            String reason = "账户使用多个机器码登录（可能禁用模组或使用不同设备）";
                            // Example: history {A}, stored code A and upload B give the set {A,
                            // B}, and both are banned unless already banned.
                            for (String code : allMachineCodes) {
                                if (!banManager.isBanned(code)) {
                                    banManager.banPlayer(code, reason);
                                }
                            }
                            
                            // The message is queued on the MinecraftServer rather than sent from
                            // this HTTP thread, and field_13987 is checked only when the task
                            // runs.
                            minecraftServer.execute(() -> {
                                if (player.field_13987 != null) {
                                    player.field_13987.method_52396(
                                        class_2561.method_43470("检测到账户使用多个机器码登录，所有相关机器码已被封禁")
                                    );
                                }
                            });
                        } else {
                            // Reached for a first code or a repeat of the same code.
                            MachineCodeStorage.storeMachineCode(playerUuid, playerName, machineCode);
                        }
                    }
                }
                
                JsonObject response = new JsonObject();
                response.addProperty("success", true);
                response.addProperty("message", "Machine code received");
                
                // A success reply is sent even when the mismatch branch has just banned the codes.
                sendResponse(exchange, 200, gson.toJson(response));
                
            } catch (Exception e) {
                // Any failure, including bad JSON or a wrong field type, gives 400 and echoes the
                // exception message.
                sendResponse(exchange, 400, "Bad Request: " + e.getMessage());
            }
        }
    }
    
    private class CheckBanHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            
            try {
                String query = exchange.getRequestURI().getQuery();
                String machineCode = null;
                
                if (query != null) {
                    String[] params = query.split("&");
                    for (String param : params) {
                        // A pair whose value contains "=" splits into more than two parts and is
                        // skipped; "machineCode=" splits into one part, so machineCode stays null.
                        String[] keyValue = param.split("=");
                        if (keyValue.length == 2 && "machineCode".equals(keyValue[0])) {
                            machineCode = keyValue[1];
                            break;
                        }
                    }
                }
                
                JsonObject response = new JsonObject();
                
                // A missing parameter is answered as not banned rather than as an error, and
                // unlike the UDP check no partial match is tried.
                if (machineCode != null && banManager.isBanned(machineCode)) {
                    BanManager.BanEntry entry = banManager.getBanEntry(machineCode);
                    response.addProperty("banned", true);
                    response.addProperty("reason", entry != null ? entry.reason : "未知原因");
                    // An entry missing despite isBanned yields the fallback reason and timestamp
                    // 0.
                    response.addProperty("timestamp", entry != null ? entry.timestamp : 0L);
                } else {
                    response.addProperty("banned", false);
                }
                
                sendResponse(exchange, 200, gson.toJson(response));
                
            } catch (Exception e) {
                sendResponse(exchange, 400, "Bad Request: " + e.getMessage());
            }
        }
    }
    
    private void sendResponse(HttpExchange exchange, int statusCode, String response) throws IOException {
        // The JSON content type is set even for the plain-text error bodies.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text such as
        // the ban reasons matches what is written.
        exchange.sendResponseHeaders(statusCode, response.getBytes(StandardCharsets.UTF_8).length);
        OutputStream os = exchange.getResponseBody();
        os.write(response.getBytes(StandardCharsets.UTF_8));
        // Closing the body stream ends the exchange; without it the client would wait for more
        // data.
        os.close();
    }
}
