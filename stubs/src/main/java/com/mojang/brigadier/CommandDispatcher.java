// Stand-in for Mojang's brigadier com.mojang.brigadier.CommandDispatcher: a command tree and its execution.
// Literals are tried before arguments at each level; the first path that consumes the whole input runs.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // A leading slash is dropped here, unlike brigadier, whose execute parses the input
        // exactly as given.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> target = resolve(root, reader, source, arguments);
        if (target == null || target.getCommand() == null) {
            throw CommandSyntaxException.of("Unknown or incomplete command", reader);
        }
        return target.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> resolve(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) return node;
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort(Comparator.comparing(child -> child instanceof LiteralCommandNode ? 0 : 1));
        CommandSyntaxException firstFailure = null;
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            int start = reader.getCursor();
            Map<String, Object> attempt = new HashMap<>(arguments);
            try {
                if (child.parse(reader, attempt) && (!reader.canRead() || reader.peek() == ' ')) {
                    CommandNode<S> found = resolve(child, reader, source, attempt);
                    if (found != null) {
                        arguments.putAll(attempt);
                        return found;
                    }
                }
            } catch (CommandSyntaxException e) {
                if (firstFailure == null) firstFailure = e;
            }
            reader.setCursor(start);
        }
        if (firstFailure != null) throw firstFailure;
        return null;
    }

    /** Each command path from the root, for listing. */
    public List<String> getAllUsage(CommandNode<S> node, S source) {
        List<String> usage = new ArrayList<>();
        collect(node, "", source, usage);
        return usage;
    }

    private void collect(CommandNode<S> node, String prefix, S source, List<String> out) {
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            String part = child instanceof LiteralCommandNode ? child.getName() : "<" + child.getName() + ">";
            String path = prefix.isEmpty() ? part : prefix + " " + part;
            if (child.getCommand() != null) out.add(path);
            collect(child, path, source, out);
        }
    }
}
