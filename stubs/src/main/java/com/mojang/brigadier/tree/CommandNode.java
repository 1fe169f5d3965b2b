// Stand-in for Mojang Brigadier's CommandNode: one node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;
    private final Predicate<S> requirement;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children;
    }

    public CommandNode<S> getChild(String name) {
        for (CommandNode<S> c : children) if (c.getName().equals(name)) return c;
        return null;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Registering a node with a name already present merges it into the existing one, as Brigadier does. */
    public void addChild(CommandNode<S> node) {
        // A RootCommandNode is accepted as a child here, unlike Brigadier, which throws
        // UnsupportedOperationException.
        CommandNode<S> existing = getChild(node.getName());
        if (existing == null) {
            children.add(node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandChild : node.children) existing.addChild(grandChild);
    }
}
