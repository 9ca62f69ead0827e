package git.chexson.chexsonsaeutils.bigint;

import appeng.api.stacks.AEKey;

import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * Lossless, magnitude-complete string codec for {@link WideLedgerSnapshot}.
 *
 * <p>Each entry is {@code kind | base64(AEKey wire form) | exact-decimal amount}, entries joined
 * by {@code ';'}. A {@link BigInteger} keeps exact magnitude past {@code long}, so amounts
 * round-trip through {@code decode(encode(...))} unchanged.
 */
public final class WidePlanLedgerCodec {

    /**
     * Neither URL-safe Base64 nor a decimal BigInteger string contains ';' or '|', so the
     * separators cannot occur inside the key or amount fields.
     */
    private static final String RECORD_SEPARATOR = ";";
    private static final char FIELD_SEPARATOR = '|';

    private WidePlanLedgerCodec() {
    }

    /** Encodes {@code snapshot}; an empty snapshot encodes to {@code ""}. Keys that fail to encode are skipped. */
    public static String encode(WideLedgerSnapshot snapshot, RegistryAccess registries) {
        // The empty string is also what decode maps back to an empty snapshot.
        if (snapshot == null || snapshot.isEmpty() || registries == null) {
            return "";
        }
        var out = new StringBuilder();
        // Kinds are written in enum order; within a kind, the order follows the snapshot map's
        // iteration.
        for (WideAmountKind kind : WideAmountKind.values()) {
            for (var entry : snapshot.entries(kind).entrySet()) {
                String keyToken = encodeKey(entry.getKey(), registries);
                if (keyToken == null) {
                    continue;
                }
                if (out.length() > 0) {
                    out.append(RECORD_SEPARATOR);
                }
                out.append(kind.wireToken()).append(FIELD_SEPARATOR)
                        .append(keyToken).append(FIELD_SEPARATOR)
                        .append(entry.getValue().toString());
            }
        }
        return out.toString();
    }

    /** Decodes {@code encoded}; unknown kinds, unmappable keys, and bad amounts are skipped. */
    public static WideLedgerSnapshot decode(@Nullable String encoded, RegistryAccess registries) {
        if (encoded == null || encoded.isEmpty() || registries == null) {
            return WideLedgerSnapshot.empty();
        }
        var byKind = new EnumMap<WideAmountKind, Map<AEKey, BigInteger>>(WideAmountKind.class);
        // split drops trailing empty strings, and empty records from consecutive separators are
        // skipped below.
        for (String record : encoded.split(RECORD_SEPARATOR)) {
            if (record.isEmpty()) {
                continue;
            }
            // '|' is regex alternation, so it is wrapped in a character class to match it
            // literally. The limit of 3 leaves any extra '|' in the amount field, which then fails
            // to parse.
            String[] parts = record.split("[" + FIELD_SEPARATOR + "]", 3);
            if (parts.length != 3) {
                continue;
            }
            WideAmountKind kind = WideAmountKind.fromWireToken(parts[0]);
            AEKey key = decodeKey(parts[1], registries);
            if (kind == null || key == null) {
                continue;
            }
            try {
                BigInteger amount = new BigInteger(parts[2]);
                byKind.computeIfAbsent(kind, k -> new HashMap<>()).put(key, amount);
            } catch (NumberFormatException e) {
                // Skip an unparsable amount; the remaining records are still decoded.
            }
        }
        // fromDecoded drops empty kinds and returns empty() when nothing survives.
        return WideLedgerSnapshot.fromDecoded(byKind);
    }

    @Nullable
    private static String encodeKey(AEKey key, RegistryAccess registries) {
        try {
            var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
            AEKey.writeKey(buf, key);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            // The URL alphabet without padding avoids '+', '/' and '='. The URL decoder accepts
            // the unpadded form.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nullable
    private static AEKey decodeKey(String token, RegistryAccess registries) {
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(token);
            var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
            return AEKey.readKey(buf);
        } catch (RuntimeException e) {
            // Malformed Base64 throws IllegalArgumentException, which is caught here along with
            // read failures.
            return null;
        }
    }
}
