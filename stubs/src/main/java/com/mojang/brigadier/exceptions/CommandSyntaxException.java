// Stand-in for Mojang Brigadier's CommandSyntaxException: a user-facing command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException create(String text, StringReader reader) {
        Message m = () -> text;
        return new CommandSyntaxException(m, reader.getString(), reader.getCursor());
    }

    public Message getRawMessage() {
        return message;
    }

    /** The typed input around the error, marked the way the game marks it. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        // Brigadier ends the excerpt at the cursor; this stub keeps all input after it, e.g. "ab
        // cd" at 3 gives "ab cd<--[HERE]".
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10)) + "<--[HERE]";
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
    }
}
