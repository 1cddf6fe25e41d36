/*
 * Gives the tests one place to reset the working folder, start a ServerHost on a chosen port, read
 * everything printed to System.out, and talk to the mod's UDP and HTTP endpoints. startServer
 * calls clean first and then writes a config holding only the port, so each server begins with no
 * bans or stored codes left from earlier runs. Console output is captured into one buffer from
 * class load onward, and this class never resets it, so awaitOutput can also match text printed by
 * an earlier test. The from-address overloads bind the local end to a chosen address, so the
 * server sees the request as coming from there.
 */
package com.fenbenor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import standin.ServerHost;

/**
 * The tests' side of the host: a clean run folder (the tests' working folder under target/), the
 * server stand-in started as a user starts it, the console output, and requests to the mod's UDP
 * and HTTP servers.
 */
public final class Harness {
    /**
     * Port used by upload, http and postFrom; the tests' servers listen on it for both UDP and
     * HTTP.
     */
    public static final int PORT = 18080;
    public static final String CODE_PATTERN = "[A-HJ-NP-Z2-9]{5}(-[A-HJ-NP-Z2-9]{5}){4}";
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    
    static {
        // Runs once when Harness loads, and from then on every print to System.out in this JVM
        // lands in OUT, where output() can read it.
        System.setOut(new PrintStream(OUT, true, StandardCharsets.UTF_8));
    }
    
    public static void clean() throws IOException {
        // The paths are relative to the working folder; a file that is not there is skipped rather
        // than causing a failure.
        for (String file : new String[] {"config/ban-all.json", "bans.json", "machine_codes.json"}) {
            Files.deleteIfExists(Path.of(file));
        }
    }
    
    /**
     * Only httpServerPort is written, so every other setting takes its default; clean() runs first
     * so the server loads no bans or codes from a previous test.
     */
    public static ServerHost startServer(int port) throws IOException {
        clean();
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/ban-all.json"), "{\"httpServerPort\":" + port + "}");
        ServerHost host = new ServerHost();
        host.start();
        return host;
    }
    
    public static String output() {
        return OUT.toString(StandardCharsets.UTF_8);
    }
    
    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 50 ms for up to 15 s; on timeout the assertion fails with the whole captured
        // output in its message, which is built only on failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, () -> "No " + what + " in:\n" + output());
            Thread.sleep(50);
        }
    }
    
    public static void awaitOutput(String text) throws InterruptedException {
        await(() -> output().contains(text), text);
    }
    
    public static JsonObject udp(int port, String json) throws IOException {
        return udp("127.0.0.1", port, json);
    }
    
    /**
     * A request sent from the given local address, as from another machine.
     */
    public static JsonObject udp(String from, int port, String json) throws IOException {
        // Port 0 picks a free local port; binding to from makes from the datagram's source
        // address, while the destination is always the loopback address.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(from))) {
            // receive throws SocketTimeoutException if no answer comes within 5 s, so a silent
            // server fails the test instead of hanging it.
            socket.setSoTimeout(5000);
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            // An answer longer than 4096 bytes is cut to 4096, and only getLength bytes are
            // decoded.
            DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
            socket.receive(answer);
            return JsonParser.parseString(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
    
    public static JsonObject upload(String machineCode, String playerName) throws IOException {
        // The values are placed into the JSON as they are, so they must hold no quote or
        // backslash.
        return udp(PORT, "{\"machineCode\":\"" + machineCode + "\",\"playerName\":\"" + playerName + "\"}");
    }
    
    public static HttpResponse<String> http(String method, String path, String body) throws Exception {
        // A null body sends no body at all, which the GET requests rely on.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }
    
    /**
     * A POST sent from the given local address, as from another machine; answers the status line.
     */
    public static String postFrom(String from, String path, String body) throws IOException {
        // The connection's local end is from with a free port, so the server sees the POST as
        // coming from that address.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT, InetAddress.getByName(from), 0)) {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // Connection: close makes the server end the connection after answering, so
            // readAllBytes returns instead of waiting.
            socket.getOutputStream().write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            // Only the text before the first CRLF is kept, e.g. "HTTP/1.1 403 Forbidden".
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n")[0];
        }
    }
}
