// Stand-in for Mojang Brigadier's CommandDispatcher: parses a typed command through the node tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses and runs one command line (without the leading slash). */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> best = parse(root, reader, source, new LinkedHashMap<>());
        if (best.error != null) throw best.error;
        // This stub builds a context from only the source and the parsed arguments and does not
        // follow redirects or forks, while Brigadier's dispatcher does both.
        return best.command.run(new CommandContext<>(source, best.arguments));
    }

    private static final class Parsed<S> {
        Command<S> command;
        Map<String, Object> arguments;
        CommandSyntaxException error;
        int depth;
    }

    // Walks the children of node from the reader's cursor; literals win over arguments, as in Brigadier.
    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        int start = reader.getCursor();
        Parsed<S> best = null;
        if (!reader.canRead()) {
            Parsed<S> p = new Parsed<>();
            p.depth = start;
            if (node.getCommand() != null) {
                p.command = node.getCommand();
                p.arguments = args;
            } else {
                p.error = CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
            }
            return p;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                Parsed<S> p = new Parsed<>();
                p.depth = start;
                p.error = CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                return p;
            }
            reader.skip();
            start = reader.getCursor();
        }
        boolean literalMatched = false;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S> lit) || !child.canUse(source)) continue;
            String word = reader.getRemaining().split(" ", -1)[0];
            if (!word.equals(lit.getLiteral())) continue;
            literalMatched = true;
            reader.setCursor(start + word.length());
            Parsed<S> p = parse(child, reader, source, args);
            best = better(best, p);
            reader.setCursor(start);
        }
        if (!literalMatched) {
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof ArgumentCommandNode<S, ?> arg) || !child.canUse(source)) continue;
                reader.setCursor(start);
                Parsed<S> p;
                try {
                    Object value = arg.getType().parse(reader);
                    Map<String, Object> next = new LinkedHashMap<>(args);
                    next.put(arg.getName(), value);
                    p = parse(child, reader, source, next);
                } catch (CommandSyntaxException e) {
                    p = new Parsed<>();
                    p.depth = reader.getCursor() + 1;
                    p.error = e;
                }
                best = better(best, p);
                reader.setCursor(start);
            }
        }
        if (best == null) {
            best = new Parsed<>();
            best.depth = start;
            best.error = CommandSyntaxException.create(node == root ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command", reader);
        }
        return best;
    }

    private Parsed<S> better(Parsed<S> a, Parsed<S> b) {
        if (a == null) return b;
        if (a.error == null) return a;
        if (b.error == null) return b;
        return b.depth > a.depth ? b : a;
    }
}
