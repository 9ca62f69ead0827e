/*
 * Draws a plan graph and its layout into an opaque RGB image at SCALE times the layout size. It
 * writes the image as a PNG into the game's screenshots directory and returns the path together
 * with the image. Edges are drawn first, from routes built for the graph; each node's box, icon
 * and amount label are drawn on top. Every node key needs an icon, such as those from
 * PlanGraphIcons.capture. The image is flushed on any failure, and a successful Export owns it
 * until close.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphLayout;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraphRoutes;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** 把合成图按 3 倍比例绘制为 RGB 图片，并保存到 screenshots 目录。 */
final class PlanGraphPng {
    /**
     * The number of device pixels per layout unit. PlanGraphIcons cuts its icons at 16 × SCALE,
     * which matches the 16-unit area they are drawn into here.
     */
    static final int SCALE = 3;

    private PlanGraphPng() {}

    record Export(Path path, BufferedImage image) implements AutoCloseable {
        @Override
        public void close() {
            image.flush();
        }
    }

    static Export export(
            PlanGraph graph,
            PlanGraphLayout layout,
            Path gameDirectory,
            Map<AEKey, BufferedImage> icons
    ) throws IOException {
        long width = (long) layout.width() * SCALE;
        long height = (long) layout.height() * SCALE;
        long pixels = width * height;
        var runtime = Runtime.getRuntime();
        // An estimate of heap that can still be obtained: the unreserved part of the maximum plus
        // the free space inside the current heap.
        long usable = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        // Rejects the image if a side or the pixel count does not fit an int array, or if 4 bytes
        // per pixel exceed 80% of the estimate. For example, a 1000 × 800 layout becomes 3000 ×
        // 2400 = 7.2 million pixels, about 28.8 MB.
        if (width > Integer.MAX_VALUE
                || height > Integer.MAX_VALUE
                || pixels > Integer.MAX_VALUE - 8L
                || pixels * Integer.BYTES > usable * 0.8
        ) {
            throw new IOException("当前 JVM 内存不足以完整高清导出 " + width + " × " + height
                    + " 图片；请增加客户端内存");
        }
        var image = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        try {
            g.setColor(new Color(0x111820));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            // From here on, all drawing uses layout coordinates. Nearest-neighbour interpolation
            // keeps icons sharp when they are drawn at this scale.
            g.scale(SCALE, SCALE);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            var routes = PlanGraphRoutes.create(graph, layout);
            for (int i = 0; i < graph.edges().size(); i++) {
                var edge = graph.edges().get(i);
                // Routes are indexed like the graph's edges, and each route needs at least two
                // points. Remainder colouring takes precedence over alternative colouring.
                var route = routes.get(i).points();
                g.setColor(new Color(edge.remainder() ? 0x69BCA2 : edge.alternative() ? 0x9875BD : 0x526B82));
                for (int index = 1; index < route.size(); index++) {
                    var a = route.get(index - 1);
                    var b = route.get(index);
                    g.drawLine(a.x(), a.y(), b.x(), b.y());
                }
                var end = route.getLast();
                var before = route.get(route.size() - 2);
                // The arrowhead is always a vertical triangle 6 units wide and 4 deep, pointing
                // the way the last segment runs in y.
                int arrowY = end.y() + (end.y() >= before.y() ? -4 : 4);
                g.fillPolygon(
                        new int[] { end.x(), end.x() - 3, end.x() + 3 },
                        new int[] { end.y(), arrowY, arrowY },
                        3);
            }

            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            for (int index = 0; index < graph.nodes().size(); index++) {
                var position = layout.positions().get(index);
                var node = graph.nodes().get(index);
                // The border colour of the 30-unit box marks missing amounts first, then cycle
                // nodes. A 1-unit inset then fills the interior.
                g.setColor(new Color(
                        node.missing().signum() > 0 ? 0xED6565
                                : layout.positions().get(index).cycle() ? 0xBD8CFA
                                        : 0x687D96));
                g.fillRect(position.x(), position.y(), 30, 30);
                g.setColor(new Color(0x243040));
                g.fillRect(position.x() + 1, position.y() + 1, 28, 28);
                var icon = icons.get(node.key());
                if (icon == null) {
                    throw new IOException("合成图节点图标缺失：" + node.key());
                }
                g.drawImage(icon, position.x() + 7, position.y() + 7, 16, 16, null);
                // Shows the requested amount when it is positive, and otherwise stored plus
                // missing. Text longer than 6 characters becomes three digits and an exponent, so
                // 12345678 prints as 1.23e7.
                var total = node.amount().signum() > 0 ? node.amount() : node.stored().add(node.missing());
                var text = total.toString();
                if (text.length() > 6) {
                    text = text.charAt(0) + "." + text.substring(1, 3) + "e" + (text.length() - 1);
                }
                // The label is centred under the box on a backing strip from y + 31 to y + 44,
                // with its baseline at y + 41.
                int x = position.x() + (30
                        - g.getFontMetrics().stringWidth(text)) / 2;
                g.setColor(new Color(0x111820));
                g.fillRect(x - 2, position.y() + 31,
                        g.getFontMetrics().stringWidth(text) + 4, 13);
                g.setColor(Color.WHITE);
                g.drawString(text, x, position.y() + 41);
            }
        } catch (IOException | RuntimeException e) {
            image.flush();
            throw e;
        } finally {
            g.dispose();
        }

        var screenshots = gameDirectory.resolve("screenshots");
        Files.createDirectories(screenshots);
        // createTempFile adds a unique part after the timestamped prefix, so two exports within
        // the same second get separate files.
        var target = Files.createTempFile(
                screenshots,
                "crafting-graph-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-",
                ".png");
        try {
            // ImageIO.write returns false when no PNG writer is available. Any failure here also
            // deletes the partial file.
            if (!ImageIO.write(image, "png", target.toFile())) {
                throw new IOException("PNG 编码器不可用");
            }
        } catch (IOException | RuntimeException e) {
            image.flush();
            Files.deleteIfExists(target);
            throw e;
        }
        return new Export(target, image);
    }
}
