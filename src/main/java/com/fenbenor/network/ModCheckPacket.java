/*
 * Requires each joining player to report a client mod and to deliver a machine code within ten
 * seconds, using a custom payload that carries one boolean. On join, the player's old name mapping
 * and stored code are cleared and the player is put into pendingChecks. A single-thread scheduler
 * then queues a check that runs on the server thread ten seconds later. If the player is still
 * pending and MachineCodeStorage holds no code for that name, the player is kicked. The payload
 * receiver, removePendingCheck and the disconnect handler each remove entries, so pendingChecks is
 * state that all of these paths share.
 */
package com.fenbenor.network;

import com.fenbenor.server.MachineCodeStorage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public class ModCheckPacket {
    /**
     * register uses this one identifier for both directions, so a single record and codec serve
     * server-to-client and client-to-server.
     */
    public static final class_8710.class_9154<ModCheckPayload> ID = 
        new class_8710.class_9154<>(class_2960.method_60655("ban-all", "mod_check"));

    // 存储等待检查的玩家：玩家 -> 加入时间
    private static final Map<class_3222, Long> pendingChecks = new ConcurrentHashMap<>();
    /**
     * The single thread only waits out the delay. Each check is handed to server.execute, so reads
     * of players and storage happen on the server thread.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * 移除待检查的玩家（供外部调用）
     * @param playerName 玩家名称
     * @param server 服务器实例
     */
    public static void removePendingCheck(String playerName, MinecraftServer server) {
        if (server == null) {
            return;
        }
        class_3222 player = 
            server.method_3760().method_14566(playerName);
        // The name lookup finds only an online player. An offline player's entry stays until the
        // scheduled check or the disconnect handler removes it.
        if (player != null) {
            // Keys are player objects, so a rejoin under the same name is a new key, and this
            // removes only the current session's entry.
            boolean removed = pendingChecks.remove(player) != null;
            if (removed) {
                System.out.println("[ModCheck] 玩家 " + playerName + " 已收到机器码，从待检查列表中移除");
            }
        }
    }
    
    /**
     * A false hasMod from the client triggers an immediate kick. A true value leaves the
     * ten-second machine-code check running.
     */
    public record ModCheckPayload(boolean hasMod) implements class_8710 {
        /**
         * The encoder and decoder each handle exactly one boolean, so both sides must use this
         * same codec.
         */
        public static final class_9139<class_2540, ModCheckPayload> CODEC = 
            class_9139.method_56438(
                (value, buf) -> buf.method_52964(value.hasMod),
                buf -> new ModCheckPayload(buf.readBoolean())
            );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public static void register() {
        // Register both S2C and C2S payload types
        PayloadTypeRegistry.playS2C().register(ID, ModCheckPayload.CODEC);
        // The client-to-server registration is needed for the receiver below to accept this
        // payload.
        PayloadTypeRegistry.playC2S().register(ID, ModCheckPayload.CODEC);
        
        // Register C2S receiver for mod check response
        ServerPlayNetworking.registerGlobalReceiver(ID, (payload, context) -> {
            class_3222 player = context.player();
            // 没有模组：从待检查列表中移除并踢出；有模组的仍须在10秒内收到机器码
            if (!payload.hasMod) {
                // The entry is removed before the kick, so when the scheduled check runs later it
                // returns early without a second kick.
                pendingChecks.remove(player);
                player.field_13987.method_52396(class_2561.method_43470("请到machinecode.example/download.html下载机器码封禁mod"));
            }
        });

        // Start a delayed mod check when a player joins
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            class_3222 player = handler.field_14140;
            String playerName = player.method_5477().getString();
            UUID playerUuid = player.method_5667();
            System.out.println("[ModCheck] 玩家 " + playerName + " 加入，开始模组检测");
            
            // Remove any old machine code mapping for this player name
            MachineCodeStorage.removePlayerNameMapping(playerName);
            // Temporarily remove the old machine code before the mod packet arrives
            MachineCodeStorage.temporarilyRemoveMachineCode(playerUuid);
            
            // 记录玩家加入时间，10秒后检查是否收到机器码
            long joinTime = System.currentTimeMillis();
            // Only the presence of the key is ever read, and the stored join time is never used.
            pendingChecks.put(player, joinTime);
            System.out.println("[ModCheck] 玩家 " + playerName + " 已添加到待检查列表，10秒后检查");
            
            // 使用调度器，10秒后在服务器线程上检查是否收到机器码
            scheduler.schedule(() -> server.execute(() -> {
                // 检查玩家是否仍在线（同一次登录；重新加入的有自己的检查）
                class_3222 currentPlayer = server.method_3760().method_14566(playerName);
                // This is a reference comparison. If the player leaves at 3 s and rejoins at 5 s,
                // the first check at 10 s sees a different object and stops here, and the new
                // session's own check decides instead.
                if (currentPlayer != player) {
                    // 玩家已离开，从列表中移除
                    pendingChecks.remove(player);
                    System.out.println("[ModCheck] 玩家 " + playerName + " 已离开，清理待检查列表");
                    return;
                }
                
                // 检查是否仍在待检查列表中（如果不在，说明已收到响应）
                if (!pendingChecks.containsKey(player)) {
                    // 已收到响应，无需处理
                    System.out.println("[ModCheck] 玩家 " + playerName + " 已从待检查列表中移除（可能已收到机器码）");
                    return;
                }
                
                // 检查是否在10秒内收到了机器码
                // 再次从缓存中检查机器码（可能在这段时间内收到了）
                String recentMachineCode = MachineCodeStorage.getMachineCodeByPlayerName(playerName);
                // An empty string counts the same as no code.
                if (recentMachineCode == null || recentMachineCode.isEmpty()) {
                    // 10秒内未收到机器码，踢出玩家
                    System.out.println("[ModCheck] 玩家 " + playerName + " 10秒内未收到机器码，踢出玩家");
                    server.execute(() -> {
                        // At this point currentPlayer is the same object as player, because the
                        // identity check above returned otherwise.
                        if (currentPlayer.field_13987 != null) {
                            currentPlayer.field_13987.method_52396(class_2561.method_43470("请到machinecode.example/download.html下载机器码封禁mod"));
                        }
                    });
                } else {
                    System.out.println("[ModCheck] 玩家 " + playerName + " 已收到机器码，通过检测");
                }
                
                // 从待检查列表中移除
                pendingChecks.remove(player);
            }), 10, TimeUnit.SECONDS);
        });
        
        // 当玩家离开时，从待检查列表中移除
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // This reads the same handler field as the join handler, so it removes the same key.
            pendingChecks.remove(handler.field_14140);
        });
    }
}
