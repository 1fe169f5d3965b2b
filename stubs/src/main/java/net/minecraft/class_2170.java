// Stand-in for Minecraft's CommandManager: node builders and running a typed command for a source.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    private CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Stand-in: a fresh dispatcher, as on a reload of the server's commands. */
    public CommandDispatcher<class_2168> newDispatcher() {
        dispatcher = new CommandDispatcher<>();
        return dispatcher;
    }

    /** executeWithPrefix: runs the command; errors go to the source as the game reports them */
    public void method_44252(class_2168 source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getRawMessage().getString()));
            if (e.getContext() != null) source.method_9213(class_2561.method_43470(e.getContext()));
        } catch (RuntimeException e) {
            System.err.println("[standin] Command exception: /" + input + ": " + e);
            e.printStackTrace();
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    /** CommandManager.RegistrationEnvironment */
    public enum class_5364 {
        /** INTEGRATED */ field_25421
    }
}
