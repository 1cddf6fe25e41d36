package com.fenbenor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenbenor.Harness;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ConfigManagerTest {
    
    @Test
    void aBrokenFileGivesTheDefaultsAndIsLeftAsItWas() throws Exception {
        Harness.clean();
        Path file = Files.createDirectories(Path.of("config")).resolve("ban-all.json");
        // The closing brace is missing, so the JSON cannot be parsed and the 9 must not be used.
        Files.writeString(file, "{\"httpServerPort\": 9");
        ConfigManager.ConfigData config = ConfigManager.getInstance().getConfig();
        assertEquals(8080, config.httpServerPort);
        assertEquals("127.0.0.1", config.httpServerHost);
        assertEquals("{\"httpServerPort\": 9", Files.readString(file));
    }
}
