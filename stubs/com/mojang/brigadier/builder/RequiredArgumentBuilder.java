package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;

/**
 * Stand-in for Brigadier's RequiredArgumentBuilder: a node that reads a named argument.
 */
public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<T> type;
    
    /**
     * Public here; in Brigadier it is private, made through argument().
     */
    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }
    
    @Override
    protected RequiredArgumentBuilder<S, T> getThis() {
        return this;
    }
    
    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        try {
            arguments.put(name, type.parse(reader));
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }
}
