package com.fenbenor.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client-side mod check hook.
 */
@Environment(EnvType.CLIENT)
public class ModCheckClient {
    public static void register() {
        // Currently does nothing.
    }
}
