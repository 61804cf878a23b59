// Stand-in for Brigadier (the host's command library, not served here): only what the mod and the stand-in server call.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void withCommand(Command<S> command) {
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContext<S> build() {
        return new CommandContext<>(source, arguments);
    }
}
