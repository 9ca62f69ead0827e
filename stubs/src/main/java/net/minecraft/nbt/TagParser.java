// Stand-in for Minecraft's net.minecraft.nbt.TagParser: reads SNBT, the text form that Tag.toString writes.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

public final class TagParser {
    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readCompound();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw CommandSyntaxException.of("Unexpected trailing data", parser.reader);
        return tag;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag compound = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = readKey();
            expect(':');
            compound.put(key, readValue());
            if (!separator('}')) break;
        }
        expect('}');
        return compound;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw CommandSyntaxException.of("Expected value", reader);
        char c = reader.peek();
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        // An empty token becomes an empty string here ({a:} gives a:""); Minecraft rejects it.
        return typed(readUnquoted());
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        reader.skipWhitespace();
        String rest = reader.getRemaining();
        if (rest.length() >= 2 && rest.charAt(1) == ';' && "BIL".indexOf(rest.charAt(0)) >= 0) {
            char kind = rest.charAt(0);
            reader.setCursor(reader.getCursor() + 2);
            List<Long> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                String token = readUnquoted();
                // Elements lose a trailing b or l and are narrowed (300 in a B array gives 44);
                // Minecraft demands the array's own element type.
                values.add(Long.parseLong(token.replaceAll("[bBlL]$", "")));
                if (!separator(']')) break;
            }
            expect(']');
            if (kind == 'B') {
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).byteValue();
                return new ByteArrayTag(bytes);
            }
            int[] ints = new int[values.size()];
            for (int i = 0; i < ints.length; i++) ints[i] = values.get(i).intValue();
            // [L;...] fails here, though Minecraft reads it as a long array.
            if (kind == 'L') throw CommandSyntaxException.of("Long arrays are not supported", reader);
            return new IntArrayTag(ints);
        }
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue());
            if (!separator(']')) break;
        }
        expect(']');
        return list;
    }

    private boolean separator(char end) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        if (reader.canRead() && reader.peek() == end) return false;
        throw CommandSyntaxException.of("Expected ',' or '" + end + "'", reader);
    }

    private String readKey() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'')) return readQuoted();
        String key = readUnquoted();
        if (key.isEmpty()) throw CommandSyntaxException.of("Expected key", reader);
        return key;
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = reader.peek();
        reader.skip();
        StringBuilder out = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.peek();
            reader.skip();
            // Any escaped character is kept ('\q' gives q); Minecraft allows escaping only quotes
            // and backslashes.
            if (c == '\\' && reader.canRead()) {
                out.append(reader.peek());
                reader.skip();
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw CommandSyntaxException.of("Unclosed quoted string", reader);
    }

    /**
     * Any Unicode letter or digit counts here; Minecraft allows only ASCII letters, digits and _ -
     * . +
     */
    private String readUnquoted() {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isLetterOrDigit(reader.peek()) || "._+-".indexOf(reader.peek()) >= 0)) reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    private static Tag typed(String token) {
        if (token.equals("true")) return ByteTag.valueOf((byte) 1);
        if (token.equals("false")) return ByteTag.valueOf((byte) 0);
        try {
            if (token.matches("[-+]?\\d+[bB]")) return ByteTag.valueOf(Byte.parseByte(token.substring(0, token.length() - 1)));
            if (token.matches("[-+]?\\d+[sS]")) return ShortTag.valueOf(Short.parseShort(token.substring(0, token.length() - 1)));
            if (token.matches("[-+]?\\d+[lL]")) return LongTag.valueOf(Long.parseLong(token.substring(0, token.length() - 1)));
            // Leading zeros are allowed here (007 is int 7); Minecraft reads such tokens as
            // strings.
            if (token.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(token));
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) return FloatTag.valueOf(Float.parseFloat(token));
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]?")) return DoubleTag.valueOf(Double.parseDouble(token));
        } catch (NumberFormatException ignored) {
            // An out-of-range number reads as a string, as in the game.
        }
        return StringTag.valueOf(token);
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw CommandSyntaxException.of("Expected '" + c + "'", reader);
        reader.skip();
    }
}
