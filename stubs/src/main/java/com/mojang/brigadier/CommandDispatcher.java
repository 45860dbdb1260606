// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher (not served): registers a tree, parses and runs a line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line down the tree (literals first, then arguments) and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            // This stub takes the first argument child that parses. Brigadier parses every
            // relevant child and keeps the best result, and this stub has no redirects or forks.
            for (int pass = 0; pass < 2 && next == null; pass++) {
                for (CommandNode<S> child : node.getChildren()) {
                    if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) {
                        continue;
                    }
                    try {
                        child.parse(reader, arguments);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw reader.error("Expected whitespace to end one argument, but found trailing data");
                        }
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (pass == 1 && failure == null) {
                            failure = e;
                        }
                        reader.setCursor(start);
                    }
                }
            }
            if (next == null) {
                if (failure != null) {
                    throw failure;
                }
                int end = input.indexOf(' ', start);
                throw new CommandSyntaxException(node == root ? UNKNOWN : "Incorrect argument for command", input,
                        end < 0 ? input.length() : end);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN, input, reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
