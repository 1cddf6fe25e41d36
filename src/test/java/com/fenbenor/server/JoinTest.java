/*
 * Tests what happens at and after a join. A code already stored for the name is checked at once,
 * and a code arriving later is checked when it arrives. A player who reports no mod is kicked with
 * the download message, as is one who sends no code within about ten seconds. Ban matches here
 * rely on one segment at its own position.
 */
package com.fenbenor.server;

import static com.fenbenor.Harness.awaitOutput;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenbenor.FenbeNorMod;
import com.fenbenor.Harness;
import com.fenbenor.RunningServer;
import com.fenbenor.network.ModCheckPacket;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class JoinTest extends RunningServer {
    /**
     * Ending of the console line for a kick that points the player to the mod download.
     */
    private static final String KICK = " lost connection: 请到machinecode.example/download.html下载机器码封禁mod";
    
    @Test
    void knownBannedCodeIsKickedAtOnce() throws Exception {
        // Stored by name before the player exists, so the join itself finds the code.
        MachineCodeStorage.storeMachineCodeByPlayerName("Bert", "BEAAA-BEBBB-BECCC-BEDDD-BEEEE");
        // This ban shares only the second segment with Bert's code.
        FenbeNorMod.getBanManager().banPlayer("ZZZZZ-BEBBB-ZZZZZ-ZZZZZ-ZZZZZ", "griefing");
        host.join("Bert");
        // Checked without waiting: the kick is already printed when join returns.
        assertTrue(Harness.output().contains("Bert lost connection: 你因为 griefing 被封禁"));
    }
    
    @Test
    void codeArrivingAfterJoinIsCheckedAndKickedWhenBanned() throws Exception {
        FenbeNorMod.getBanManager().banPlayer("CAAAA-CABBB-CACCC-CADDD-CAEEE", "xray");
        host.join("Cara");
        // Only the first segment matches the ban; the check runs when the upload arrives.
        Harness.upload("CAAAA-ZZZZZ-ZZZZZ-ZZZZZ-ZZZZZ", "Cara");
        awaitOutput("Cara lost connection: 你因为 xray 被封禁");
    }
    
    @Test
    void playerWithoutCodeOrWithoutModIsKicked() throws Exception {
        class_3222 pat = host.join("Pat");
        class_2540 buf = new class_2540();
        // hasMod=false is encoded into the buffer and handed to the server's handler as if Pat had
        // sent it.
        ModCheckPacket.ModCheckPayload.CODEC.encode(buf, new ModCheckPacket.ModCheckPayload(false));
        ServerPlayNetworking.receive(pat, ModCheckPacket.ID, buf);
        // Also read at once, so this kick happens inside the receive call.
        assertTrue(Harness.output().contains("Pat" + KICK));
        
        // Taken before Alex joins; Alex never sends the payload or a code.
        long joined = System.currentTimeMillis();
        host.join("Alex");
        class_3222 mia = host.join("Mia");
        ModCheckPacket.ModCheckPayload.CODEC.encode(buf, new ModCheckPacket.ModCheckPayload(true));
        ServerPlayNetworking.receive(mia, ModCheckPacket.ID, buf);
        awaitOutput("Alex" + KICK);
        // The timeout kick must not come sooner than 9.5 s after the join.
        assertFalse(System.currentTimeMillis() - joined < 9500, "kicked before 10 s");
        // hasMod=true without a machine code does not pass the check.
        awaitOutput("Mia" + KICK);
    }
}
