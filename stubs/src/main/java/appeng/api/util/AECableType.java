// Stand-in for AE2's appeng.api.util.AECableType: the kinds of cable a part can sit on.
package appeng.api.util;

public enum AECableType {
    NONE, GLASS, COVERED, SMART, DENSE_COVERED, DENSE_SMART
}
