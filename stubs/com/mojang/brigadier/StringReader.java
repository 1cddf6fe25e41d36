package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Stand-in for Brigadier's StringReader: a command line read word by word.
 */
public class StringReader {
    private final String string;
    private int cursor;
    
    public StringReader(String string) {
        this.string = string;
    }
    
    public boolean canRead() {
        return cursor < string.length();
    }
    
    public char peek() {
        return string.charAt(cursor);
    }
    
    public void skip() {
        cursor++;
    }
    
    public int getCursor() {
        return cursor;
    }
    
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }
    
    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
    
    /**
     * Up to the next space or the end; may be empty.
     */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }
    
    /**
     * One word, or a string in double quotes in which a backslash escapes the next character.
     */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') {
            String word = readWord();
            if (word.isEmpty()) {
                throw new CommandSyntaxException("Expected a string at position " + cursor);
            }
            return word;
        }
        skip();
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (c == '"') {
                return result.toString();
            }
            if (c == '\\' && canRead()) {
                c = string.charAt(cursor++);
            }
            result.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }
}
