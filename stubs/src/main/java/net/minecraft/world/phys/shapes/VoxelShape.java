// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block's shape as boxes in block-local
// coordinates; a ray clips it where it first enters one of them.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /**
     * Where the segment first meets the shape placed at {@code pos}. A segment that starts inside the shape hits it at
     * once, on the face it is heading out of.
     */
    public @Nullable BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        Vec3 delta = to.subtract(from);
        if (isEmpty() || delta.lengthSqr() < 1.0E-7) return null;
        Vec3 start = from.add(delta.scale(0.001));
        Vec3 local = start.subtract(Vec3.atLowerCornerOf(pos));
        if (boxes.stream().anyMatch(box -> box.contains(local))) {
            return new BlockHitResult(start, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
        }
        BlockHitResult nearest = null;
        for (AABB box : boxes) {
            AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            var entry = placed.clip(from, to);
            if (entry.isEmpty() || nearest != null && from.distanceToSqr(entry.get()) >= from.distanceToSqr(nearest.getLocation())) continue;
            nearest = new BlockHitResult(entry.get(), face(placed, entry.get()), pos, false);
        }
        return nearest;
    }

    /** The face of the box the point lies on. */
    private static Direction face(AABB box, Vec3 point) {
        Direction face = Direction.UP;
        double best = Double.MAX_VALUE;
        double[][] distances = {{Math.abs(point.x - box.minX), 4}, {Math.abs(point.x - box.maxX), 5}, {Math.abs(point.y - box.minY), 0},
                {Math.abs(point.y - box.maxY), 1}, {Math.abs(point.z - box.minZ), 2}, {Math.abs(point.z - box.maxZ), 3}};
        for (double[] candidate : distances) {
            if (candidate[0] < best) {
                best = candidate[0];
                face = Direction.values()[(int) candidate[1]];
            }
        }
        return face;
    }
}
