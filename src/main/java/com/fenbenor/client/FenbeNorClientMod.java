package com.fenbenor.client;

import com.fenbenor.hardware.HardwareCollectorFactory;
import com.fenbenor.hardware.HardwareInfoCollector;
import com.fenbenor.hardware.MachineCodeGenerator;
import com.fenbenor.network.MachineCodeUploader;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class FenbeNorClientMod implements ClientModInitializer {
    
    public static final Logger LOGGER = LoggerFactory.getLogger("ban-all-client");
    private static String cachedMachineCode = null;
    private final MachineCodeUploader uploader = new MachineCodeUploader();
    
    @Override
    public void onInitializeClient() {
        LOGGER.info("FenbeNor Client Mod 正在初始化...");
        
        // Register the client-side mod check
        ModCheckClient.register();
        
        // Generate your machine code once
        cachedMachineCode = generateMachineCode();
        LOGGER.info("机器码已生成: " + cachedMachineCode);
        
        // Listen for the player joining a server
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Once the player has joined, upload the machine code and check the ban status
            if (cachedMachineCode != null && client.field_1724 != null) {
                // Use a thread to avoid blocking the main thread
                final String playerName = client.field_1724.method_5477().getString();
                new Thread(() -> {
                    // 1. Upload the machine code
                    boolean success = uploader.uploadMachineCode(cachedMachineCode, playerName);
                    if (success) {
                        LOGGER.info("机器码上传成功 (玩家: " + playerName + ")");
                    } else {
                        LOGGER.warn("机器码上传失败");
                    }
                    
                    // 2. Check whether this machine is banned
                    MachineCodeUploader.BanInfo banInfo = uploader.checkBanStatus(cachedMachineCode);
                    if (banInfo != null && banInfo.banned) {
                        // If banned, disconnect from the server
                        client.execute(() -> {
                            if (client.field_1724 != null && client.method_1562() != null) {
                                client.method_1562().method_48296().method_10747(
                                    class_2561.method_43470("你因为 " + banInfo.reason + " 被封禁")
                                );
                            }
                        });
                    }
                }).start();
            }
        });
        
        LOGGER.info("FenbeNor Client Mod 初始化完成！");
    }
    
    /**
     * 生成设备机器码（只执行一次）
     */
    private String generateMachineCode() {
        try {
            HardwareInfoCollector collector = HardwareCollectorFactory.create();
            MachineCodeGenerator generator = new MachineCodeGenerator(collector);
            return generator.generate();
        } catch (Exception e) {
            LOGGER.error("生成机器码失败: " + e.getMessage(), e);
            // No code, so nothing is uploaded: a fixed code would be shared by every failing client
            return null;
        }
    }
    
    /**
     * 获取机器码（供外部使用）
     */
    public static String getMachineCode() {
        return cachedMachineCode;
    }
}
