/*
 * Wires the server side of the ban system together at mod load. It loads the stored machine codes
 * and builds one BanManager, then hands that same instance to the UDP listener, the HTTP listener
 * and both commands, so a ban made through any of them is seen by the others. The listeners start
 * during initialization, before a MinecraftServer exists. They only receive the server reference
 * once SERVER_STARTED fires, and both are stopped on SERVER_STOPPING.
 */
package com.fenbenor;

import com.fenbenor.command.BanCommand;
import com.fenbenor.command.UnbanCommand;
import com.fenbenor.config.ConfigManager;
import com.fenbenor.network.ModCheckPacket;
import com.fenbenor.server.BanManager;
import com.fenbenor.server.HttpServerManager;
import com.fenbenor.server.MachineCodeStorage;
import com.fenbenor.server.UdpServerManager;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FenbeNor Mod - 基于机器码的服务器端封禁系统
 * 
 * 主模组入口類，管理 UDP 服務器和命令註冊
 */
public class FenbeNorMod implements ModInitializer {
    
    public static final String MOD_ID = "ban-all";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    /**
     * Static so getBanManager can hand the shared instance to other code; it stays null until
     * onInitialize has run.
     */
    private static BanManager banManager;
    private static UdpServerManager udpServer;
    private static HttpServerManager httpServer;
    
    @Override
    public void onInitialize() {
        LOGGER.info("FenbeNor Mod 正在初始化...");
        
        // Loading configuration
        ConfigManager configManager = ConfigManager.getInstance();
        ConfigManager.ConfigData config = configManager.getConfig();
        
        // Storage initialization
        MachineCodeStorage.loadStorage();
        
        // ban manager.
        banManager = new BanManager();
        
        // Initialize and start the UDP server
        udpServer = new UdpServerManager(banManager);
        // Both listeners take httpServerPort and httpServerHost from the same config object, so
        // changing that port moves the UDP and HTTP endpoints together.
        udpServer.start(config.httpServerPort, config.httpServerHost);
        LOGGER.info("UDP服务器已启动: {}:{}", config.httpServerHost, config.httpServerPort);
        
        // Start the HTTP server on the same host and port (TCP beside the UDP socket)
        httpServer = new HttpServerManager(banManager);
        httpServer.start(config.httpServerPort, config.httpServerHost);
        
        // 注冊封包接收器
        ModCheckPacket.register();
        
        // 注册服务器启动事件，设置 MinecraftServer 引用
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // 设置 UDP 服务器的 MinecraftServer 引用
            udpServer.setMinecraftServer(server);
            // Until this callback runs, setMinecraftServer has not been called on either listener,
            // although both were already started above.
            httpServer.setMinecraftServer(server);
        });
        
        // Command registration
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Each time this callback fires, new command objects are built, but they all wrap the
            // single banManager created above.
            new BanCommand(banManager).register(dispatcher, registryAccess, environment);
            new UnbanCommand(banManager).register(dispatcher, registryAccess, environment);
        });
        
        // Cleanup when the server is shut down
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Both fields are assigned earlier in onInitialize, before this callback is
            // registered; the checks only matter if that order changes.
            if (udpServer != null) {
                udpServer.stop();
            }
            if (httpServer != null) {
                httpServer.stop();
            }
        });
        
        LOGGER.info("FenbeNor Mod 初始化完成！");
    }
    
    /**
     * 获取 ban manager.
     */
    public static BanManager getBanManager() {
        return banManager;
    }
}
