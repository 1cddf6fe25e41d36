/*
 * Tests the UDP server on a server started for the class. A message without an action uploads a
 * code under a player name, and also under the player's UUID when that player is online. action
 * check answers with the reason and timestamp for an exact code, or for a code with one matching
 * segment at its own position. Missing fields get success false and an error. The last test shows
 * a second code for an online player: it is refused from another address, but from the player's
 * own address every code is banned and the player is kicked.
 */
package com.fenbenor.server;

import static com.fenbenor.Harness.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbenor.FenbeNorMod;
import com.fenbenor.Harness;
import com.fenbenor.RunningServer;
import com.google.gson.JsonObject;

import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class UdpServerTest extends RunningServer {
    
    @Test
    void uploadStoresCodeUnderNameAndOnlinePlayer() throws Exception {
        class_3222 steve = host.join("Steve");
        // Uploaded after the join, so the code is stored under the name and under the UUID from
        // the joined object's method_5667.
        JsonObject answer = upload("UPAAA-UPBBB-UPCCC-UPDDD-UPEEE", "Steve");
        assertTrue(answer.get("success").getAsBoolean());
        assertEquals("UPAAA-UPBBB-UPCCC-UPDDD-UPEEE", MachineCodeStorage.getMachineCodeByPlayerName("steve"));
        assertEquals("UPAAA-UPBBB-UPCCC-UPDDD-UPEEE", MachineCodeStorage.getMachineCode(steve.method_5667()));
        // No player named Offline is online, yet the code is still stored under the name.
        upload("OFAAA-OFBBB-OFCCC-OFDDD-OFEEE", "Offline");
        assertEquals("OFAAA-OFBBB-OFCCC-OFDDD-OFEEE", MachineCodeStorage.getMachineCodeByPlayerName("offline"));
    }
    
    @Test
    void checkMatchesExactCodeOrAnySegmentAtItsPlace() throws Exception {
        FenbeNorMod.getBanManager().banPlayer("CKAAA-CKBBB-CKCCC-CKDDD-CKEEE", "aimbot");
        JsonObject exact = check("CKAAA-CKBBB-CKCCC-CKDDD-CKEEE");
        assertEquals("aimbot", exact.get("reason").getAsString());
        // The ban's timestamp comes back and is positive.
        assertTrue(exact.get("timestamp").getAsLong() > 0);
        // Only the fourth segment matches, and it sits at the fourth position.
        assertEquals("aimbot", check("ZZZZZ-ZZZZZ-ZZZZZ-CKDDD-ZZZZZ").get("reason").getAsString());
        // The same segment at the first position is no match, and the answer has banned false.
        assertFalse(check("CKDDD-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ").get("banned").getAsBoolean());
    }
    
    @Test
    void missingFieldsAreAnsweredWithErrors() throws Exception {
        // The upload has no playerName, so it is refused.
        JsonObject upload = Harness.udp(Harness.PORT, "{\"machineCode\":\"MSAAA-MSBBB-MSCCC-MSDDD-MSEEE\"}");
        assertFalse(upload.get("success").getAsBoolean());
        assertTrue(upload.has("error"));
        // A check without machineCode is also refused.
        JsonObject check = Harness.udp(Harness.PORT, "{\"action\":\"check\"}");
        assertFalse(check.get("success").getAsBoolean());
        assertTrue(check.has("error"));
    }
    
    @Test
    void onlinePlayerWithAnotherCodeHasEveryCodeBannedAndIsKicked() throws Exception {
        host.join("Multi");
        upload("MUAAA-MUBBB-MUCCC-MUDDD-MUEEE", "Multi");
        // From another address than the one Multi plays from: refused, nothing banned, Multi stays.
        JsonObject other = Harness.udp("127.0.0.2", Harness.PORT, "{\"machineCode\":\"MXAAA-MXBBB-MXCCC-MXDDD-MXEEE\",\"playerName\":\"Multi\"}");
        // The server answers with success false rather than leaving the request unanswered.
        assertFalse(other.get("success").getAsBoolean());
        assertFalse(FenbeNorMod.getBanManager().isBanned("MUAAA-MUBBB-MUCCC-MUDDD-MUEEE"));
        assertEquals("MUAAA-MUBBB-MUCCC-MUDDD-MUEEE", MachineCodeStorage.getMachineCodeByPlayerName("multi"));
        // Same name with a new code from the default address: both codes get banned and Multi is
        // kicked.
        upload("MVAAA-MVBBB-MVCCC-MVDDD-MVEEE", "Multi");
        Harness.awaitOutput("Multi lost connection: 检测到账户使用多个机器码登录，所有相关机器码已被封禁");
        assertTrue(FenbeNorMod.getBanManager().isBanned("MUAAA-MUBBB-MUCCC-MUDDD-MUEEE"));
        assertTrue(FenbeNorMod.getBanManager().isBanned("MVAAA-MVBBB-MVCCC-MVDDD-MVEEE"));
    }
    
    private static JsonObject check(String machineCode) throws Exception {
        return Harness.udp(Harness.PORT, "{\"action\":\"check\",\"machineCode\":\"" + machineCode + "\"}");
    }
}
