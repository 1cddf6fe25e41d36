/*
 * Defines the /kban command, which bans a player's machine code rather than their account and then
 * disconnects them. Brigadier routes /kban <player> to the two-argument executeBan with a fixed
 * default reason, and /kban <player> <reason> to the one-argument overload that reads the reason.
 * Both then follow the same steps: find the online player, resolve a machine code by UUID and then
 * by name, record the ban in the shared BanManager, kick the player and report back. Each returns
 * 1 on success and 0 on any failure.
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

public class BanCommand {
    
    private final BanManager banManager;
    
    public BanCommand(BanManager banManager) {
        this.banManager = banManager;
    }
    
    public void register(CommandDispatcher<class_2168> dispatcher,
                        class_7157 registryAccess,
                        class_2170.class_5364 environment) {
        
        // player is parsed with string(), so it is one word or a quoted string, while
        // greedyString() makes reason take the rest of the input: /kban Steve used x-ray gives the
        // reason "used x-ray".
        dispatcher.register(class_2170.method_9247("kban")
            .requires(source -> source.method_9259(4))
            .then(class_2170.method_9244("player", StringArgumentType.string())
                .executes(context -> executeBan(context, "未指定原因"))
                .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                    .executes(this::executeBan))));
    }
    
    /**
     * Handles /kban with no reason; the lambda passes 未指定原因 as defaultReason, which goes into the
     * stored ban, the kick message and the feedback alike.
     */
    private int executeBan(CommandContext<class_2168> context, String defaultReason) {
        String playerName = StringArgumentType.getString(context, "player");
        class_2168 source = context.getSource();
        
        var player = source.method_9211().method_3760().method_14566(playerName);
        
        // Only online players can be banned here: the lookup by name returns null for anyone not
        // connected, and the command stops with 0 before touching storage.
        if (player == null) {
            source.method_9226(() -> class_2561.method_43470("玩家 " + playerName + " 不在线或不存在"), false);
            return 0;
        }
        
        UUID playerUuid = player.method_5667();
        String machineCode = MachineCodeStorage.getMachineCode(playerUuid);
        
        // The name lookup is consulted only when nothing is stored under the UUID, so a UUID entry
        // always wins.
        if (machineCode == null) {
            machineCode = MachineCodeStorage.getMachineCodeByPlayerName(playerName);
        }
        
        if (machineCode == null) {
            source.method_9226(() -> class_2561.method_43470("无法获取玩家 " + playerName + " 的机器码，可能尚未上传"), false);
            return 0;
        }
        
        // The ban is recorded before the kick, so the code is already banned by the time the
        // player is disconnected.
        banManager.banPlayer(machineCode, defaultReason);
        player.field_13987.method_52396(class_2561.method_43470("你因为 " + defaultReason + " 被封禁"));
        
        // Success feedback passes true as the second argument, while the failure messages pass
        // false.
        source.method_9226(() -> class_2561.method_43470("已封禁玩家 " + playerName + "，原因: " + defaultReason), true);
        return 1;
    }
    
    /**
     * Same steps as the overload above, but the reason comes from the greedy reason argument
     * instead of a default.
     */
    private int executeBan(CommandContext<class_2168> context) {
        String playerName = StringArgumentType.getString(context, "player");
        String reason = StringArgumentType.getString(context, "reason");
        class_2168 source = context.getSource();
        
        var player = source.method_9211().method_3760().method_14566(playerName);
        
        if (player == null) {
            source.method_9226(() -> class_2561.method_43470("玩家 " + playerName + " 不在线或不存在"), false);
            return 0;
        }
        
        UUID playerUuid = player.method_5667();
        String machineCode = MachineCodeStorage.getMachineCode(playerUuid);
        
        if (machineCode == null) {
            machineCode = MachineCodeStorage.getMachineCodeByPlayerName(playerName);
        }
        
        if (machineCode == null) {
            source.method_9226(() -> class_2561.method_43470("无法获取玩家 " + playerName + " 的机器码，可能尚未上传"), false);
            return 0;
        }
        
        banManager.banPlayer(machineCode, reason);
        player.field_13987.method_52396(class_2561.method_43470("你因为 " + reason + " 被封禁"));
        
        source.method_9226(() -> class_2561.method_43470("已封禁玩家 " + playerName + "，原因: " + reason), true);
        return 1;
    }
}
