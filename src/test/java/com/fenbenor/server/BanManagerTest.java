/*
 * Tests partial matching, unbanning and persistence on fresh BanManager instances, which share
 * state through bans.json; clean() deletes that file once before all tests. A five-segment code
 * matches a ban when one of its segments equals the ban's segment at the same position.
 */
package com.fenbenor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbenor.Harness;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BanManagerTest {
    private static final String BANNED = "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE";
    
    @BeforeAll
    static void clean() throws Exception {
        Harness.clean();
    }
    
    @Test
    void oneSegmentAtTheSamePlaceMatchesAPartialBan() {
        BanManager bans = new BanManager();
        bans.banPlayer(BANNED, "r");
        // Only the third segment matches, so this is not an exact ban.
        assertFalse(bans.isBanned("ZZZZZ-ZZZZZ-CCCCC-ZZZZZ-ZZZZZ"));
        assertNotNull(bans.checkPartialMatch("ZZZZZ-ZZZZZ-CCCCC-ZZZZZ-ZZZZZ"));
        // The same segment at the first position instead of the third gives no match.
        assertNull(bans.checkPartialMatch("CCCCC-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ"));
        // A four-segment code gets no match, even though its segments equal the ban's first four.
        assertNull(bans.checkPartialMatch("AAAAA-BBBBB-CCCCC-DDDDD"));
        // Lifted so the ban does not reach the other tests through bans.json.
        bans.unbanPlayer(BANNED);
    }
    
    @Test
    void unbanByMachineCodeLiftsPartialMatchesToo() {
        BanManager bans = new BanManager();
        bans.banPlayer(BANNED, "r");
        // Only the fifth segment matches, yet the whole ban is removed and true is returned; the
        // second call finds nothing and returns false.
        assertTrue(bans.unbanByMachineCode("ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ-EEEEE"));
        assertFalse(bans.isBanned(BANNED));
        assertFalse(bans.unbanByMachineCode(BANNED));
    }
    
    @Test
    void bansSurviveAReloadFromBansJson() {
        // A second instance must read the reason from the file the first one wrote.
        new BanManager().banPlayer("RLAAA-RLBBB-RLCCC-RLDDD-RLEEE", "作弊");
        assertEquals("作弊", new BanManager().getBanEntry("RLAAA-RLBBB-RLCCC-RLDDD-RLEEE").reason);
    }
}
