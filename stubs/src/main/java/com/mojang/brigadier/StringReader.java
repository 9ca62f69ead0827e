// Stand-in for Mojang's brigadier com.mojang.brigadier.StringReader: a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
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

    public String getRemaining() {
        return string.substring(cursor);
    }

    public void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) skip();
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') skip();
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        StringBuilder out = new StringBuilder();
        while (canRead()) {
            char c = peek();
            skip();
            if (c == '\\' && canRead()) {
                out.append(peek());
                skip();
            } else if (c == '"') {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw CommandSyntaxException.of("Unclosed quoted string", this);
    }

    public int readInt() throws CommandSyntaxException {
        String token = readUnquotedString();
        try {
            return Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.of("Invalid integer '" + token + "'", this);
        }
    }

    public long readLong() throws CommandSyntaxException {
        String token = readUnquotedString();
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw CommandSyntaxException.of("Invalid long '" + token + "'", this);
        }
    }
}
