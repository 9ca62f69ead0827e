/*
 * Maps a zoom factor to an opacity for each detail layer using a clamped smoothstep, and packs an
 * opacity into a colour's alpha byte.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

/** 把缩放倍率平滑映射为各细节层的透明度。 */
final class PlanGraphZoom {
    private PlanGraphZoom() {}

    /**
     * t is clamped to 0–1 and then eased as 3t² − 2t³. For routes at zoom 0.6, t = 0.5 and the
     * opacity is 0.5.
     */
    static double fade(double zoom, double hideAt, double fullAt) {
        double t = Math.max(0, Math.min(1, (zoom - hideAt) / (fullAt - hideAt)));
        return t * t * (3 - 2 * t);
    }

    static double routes(double zoom) {
        return fade(zoom, 0.35, 0.85);
    }

    static double icons(double zoom) {
        return fade(zoom, 0.7, 1.0);
    }

    static double amounts(double zoom) {
        return fade(zoom, 0.70, 1.05);
    }

    static int color(int rgb, double alpha) {
        return Math.max(0, Math.min(255, (int) Math.round(alpha * 255))) << 24 | (rgb & 0xFFFFFF);
    }
}
