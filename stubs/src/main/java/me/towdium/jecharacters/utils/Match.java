// Stand-in for JustEnoughCharacters' me.towdium.jecharacters.utils.Match: whether a text contains a query, which the
// mod also matches by the pinyin of Chinese characters; the stand-in matches the characters themselves.
package me.towdium.jecharacters.utils;

public final class Match {
    private Match() {}

    public static boolean contains(String text, CharSequence query) {
        return text.contains(query);
    }
}
