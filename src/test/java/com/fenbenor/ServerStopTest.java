package com.fenbenor;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import standin.ServerHost;

class ServerStopTest {
    
    @Test
    void stoppingFreesUdpAndHttpPorts() throws Exception {
        ServerHost host = Harness.startServer(Harness.PORT);
        Harness.http("GET", "/api/machine-code/check?machineCode=X", null);
        host.stop();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        new DatagramSocket(Harness.PORT, loopback).close();
        new ServerSocket(Harness.PORT, 1, loopback).close();
    }
}
