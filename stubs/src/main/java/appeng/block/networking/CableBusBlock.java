// Stand-in for AE2's appeng.block.networking.CableBusBlock: the block that carries cable and parts; using it without
// an item uses the part on the face the player clicked; its parts give their redstone signals to the blocks they face.
package appeng.block.networking;

import appeng.api.parts.IPart;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.CableBusBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CableBusBlock extends AEBaseEntityBlock<CableBusBlockEntity> {
    public CableBusBlock() {
        super(Properties.of().strength(0.2f));
    }

    /** A part gives its signal to the block it faces. */
    @Override
    protected int getSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        CableBusBlockEntity bus = getBlockEntity(level, pos);
        return bus == null ? 0 : bus.isProvidingWeakPower(direction.getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        CableBusBlockEntity bus = getBlockEntity(level, pos);
        IPart part = bus == null ? null : bus.getPart(hit.getDirection());
        return part != null && part.onUseWithoutItem(player, hit.getLocation()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
