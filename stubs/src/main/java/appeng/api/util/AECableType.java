// Stand-in for AE2's appeng.api.util.AECableType: the kinds of cable a part can sit on; the stand-in's cable bus has no
// kinds of cable, so none is named.
package appeng.api.util;

public enum AECableType {
}
