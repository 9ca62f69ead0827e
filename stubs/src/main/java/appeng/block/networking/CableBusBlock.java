// Stand-in for AE2's appeng.block.networking.CableBusBlock: the block that carries cable and parts; using it without
// an item uses the part on the face the player clicked.
package appeng.block.networking;

import appeng.api.parts.IPart;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.CableBusBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CableBusBlock extends AEBaseEntityBlock<CableBusBlockEntity> {
    public CableBusBlock() {
        super(Properties.of().strength(0.2f));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        CableBusBlockEntity bus = getBlockEntity(level, pos);
        IPart part = bus == null ? null : bus.getPart(hit.getDirection());
        return part != null && part.onUseWithoutItem(player, hit.getLocation()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
