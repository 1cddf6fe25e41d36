/*
 * Starts a server on the test port, makes one HTTP request and stops the server. It then waits
 * until a UDP socket and a TCP listener can both be bound to that port on loopback, which shows
 * that stop released both ports.
 */
package com.fenbenor;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import standin.ServerHost;

class ServerStopTest {
    
    @Test
    void stoppingFreesUdpAndHttpPorts() throws Exception {
        ServerHost host = Harness.startServer(Harness.PORT);
        // The response is ignored; the request only makes the HTTP server handle a connection
        // before it is stopped.
        Harness.http("GET", "/api/machine-code/check?machineCode=X", null);
        host.stop();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A closed socket gives its port back once its receiving thread has left.
        Harness.await(() -> {
            // Both binds must succeed together; any IOException counts as not yet free, and await
            // retries until its 15 s limit.
            try (DatagramSocket udp = new DatagramSocket(Harness.PORT, loopback);
                 ServerSocket tcp = new ServerSocket(Harness.PORT, 1, loopback)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        }, "free port " + Harness.PORT);
    }
}
