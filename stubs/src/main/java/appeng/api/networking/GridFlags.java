// Stand-in for AE2's appeng.api.networking.GridFlags: node properties (the stand-in has no channels).
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL, COMPRESSED_CHANNEL, CANNOT_CARRY, CANNOT_CARRY_COMPRESSED, DENSE_CAPACITY, MULTIBLOCK, PREFERRED
}
