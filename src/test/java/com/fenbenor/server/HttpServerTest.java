/*
 * Tests the HTTP API on a server started for the class. POST /api/machine-code stores a code under
 * a player name, and GET /api/machine-code/check answers whether a code is banned; wrong methods
 * get 405 and bad bodies get 400. This check reports no ban when only one segment matches, unlike
 * the UDP check. The last test shows a second code for an online player: it is refused from
 * another address, but from the player's own address it bans every code and kicks the player.
 */
package com.fenbenor.server;

import static com.fenbenor.Harness.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbenor.FenbeNorMod;
import com.fenbenor.Harness;
import com.fenbenor.RunningServer;

import org.junit.jupiter.api.Test;

class HttpServerTest extends RunningServer {
    
    @Test
    void postStoresCodeAndCheckAnswersExactMatches() throws Exception {
        String answer = http("POST", "/api/machine-code", "{\"machineCode\":\"HTAAA-HTBBB-HTCCC-HTDDD-HTEEE\",\"playerName\":\"Alex\"}").body();
        assertTrue(answer.contains("\"success\":true"), answer);
        // The name is stored in lower case, alex for Alex.
        assertEquals("HTAAA-HTBBB-HTCCC-HTDDD-HTEEE", MachineCodeStorage.getMachineCodeByPlayerName("alex"));
        // The body for an unbanned code is exactly this JSON.
        assertEquals("{\"banned\":false}", check("HTAAA-HTBBB-HTCCC-HTDDD-HTEEE"));
        FenbeNorMod.getBanManager().banPlayer("HTAAA-HTBBB-HTCCC-HTDDD-HTEEE", "spam");
        assertTrue(check("HTAAA-HTBBB-HTCCC-HTDDD-HTEEE").contains("\"reason\":\"spam\""));
        // This code shares only the first segment with the banned code, and the answer is still
        // not banned.
        assertEquals("{\"banned\":false}", check("HTAAA-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ"));
    }
    
    @Test
    void wrongMethodAndBadBodyAreRefused() throws Exception {
        // Each path takes one method: GET is refused on the upload path and POST on the check
        // path.
        assertEquals(405, http("GET", "/api/machine-code", null).statusCode());
        assertEquals(405, http("POST", "/api/machine-code/check", "{}").statusCode());
        // A missing machineCode and a body that is not JSON both give 400.
        assertEquals(400, http("POST", "/api/machine-code", "{\"playerName\":\"Alex\"}").statusCode());
        assertEquals(400, http("POST", "/api/machine-code", "not json").statusCode());
    }
    
    @Test
    void onlinePlayerWithAnotherCodeHasEveryCodeBannedAndIsKicked() throws Exception {
        host.join("Hugo");
        http("POST", "/api/machine-code", "{\"machineCode\":\"HUAAA-HUBBB-HUCCC-HUDDD-HUEEE\",\"playerName\":\"Hugo\"}");
        // From another address than the one Hugo plays from: refused, nothing banned, Hugo stays.
        assertEquals("HTTP/1.1 403 Forbidden", Harness.postFrom("127.0.0.2", "/api/machine-code", "{\"machineCode\":\"HXAAA-HXBBB-HXCCC-HXDDD-HXEEE\",\"playerName\":\"Hugo\"}"));
        assertFalse(FenbeNorMod.getBanManager().isBanned("HUAAA-HUBBB-HUCCC-HUDDD-HUEEE"));
        assertEquals("HUAAA-HUBBB-HUCCC-HUDDD-HUEEE", MachineCodeStorage.getMachineCodeByPlayerName("hugo"));
        // A second code for the same name, sent from the player's own address, bans both codes and
        // kicks the player.
        http("POST", "/api/machine-code", "{\"machineCode\":\"HVAAA-HVBBB-HVCCC-HVDDD-HVEEE\",\"playerName\":\"Hugo\"}");
        Harness.awaitOutput("Hugo lost connection: 检测到账户使用多个机器码登录，所有相关机器码已被封禁");
        assertTrue(FenbeNorMod.getBanManager().isBanned("HUAAA-HUBBB-HUCCC-HUDDD-HUEEE"));
        assertTrue(FenbeNorMod.getBanManager().isBanned("HVAAA-HVBBB-HVCCC-HVDDD-HVEEE"));
    }
    
    private static String check(String machineCode) throws Exception {
        return http("GET", "/api/machine-code/check?machineCode=" + machineCode, null).body();
    }
}
