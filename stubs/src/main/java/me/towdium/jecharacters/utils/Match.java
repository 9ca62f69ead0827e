// Stand-in for JustEnoughCharacters' me.towdium.jecharacters.utils.Match: whether a text contains a query, where a
// Chinese character of the text also matches its pinyin without tones (any of its readings, or the start of one, as
// pinyin4j gives them).
package me.towdium.jecharacters.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class Match {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private Match() {}

    public static boolean contains(String text, CharSequence query) {
        String wanted = query.toString();
        for (int start = 0; start <= text.length(); start++) {
            if (matchesFrom(text, start, wanted, 0)) return true;
        }
        return false;
    }

    /** Whether the query from {@code at} matches the text from {@code from}, character by character. */
    private static boolean matchesFrom(String text, int from, String query, int at) {
        if (at == query.length()) return true;
        if (from == text.length()) return false;
        char c = text.charAt(from);
        if (c == query.charAt(at) && matchesFrom(text, from + 1, query, at + 1)) return true;
        for (String reading : readings(c)) {
            for (int end = at + 1; end <= query.length() && end - at <= reading.length(); end++) {
                if (reading.charAt(end - at - 1) != query.charAt(end - 1)) break;
                if (matchesFrom(text, from + 1, query, end)) return true;
            }
        }
        return false;
    }

    private static Set<String> readings(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null ? Set.of() : new LinkedHashSet<>(java.util.List.of(readings));
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            throw new IllegalStateException(e);
        }
    }
}
