package net.minecraft;

/**
 * Stand-in for Minecraft's command registry access (class_7157); the mod only hands it on.
 */
public class class_7157 {
}
