// Stand-in for Brigadier (the host's command library, not served here): only what the mod and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree word by word; the first error stops the walk and is kept in the results. */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        CommandNode<S> node = root;
        try {
            while (reader.canRead()) {
                if (node != root) {
                    if (reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + reader.getCursor());
                    }
                    reader.skip();
                }
                CommandNode<S> next = null;
                // The first usable child that matches is taken with no backtracking, whereas
                // Brigadier tries every relevant child and keeps the best parse.
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.canUse(source) && child.parse(reader, context)) {
                        next = child;
                        break;
                    }
                }
                if (next == null) {
                    throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command") + " at position " + reader.getCursor() + ": " + reader.getString());
                }
                node = next;
                context.withCommand(node.getCommand());
            }
            return new ParseResults<>(context, reader, null);
        } catch (CommandSyntaxException e) {
            context.withCommand(null);
            return new ParseResults<>(context, reader, e);
        }
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        CommandContextBuilder<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + parse.getReader().getString());
        }
        return context.getCommand().run(context.build());
    }
}
