// Stand-in for Brigadier (the host's command library, not served here): only what the mod and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final StringReader reader;
    private final CommandSyntaxException exception;

    public ParseResults(CommandContextBuilder<S> context, StringReader reader, CommandSyntaxException exception) {
        this.context = context;
        this.reader = reader;
        this.exception = exception;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    public StringReader getReader() {
        return reader;
    }

    /** The error met while parsing, or null when the whole input was read. */
    public CommandSyntaxException getException() {
        return exception;
    }
}
