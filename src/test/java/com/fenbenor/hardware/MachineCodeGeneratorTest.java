/*
 * Tests MachineCodeGenerator with fixed values from the Hardware record, and tests the real
 * collector when running on Linux. The same values must give the same code, matching the code
 * pattern. An empty and a null motherboard serial must give the same first segment. On Linux the
 * factory must return a LinuxCollector whose CPU info ends in a bar and a positive whole number.
 */
package com.fenbenor.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fenbenor.Harness;

import org.junit.jupiter.api.Test;

class MachineCodeGeneratorTest {
    
    @Test
    void codeIsFiveGroupsOfFiveAndTheSameForTheSameHardware() {
        String code = generate(new Hardware("board-1", "uuid-1", "cpu|8", "disk-1", "00:11:22:33:44:55"));
        assertTrue(code.matches(Harness.CODE_PATTERN), code);
        assertEquals(code, generate(new Hardware("board-1", "uuid-1", "cpu|8", "disk-1", "00:11:22:33:44:55")));
    }
    
    @Test
    void aMissingValueGivesTheSameSegmentOnEveryMachine() {
        // Empty and null motherboard serials must give equal first segments, while the other four
        // segments differ because every other input differs.
        String[] first = generate(new Hardware("", "uuid-1", "cpu-1", "disk-1", "mac-1")).split("-");
        String[] second = generate(new Hardware(null, "uuid-2", "cpu-2", "disk-2", "mac-2")).split("-");
        assertEquals(first[0], second[0]);
        for (int i = 1; i < 5; i++) {
            assertNotEquals(first[i], second[i]);
        }
    }
    
    @Test
    void theLinuxCollectorReadsThisMachine() {
        // The test is skipped, not failed, on other systems.
        assumeTrue(PlatformDetector.isLinux());
        HardwareInfoCollector collector = HardwareCollectorFactory.create();
        assertInstanceOf(LinuxCollector.class, collector);
        // The CPU info must end in a bar and a number from 1 upward, with no leading zero.
        assertTrue(collector.getCpuInfo().matches(".*\\|[1-9][0-9]*"), collector.getCpuInfo());
        assertEquals("Linux", collector.getPlatform());
    }
    
    private static String generate(HardwareInfoCollector hardware) {
        return new MachineCodeGenerator(hardware).generate();
    }
    
    /**
     * BIOS info and fingerprint are always empty and the platform is fixed, so only the five
     * record values vary between test machines.
     */
    private record Hardware(String board, String uuid, String cpu, String disk, String mac) implements HardwareInfoCollector {
        public String getMotherboardSerial() { return board; }
        public String getSystemUUID() { return uuid; }
        public String getCpuInfo() { return cpu; }
        public String getDiskSerial() { return disk; }
        public String getMacAddress() { return mac; }
        public String getBiosInfo() { return ""; }
        public String getPlatform() { return "Test"; }
        public String getSystemFingerprint() { return ""; }
    }
}
