// Stand-in for Mojang's brigadier com.mojang.brigadier.suggestion.Suggestions: completions for the typed text.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
