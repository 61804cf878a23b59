// Stand-in for Brigadier (the host's command library, not served here): only what the mod and the stand-in server call.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private final Predicate<S> requirement;
    private final Command<S> command;

    protected CommandNode(Predicate<S> requirement, Command<S> command) {
        this.requirement = requirement;
        this.command = command;
    }

    public abstract String getName();

    /** Reads this node's part of the input; false (reader left where it was) when it does not match. */
    public abstract boolean parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException;

    public void addChild(CommandNode<S> node) {
        children.removeIf(child -> child.getName().equals(node.getName()));
        children.add(node);
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }
}
