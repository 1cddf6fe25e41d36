/*
 * Runs a client against a server on port 8080. The client's machine code must equal the
 * generator's result run directly on this machine. The client's join must upload that code, and
 * once the code is banned, a new join must end in a disconnect that names the reason. Both tests
 * share the one server and client started before all.
 */
package com.fenbenor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbenor.FenbeNorMod;
import com.fenbenor.Harness;
import com.fenbenor.hardware.HardwareCollectorFactory;
import com.fenbenor.hardware.MachineCodeGenerator;
import com.fenbenor.server.MachineCodeStorage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ClientHost;
import standin.ServerHost;

class ClientTest {
    private static ServerHost server;
    
    @BeforeAll
    static void start() throws Exception {
        // The client sends to machinecode.example:8080 (stubs/hosts), so the server takes its default port.
        server = Harness.startServer(8080);
        ClientHost.start();
    }
    
    @AfterAll
    static void stop() {
        server.stop();
    }
    
    @Test
    void startMakesTheSameCodeFromThisMachine() {
        String code = FenbeNorClientMod.getMachineCode();
        assertTrue(code.matches(Harness.CODE_PATTERN), code);
        // The two codes are equal only if collecting on this machine gives the same values both
        // times.
        assertEquals(code, new MachineCodeGenerator(HardwareCollectorFactory.create()).generate());
    }
    
    @Test
    void joinUploadsTheCodeAndABannedClientDisconnects() throws Exception {
        String code = FenbeNorClientMod.getMachineCode();
        ClientHost.join("Carl");
        // The name is looked up in lower case, carl for Carl.
        Harness.await(() -> code.equals(MachineCodeStorage.getMachineCodeByPlayerName("carl")), "upload");
        // Gives an unexpected disconnect time to appear before the test checks that none was
        // printed.
        Thread.sleep(500);
        assertFalse(Harness.output().contains("Disconnected"));
        
        // Banned directly through the shared ban manager, so the second join's check finds the
        // ban.
        FenbeNorMod.getBanManager().banPlayer(code, "cheating");
        ClientHost.join("Carl");
        Harness.awaitOutput("Disconnected: 你因为 cheating 被封禁");
    }
}
