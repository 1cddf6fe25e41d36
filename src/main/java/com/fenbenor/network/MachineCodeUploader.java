/*
 * Sends a player's machine code, or a ban query, as JSON over UDP to a fixed host and port, using
 * Gson both to encode and to decode. uploadMachineCode sends one datagram and waits for no reply.
 * checkBanStatus sends a datagram with action "check" and then blocks for one reply. Each call
 * opens and closes its own socket, so the methods share only the Gson instance and the constants.
 * Errors are printed to stderr and turned into false or null rather than thrown.
 */
package com.fenbenor.network;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class MachineCodeUploader {
    private static final String SERVER_HOST = "machinecode.example";
    private static final int SERVER_PORT = 8080;
    private final Gson gson = new Gson();

    /**
     * A true result means only that the datagram left the socket, since UDP gives no
     * acknowledgement that the server got it.
     */
    public boolean uploadMachineCode(String machineCode, String playerName) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("machineCode", machineCode);
            json.addProperty("playerName", playerName);
            json.addProperty("timestamp", System.currentTimeMillis());

            String jsonData = gson.toJson(json);
            byte[] data = jsonData.getBytes(StandardCharsets.UTF_8);

            InetAddress serverAddress = InetAddress.getByName(SERVER_HOST);
            DatagramPacket packet = new DatagramPacket(data, data.length, serverAddress, SERVER_PORT);

            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(5000); // 5 second timeout
                socket.send(packet);
                return true;
            }
        } catch (UnknownHostException e) {
            System.err.println("Failed to resolve server host: " + e.getMessage());
            return false;
        } catch (IOException e) {
            System.err.println("Failed to upload machine code via UDP: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns a BanInfo only when the reply holds banned set to true. A "not banned" reply, a
     * timeout, a failed lookup and an I/O error all give null, so callers cannot tell "not banned"
     * from "no answer".
     */
    public BanInfo checkBanStatus(String machineCode) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("action", "check");
            json.addProperty("machineCode", machineCode);

            String jsonData = gson.toJson(json);
            byte[] data = jsonData.getBytes(StandardCharsets.UTF_8);

            InetAddress serverAddress = InetAddress.getByName(SERVER_HOST);
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, serverAddress, SERVER_PORT);

            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(3000); // 3 second timeout for ban check
                socket.send(sendPacket);

                // Wait for response
                byte[] buffer = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
                socket.receive(receivePacket);

                String responseJson = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
                JsonObject obj = gson.fromJson(responseJson, JsonObject.class);

                if (obj.has("banned") && obj.get("banned").getAsBoolean()) {
                    BanInfo banInfo = new BanInfo();
                    banInfo.banned = true;
                    // Missing fields fall back to defaults: a reply of {"banned":true} gives the
                    // fixed default reason and a timestamp of 0.
                    banInfo.reason = obj.has("reason") ? obj.get("reason").getAsString() : "未知原因";
                    banInfo.timestamp = obj.has("timestamp") ? obj.get("timestamp").getAsLong() : 0;
                    return banInfo;
                }
            }
        } catch (SocketTimeoutException e) {
            System.err.println("Ban check timeout: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("Failed to check ban status via UDP: " + e.getMessage());
        }
        return null;
    }

    /**
     * A plain holder. Every instance that checkBanStatus returns has banned set to true.
     */
    public static class BanInfo {
        public boolean banned;
        public String reason;
        public long timestamp;
    }
}
