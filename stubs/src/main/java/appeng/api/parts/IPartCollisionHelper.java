// Stand-in for AE2's appeng.api.parts.IPartCollisionHelper: collects the boxes (in pixels) a part occupies.
package appeng.api.parts;

public interface IPartCollisionHelper {
    void addBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
}
