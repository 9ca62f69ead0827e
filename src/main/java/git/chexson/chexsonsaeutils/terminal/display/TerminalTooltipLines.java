/*
 * Splits tooltip text into ordered lines that fit a pixel width, using a caller-supplied measure.
 */
package git.chexson.chexsonsaeutils.terminal.display;

import java.util.List;
import java.util.function.ToIntFunction;

/** 用纯文本宽度测量函数把 tooltip 折叠到指定像素预算，不持有渲染状态。 */
public interface TerminalTooltipLines {
    List<String> wrap(String text, int width, ToIntFunction<String> measure);
}
