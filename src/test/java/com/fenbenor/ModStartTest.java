/*
 * Checks a cold start in a single test. With no config file present but with bans.json and
 * machine_codes.json seeded, starting the host must write default settings, load both files, serve
 * UDP on the default port 8080 and register the mod-check payload codec. The test then drives the
 * commands and a join against that same host, which @AfterAll stops.
 */
package com.fenbenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fenbenor.network.ModCheckPacket;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import standin.ServerHost;

class ModStartTest {
    private static ServerHost host;
    
    @AfterAll
    static void stop() {
        host.stop();
    }
    
    @Test
    void startWritesDefaultsLoadsStoresAndServes() throws Exception {
        Harness.clean();
        // Seeded before start, so the ban and the name-to-code entry can only come from loading
        // these files.
        Files.writeString(Path.of("bans.json"),
            "{\"bans\":{\"OLDAA-OLDBB-OLDCC-OLDDD-OLDEE\":{\"reason\":\"old\",\"timestamp\":5}}}");
        Files.writeString(Path.of("machine_codes.json"),
            "{\"playerNameToMachineCode\":{\"olaf\":\"OLDAA-OLDBB-OLDCC-OLDDD-OLDEE\"}}");
        host = new ServerHost();
        host.start();
        
        JsonObject config = JsonParser.parseString(Files.readString(Path.of("config/ban-all.json"))).getAsJsonObject();
        assertEquals(8080, config.get("httpServerPort").getAsInt());
        assertEquals("127.0.0.1", config.get("httpServerHost").getAsString());
        // Port 8080 is the default just read back from the file, and the exact seeded code must
        // report the seeded reason.
        JsonObject check = Harness.udp(8080, "{\"action\":\"check\",\"machineCode\":\"OLDAA-OLDBB-OLDCC-OLDDD-OLDEE\"}");
        assertEquals("old", check.get("reason").getAsString());
        assertNotNull(PayloadTypeRegistry.playC2S().codec(ModCheckPacket.ID));
        
        // A leading slash and the capitalised name Olaf, against the stored lowercase olaf, still
        // find the seeded code and unban it.
        host.command("/unkban Olaf", 4);
        Harness.awaitOutput("已解封玩家 Olaf (机器码: OLDAA-OLDBB-OLDCC-OLDDD-OLDEE)");
        host.command("kban Nobody", 4);
        Harness.awaitOutput("玩家 Nobody 不在线或不存在");
        // A join with no upload logs the start of the mod check.
        host.join("Early");
        Harness.awaitOutput("[ModCheck] 玩家 Early 加入，开始模组检测");
    }
}
