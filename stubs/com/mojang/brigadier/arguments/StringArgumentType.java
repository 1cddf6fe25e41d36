package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's StringArgumentType: one word or a quoted string, or the rest of the
 * line.
 */
public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;
    
    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }
    
    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }
    
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }
    
    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }
    
    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Unlike Brigadier, unquoted words here take any non-space character, and single quotes
        // start no string.
        return greedy ? reader.readRemaining() : reader.readString();
    }
}
