/*
 * Tests MachineCodeStorage's static store against machine_codes.json, which is deleted once before
 * all tests. Names are matched case-blind, clearing a history keeps a single code, and reloading
 * the file brings back a code removed from memory.
 */
package com.fenbenor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fenbenor.Harness;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MachineCodeStorageTest {
    
    @BeforeAll
    static void clean() throws Exception {
        Harness.clean();
    }
    
    @Test
    void namesAreLookedUpCaseBlind() {
        MachineCodeStorage.storeMachineCodeByPlayerName("Steve", "SVAAA-SVBBB-SVCCC-SVDDD-SVEEE");
        // Stored as Steve and found as sTEVE.
        assertEquals("SVAAA-SVBBB-SVCCC-SVDDD-SVEEE", MachineCodeStorage.getMachineCodeByPlayerName("sTEVE"));
    }
    
    @Test
    void clearingTheHistoryKeepsOnlyTheCurrentCode() {
        UUID uuid = UUID.randomUUID();
        MachineCodeStorage.storeMachineCode(uuid, "Hana", "HAAAA-HABBB-HACCC-HADDD-HAEEE");
        MachineCodeStorage.storeMachineCode(uuid, "Hana", "HBAAA-HBBBB-HBCCC-HBDDD-HBEEE");
        // Two different codes for one UUID form a history of two.
        assertEquals(2, MachineCodeStorage.getAllMachineCodes(uuid).size());
        // The name is given in upper case and still finds Hana; the code passed is the one that
        // remains.
        MachineCodeStorage.clearMachineCodeHistoryByPlayerName("HANA", "HBAAA-HBBBB-HBCCC-HBDDD-HBEEE");
        assertEquals(Set.of("HBAAA-HBBBB-HBCCC-HBDDD-HBEEE"), MachineCodeStorage.getAllMachineCodes(uuid));
    }
    
    @Test
    void aReloadFromMachineCodesJsonGivesBackWhatWasStored() {
        UUID uuid = UUID.randomUUID();
        MachineCodeStorage.storeMachineCode(uuid, "Rita", "RIAAA-RIBBB-RICCC-RIDDD-RIEEE");
        // Removes the code from memory only, so the next lookup is null.
        MachineCodeStorage.temporarilyRemoveMachineCode(uuid);
        assertNull(MachineCodeStorage.getMachineCode(uuid));
        // Reloading restores both the code and the name from machine_codes.json.
        MachineCodeStorage.loadStorage();
        assertEquals("RIAAA-RIBBB-RICCC-RIDDD-RIEEE", MachineCodeStorage.getMachineCode(uuid));
        assertEquals("Rita", MachineCodeStorage.getPlayerName(uuid));
    }
}
