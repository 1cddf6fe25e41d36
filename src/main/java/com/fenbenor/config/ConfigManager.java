/*
 * Loads a JSON settings object from the Fabric config directory through one shared instance, and
 * writes the defaults back when no file exists. The first getInstance call runs loadConfig from
 * the constructor. Later calls return the same ConfigData, so in-memory edits reach disk only
 * through saveConfig. Any read or parse error falls back to default values in memory and leaves
 * the file as it is.
 */
package com.fenbenor.config;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigManager {
    private static final String CONFIG_FILE_NAME = "ban-all.json";
    /**
     * Created by the first getInstance call and then reused for the rest of the process.
     */
    private static ConfigManager instance;
    
    /**
     * Every branch of loadConfig assigns this, so it is non-null once the constructor returns.
     */
    private ConfigData config;
    
    private ConfigManager() {
        loadConfig();
    }
    
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }
    
    private void loadConfig() {
        Path configPath = getConfigPath();
        
        try {
            if (Files.exists(configPath)) {
                // Decodes the file with the platform default charset.
                String json = new String(Files.readAllBytes(configPath));
                // getAsJsonObject throws when the top level is not an object, for example an
                // array, and the catch below then uses defaults. Gson builds ConfigData through
                // its no-argument constructor, so keys missing from the file keep their
                // initializer values.
                JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
                config = new Gson().fromJson(jsonObject, ConfigData.class);
            } else {
                // 创建默认配置
                config = new ConfigData();
                // Writes the defaults so the file exists to be edited before the next start.
                saveConfig();
            }
        } catch (Exception e) {
            System.err.println("加载配置文件失败，使用默认配置: " + e.getMessage());
            config = new ConfigData();
        }
    }
    
    public void saveConfig() {
        try {
            Path configPath = getConfigPath();
            // createDirectories does nothing when the directory already exists.
            Files.createDirectories(configPath.getParent());
            
            Gson gson = new Gson();
            String json = gson.toJson(config);
            // Replaces any existing content. Errors are only printed, so callers cannot tell
            // whether the save succeeded.
            Files.write(configPath, json.getBytes());
        } catch (Exception e) {
            System.err.println("保存配置文件失败: " + e.getMessage());
        }
    }
    
    private Path getConfigPath() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        return configDir.resolve(CONFIG_FILE_NAME);
    }
    
    public ConfigData getConfig() {
        return config;
    }
    
    /**
     * Gson maps each public field name directly to a JSON key, so renaming a field changes the key
     * expected in ban-all.json.
     */
    public static class ConfigData {
        // 外部API服务器地址
        public String apiServerUrl = "https://ban.example/api/machine-code";
        
        // HTTP服务器端口
        public int httpServerPort = 8080;
        
        // HTTP服务器主机地址
        public String httpServerHost = "127.0.0.1";
        
        // PHP后端地址
        public String phpBackendUrl = "https://ban.example/api/machine-code";
        
        // 是否使用PHP后端
        public boolean usePhpBackend = false;
    }
}
