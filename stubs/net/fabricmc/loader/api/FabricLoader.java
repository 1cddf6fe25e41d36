package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Stand-in for Fabric Loader: config/ under the working folder, and the entrypoints named in the
 * fabric.mod.json files on the class path.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    
    public static FabricLoader getInstance() {
        return INSTANCE;
    }
    
    public Path getConfigDir() {
        return Paths.get("config").toAbsolutePath();
    }
    
    /**
     * Creates one instance of each class listed under the key, as the loader does at start.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> manifests = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (manifests.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(manifests.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject lists = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (lists != null && lists.has(key)) {
                        for (JsonElement name : lists.getAsJsonArray(key)) {
                            Class<?> entrypoint = Class.forName(name.getAsString());
                            // Each call makes new instances here, while Fabric Loader builds an
                            // entrypoint once and hands back that one; an entry written as an
                            // object with a value field fails here, though the loader accepts it.
                            entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the " + key + " entrypoints", e);
        }
        return entrypoints;
    }
}
