// Stand-in for Mojang's brigadier com.mojang.brigadier.suggestion.SuggestionsBuilder: collects completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    /** Keeps the suggestion when it continues what was typed. */
    public SuggestionsBuilder suggest(String text) {
        // Brigadier drops only text equal to the remaining input and otherwise keeps the
        // suggestion unfiltered.
        if (text.startsWith(remaining)) suggestions.add(text);
        return this;
    }

    public Suggestions build() {
        return new Suggestions(List.copyOf(suggestions));
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(build());
    }
}
