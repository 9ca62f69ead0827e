/*
 * Cuts text into consecutive pieces. For each piece it binary-searches the longest prefix that the
 * measure function keeps within width. It never splits a surrogate pair, and it always advances by
 * at least one code point.
 */
package git.chexson.chexsonsaeutils.terminal.display;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

public final class TerminalTooltipLinesImpl implements TerminalTooltipLines {
    @Override
    public List<String> wrap(String text, int width, ToIntFunction<String> measure) {
        if (width <= 0) throw new IllegalArgumentException("tooltip 宽度必须为正数");
        var result = new ArrayList<String>();
        for (int start = 0; start < text.length(); ) {
            int minimum = Character.charCount(text.codePointAt(start));
            int low = minimum;
            // The search tries no more than width chars, and never fewer than one code point, and
            // it stays within the remaining text.
            int high = (int) Math.min((long) text.length() - start, Math.max(minimum, width));
            // If even one code point measures wider than width, it still forms a line on its own,
            // so the loop cannot stall.
            int length = minimum;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                if (measure.applyAsInt(text.substring(start, start + middle)) <= width) {
                    length = middle;
                    low = middle + 1;
                } else {
                    high = middle - 1;
                }
            }
            // When the cut lands between a high and a low surrogate, step back one char so the
            // pair stays together in the next piece.
            if (start + length < text.length()
                    && Character.isHighSurrogate(text.charAt(start + length - 1))
                    && Character.isLowSurrogate(text.charAt(start + length))) {
                length--;
            }
            result.add(text.substring(start, start + length));
            start += length;
        }
        return List.copyOf(result);
    }
}
