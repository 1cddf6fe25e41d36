/*
 * Defines /unkban, which lifts a ban by machine code and, unlike /kban, also works for offline
 * players by falling back to the name lookup. It refuses when the resolved code is neither banned
 * nor matched by checkPartialMatch, and otherwise removes the ban. After a successful removal it
 * either unbans every code recorded for an online player's UUID or, for an offline player, clears
 * history by name. It returns 1 on success and 0 otherwise.
 */
package com.fenbenor.command;

import com.fenbenor.server.BanManager;
import com.fenbenor.server.MachineCodeStorage;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_7157;

public class UnbanCommand {
    
    private final BanManager banManager;
    
    public UnbanCommand(BanManager banManager) {
        this.banManager = banManager;
    }
    
    public void register(CommandDispatcher<class_2168> dispatcher,
                        class_7157 registryAccess,
                        class_2170.class_5364 environment) {
        
        dispatcher.register(class_2170.method_9247("unkban")
            .requires(source -> source.method_9259(4))
            .then(class_2170.method_9244("player", StringArgumentType.string())
                .executes(this::executeUnban)));
    }
    
    private int executeUnban(CommandContext<class_2168> context) {
        String playerName = StringArgumentType.getString(context, "player");
        class_2168 source = context.getSource();
        
        // A null player is not an error here: it just skips the UUID lookup and leaves only the
        // name lookup.
        var player = source.method_9211().method_3760().method_14566(playerName);
        
        String machineCode = null;
        
        if (player != null) {
            UUID playerUuid = player.method_5667();
            machineCode = MachineCodeStorage.getMachineCode(playerUuid);
        }
        
        if (machineCode == null) {
            machineCode = MachineCodeStorage.getMachineCodeByPlayerName(playerName);
        }
        
        if (machineCode == null) {
            source.method_9226(() -> class_2561.method_43470("无法获取玩家 " + playerName + " 的机器码，可能尚未上传或玩家不存在"), false);
            return 0;
        }
        
        // A code that isBanned rejects still goes on if checkPartialMatch returns an entry; only
        // when both fail is the player reported as not banned.
        boolean isBanned = banManager.isBanned(machineCode);
        if (!isBanned) {
            BanManager.BanEntry partialMatch = banManager.checkPartialMatch(machineCode);
            if (partialMatch == null) {
                source.method_9226(() -> class_2561.method_43470("玩家 " + playerName + " 未被封禁"), false);
                return 0;
            }
        }
        
        // machineCode is reassigned above, so it is not effectively final and cannot be captured
        // by the feedback lambda; this copy can.
        final String finalMachineCode = machineCode;
        // A false result here, even after the checks above passed, leads to the 解封失败 message in
        // the else branch.
        boolean success = banManager.unbanByMachineCode(finalMachineCode);
        
        if (success) {
            UUID playerUuid = null;
            if (player != null) {
                playerUuid = player.method_5667();
            }
            
            // For an online player every code in the UUID's history is unbanned too, so bans on
            // other machines they used are lifted as well; the return values of these calls are
            // ignored.
            if (playerUuid != null) {
                java.util.Set<String> allCodes = MachineCodeStorage.getAllMachineCodes(playerUuid);
                
                for (String code : allCodes) {
                    banManager.unbanByMachineCode(code);
                }
                
                MachineCodeStorage.clearMachineCodeHistory(playerUuid, finalMachineCode);
            } else {
                // Offline players get no sweep over other codes: only the history kept under their
                // name is cleared.
                MachineCodeStorage.clearMachineCodeHistoryByPlayerName(playerName, finalMachineCode);
            }
            
            source.method_9226(() -> class_2561.method_43470("已解封玩家 " + playerName + " (机器码: " + finalMachineCode + ")，已清理机器码历史记录"), true);
            return 1;
        } else {
            source.method_9226(() -> class_2561.method_43470("解封失败：未找到玩家 " + playerName + " 的封禁记录"), false);
            return 0;
        }
    }
}
