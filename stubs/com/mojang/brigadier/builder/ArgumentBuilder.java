package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Brigadier's ArgumentBuilder, which here is also the node of the command tree: its
 * children, the requirement on the source, and the command it runs.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;
    
    protected abstract T getThis();
    
    /**
     * Reads this node's part of the line; false when it does not fit.
     */
    public abstract boolean parse(StringReader reader, Map<String, Object> arguments);
    
    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }
    
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }
    
    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }
    
    public List<ArgumentBuilder<S, ?>> getChildren() {
        return children;
    }
    
    public Predicate<S> getRequirement() {
        return requirement;
    }
    
    public Command<S> getCommand() {
        return command;
    }
}
