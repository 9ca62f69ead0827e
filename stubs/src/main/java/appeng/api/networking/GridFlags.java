// Stand-in for AE2's appeng.api.networking.GridFlags: what a grid node needs of its grid; the stand-in grid always
// has channels, so the flags are not kept.
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
