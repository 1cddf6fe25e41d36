/*
 * Drives kban and unkban through host.command, with the permission level as the second argument,
 * and checks the ban manager, the code storage and the console text. kban needs the player online
 * and a code stored for the name; unkban finds codes by name alone. Each test uses its own codes,
 * because bans and storage persist across the tests of the class.
 */
package com.fenbenor.command;

import static com.fenbenor.Harness.awaitOutput;
import static com.fenbenor.Harness.upload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenbenor.FenbeNorMod;
import com.fenbenor.Harness;
import com.fenbenor.RunningServer;
import com.fenbenor.server.BanManager;
import com.fenbenor.server.MachineCodeStorage;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CommandTest extends RunningServer {
    /**
     * The same BanManager the server uses, so direct bans made here are seen by the commands, and
     * bans made by the commands are seen here.
     */
    private final BanManager bans = FenbeNorMod.getBanManager();
    
    @Test
    void kbanBansTheStoredCodeAndKicks() throws Exception {
        host.join("Steve");
        // Uploaded after joining, so the code is stored for the online player and for the name.
        upload("KBAAA-KBBBB-KBCCC-KBDDD-KBEEE", "Steve");
        // Every word after the name becomes the reason, spaces kept.
        host.command("kban Steve cheating hard", 4);
        awaitOutput("Steve lost connection: 你因为 cheating hard 被封禁");
        awaitOutput("已封禁玩家 Steve，原因: cheating hard");
        assertEquals("cheating hard", bans.getBanEntry("KBAAA-KBBBB-KBCCC-KBDDD-KBEEE").reason);
    }
    
    @Test
    void kbanDefaultsTheReasonAndExplainsWhatItCannotBan() throws Exception {
        host.join("Dora");
        upload("DOAAA-DOBBB-DOCCC-DODDD-DOEEE", "Dora");
        host.command("kban Dora", 4);
        // With no reason given, the kick and the ban use the default reason text.
        awaitOutput("Dora lost connection: 你因为 未指定原因 被封禁");
        host.command("kban Ghost", 4);
        awaitOutput("玩家 Ghost 不在线或不存在");
        // Joins without uploading, so the player is online but has no code that can be banned.
        host.join("Nocode");
        host.command("kban Nocode", 4);
        awaitOutput("无法获取玩家 Nocode 的机器码，可能尚未上传");
    }
    
    @Test
    void commandsAreRefusedBelowPermissionLevelFour() throws Exception {
        host.join("Low");
        upload("LOAAA-LOBBB-LOCCC-LODDD-LOEEE", "Low");
        // At level 3 the node's requirement fails, so the dispatcher matches nothing and answers
        // as for an unknown command; nothing is banned.
        host.command("kban Low", 3);
        awaitOutput("Unknown or incomplete command: kban Low");
        // Banned directly, so the test can show that the refused unkban leaves the ban and its
        // reason in place.
        bans.banPlayer("LOAAA-LOBBB-LOCCC-LODDD-LOEEE", "x");
        host.command("unkban Low", 3);
        awaitOutput("Unknown or incomplete command: unkban Low");
        assertEquals("x", bans.getBanEntry("LOAAA-LOBBB-LOCCC-LODDD-LOEEE").reason);
    }
    
    @Test
    void unkbanLiftsEveryCodeOfTheHistoryAndClearsIt() throws Exception {
        // Two codes stored under one UUID and name give the player a history of two.
        UUID una = host.join("Una").method_5667();
        MachineCodeStorage.storeMachineCode(una, "Una", "UNAAA-UNBBB-UNCCC-UNDDD-UNEEE");
        MachineCodeStorage.storeMachineCode(una, "Una", "UOAAA-UOBBB-UOCCC-UODDD-UOEEE");
        // Let the join check take the code before it is banned, or it would kick Una.
        Thread.sleep(1500);
        bans.banPlayer("UNAAA-UNBBB-UNCCC-UNDDD-UNEEE", "x");
        bans.banPlayer("UOAAA-UOBBB-UOCCC-UODDD-UOEEE", "x");
        host.command("unkban Una", 4);
        // The message names only the latest code, yet both bans are lifted, as checked below.
        awaitOutput("已解封玩家 Una (机器码: UOAAA-UOBBB-UOCCC-UODDD-UOEEE)");
        assertFalse(bans.isBanned("UNAAA-UNBBB-UNCCC-UNDDD-UNEEE"));
        assertFalse(bans.isBanned("UOAAA-UOBBB-UOCCC-UODDD-UOEEE"));
        // After the unban only the current code remains in the history.
        assertEquals(Set.of("UOAAA-UOBBB-UOCCC-UODDD-UOEEE"), MachineCodeStorage.getAllMachineCodes(una));
    }
    
    @Test
    void unkbanExplainsAMissingCodeOrNoBan() throws Exception {
        // Ghost never joined or uploaded, so no code exists for that name.
        host.command("unkban Ghost", 4);
        awaitOutput("无法获取玩家 Ghost 的机器码，可能尚未上传或玩家不存在");
        // Uploaded without joining: the code is found by name but carries no ban.
        upload("NBAAA-NBBBB-NBCCC-NBDDD-NBEEE", "Nell");
        host.command("unkban Nell", 4);
        awaitOutput("玩家 Nell 未被封禁");
    }
}
