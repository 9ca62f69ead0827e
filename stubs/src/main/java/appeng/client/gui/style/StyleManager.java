// Stand-in for AE2's appeng.client.gui.style.StyleManager: reads a screen's style document, a JSON resource named
// "/screens/x.json" found at assets/ae2/screens/x.json: {"background": {"srcRect": [x, y, width, height]},
// "widgets": {id: {"left", "top", "width", "height"}}, "text": {id: {"left", "top"}},
// "slots": {semantic: {"left", "top", "grid"?}}, "palette": {colour: "#RRGGBB"}}. A document needs its background,
// whose texture (not read here) may be left out.
package appeng.client.gui.style;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.Rect2i;

public final class StyleManager {
    private StyleManager() {}

    public static ScreenStyle loadStyleDoc(String path) {
        // This reads the document straight from the class path, so resource packs cannot replace
        // it. Any "includes" list is ignored, unlike AE2, whose StyleManager loads through the
        // game's resource manager and merges in the documents a style includes.
        String resource = "assets/ae2" + path;
        try (InputStream in = StyleManager.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalArgumentException("Missing style document " + resource);
            JsonObject doc = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<PaletteColor, Color> palette = new LinkedHashMap<>();
            section(doc, "palette").entrySet().forEach(e -> palette.put(PaletteColor.valueOf(e.getKey()), Color.parse(e.getValue().getAsString())));
            Map<String, SlotPosition> slots = new LinkedHashMap<>();
            section(doc, "slots").entrySet().forEach(e -> slots.put(e.getKey(), slotPosition(e.getValue().getAsJsonObject())));
            JsonObject background = section(doc, "background");
            if (!background.has("srcRect")) throw new IllegalArgumentException("No background in " + resource);
            var rect = background.getAsJsonArray("srcRect");
            return new ScreenStyle(places(section(doc, "widgets")), places(section(doc, "text")), slots, palette,
                    new Rect2i(rect.get(0).getAsInt(), rect.get(1).getAsInt(), rect.get(2).getAsInt(), rect.get(3).getAsInt()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonObject section(JsonObject doc, String name) {
        return doc.has(name) ? doc.getAsJsonObject(name) : new JsonObject();
    }

    private static SlotPosition slotPosition(JsonObject place) {
        String grid = place.has("grid") ? place.get("grid").getAsString() : "HORIZONTAL";
        int columns = switch (grid) {
            case "HORIZONTAL" -> Integer.MAX_VALUE;
            case "BREAK_AFTER_9COLS" -> 9;
            case "BREAK_AFTER_3COLS" -> 3;
            case "VERTICAL" -> 1;
            default -> throw new IllegalArgumentException("Unknown slot grid " + grid);
        };
        return new SlotPosition(place.get("left").getAsInt(), place.get("top").getAsInt(), columns);
    }

    private static Map<String, WidgetStyle> places(JsonObject section) {
        Map<String, WidgetStyle> places = new LinkedHashMap<>();
        section.entrySet().forEach(e -> {
            JsonObject place = e.getValue().getAsJsonObject();
            // Only left, top, width and height are read, with a missing size taken as 0. AE2's
            // places may also be anchored by right and bottom, which this stub ignores.
            places.put(e.getKey(), new WidgetStyle(place.get("left").getAsInt(), place.get("top").getAsInt(),
                    place.has("width") ? place.get("width").getAsInt() : 0, place.has("height") ? place.get("height").getAsInt() : 0));
        });
        return places;
    }
}
