/*
 * Builds a block hit on a chosen side of the detected block: it resolves the option to a
 * direction, picks the shape box reaching farthest that way, and puts the hit point at the centre
 * of that box's face in world coordinates.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import java.util.Comparator;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** 把枚举指定的固定朝向转换为当前方块上真实 BlockHitResult。 */
public final class SimulationClickFaces {
    private SimulationClickFaces() {
    }

    public static BlockHitResult hit(BlockHitResult detected, VoxelShape shape, SimulationSettings.ClickFace option) {
        if (option == SimulationSettings.ClickFace.AUTO) return detected;
        Direction direction = option.resolve(detected.getDirection());
        //取该方向上最外侧的轮廓盒
        AABB box = shape.toAabbs().stream()
                .max(Comparator.comparingDouble(bounds -> coordinate(bounds, direction) * (direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1)))
                .orElseThrow(() -> new IllegalArgumentException("命中方块的轮廓为空"));
        Vec3 center = box.getCenter();
        Vec3 local = switch (direction.getAxis()) {
            case X -> new Vec3(coordinate(box, direction), center.y, center.z);
            case Y -> new Vec3(center.x, coordinate(box, direction), center.z);
            case Z -> new Vec3(center.x, center.y, coordinate(box, direction));
        };
        // Shape boxes are local to the block, so the block position is added to get a world point;
        // the hit is marked as not inside.
        return new BlockHitResult(local.add(Vec3.atLowerCornerOf(detected.getBlockPos())), direction, detected.getBlockPos(), false);
    }

    /**
     * Returns the box side facing direction: the maximum for a positive direction, the minimum for
     * a negative one.
     */
    private static double coordinate(AABB box, Direction direction) {
        boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        return switch (direction.getAxis()) {
            case X -> positive ? box.maxX : box.minX;
            case Y -> positive ? box.maxY : box.minY;
            case Z -> positive ? box.maxZ : box.minZ;
        };
    }
}
