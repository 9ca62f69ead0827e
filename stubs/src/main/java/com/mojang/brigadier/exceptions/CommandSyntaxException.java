// Stand-in for Mojang's brigadier com.mojang.brigadier.exceptions.CommandSyntaxException: a command that does not parse.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException of(String message, StringReader reader) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public String getRawMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        // Appends the whole input, where brigadier shows at most ten characters before the cursor,
        // then <--[HERE].
        return input == null ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + input;
    }
}
