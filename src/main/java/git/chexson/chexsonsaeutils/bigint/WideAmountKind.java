/*
 * Names the three wide side-channel kinds, each tied to a fixed token. fromWireToken maps a token
 * back to its kind by linear search.
 */
package git.chexson.chexsonsaeutils.bigint;

import org.jetbrains.annotations.Nullable;

/**
 * Wide side-channel selector. {@link #wireToken()} is the stable token written on the wire.
 */
public enum WideAmountKind {
    MISSING("miss"),
    USED("used"),
    EMIT("emit");

    private final String wireToken;

    WideAmountKind(String wireToken) {
        this.wireToken = wireToken;
    }

    public String wireToken() {
        return this.wireToken;
    }

    /**
     * Returns null for a null or unrecognised token rather than throwing.
     */
    public static @Nullable WideAmountKind fromWireToken(@Nullable String token) {
        if (token == null) {
            return null;
        }
        for (WideAmountKind kind : values()) {
            if (kind.wireToken.equals(token)) {
                return kind;
            }
        }
        return null;
    }
}
