package com.fenbenor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import standin.ServerHost;

/**
 * A test class run against one server stand-in, started on the test port before its tests.
 */
public abstract class RunningServer {
    protected static ServerHost host;
    
    @BeforeAll
    static void startServer() throws Exception {
        host = Harness.startServer(Harness.PORT);
    }
    
    @AfterAll
    static void stopServer() {
        host.stop();
    }
}
