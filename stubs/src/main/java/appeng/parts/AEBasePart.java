// Stand-in for AE2's appeng.parts.AEBasePart: a part with its own grid node, joined to its bus when placed.
package appeng.parts;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public abstract class AEBasePart implements IPart, IActionHost {
    private final IPartItem<?> partItem;
    private final IManagedGridNode mainNode;
    private @Nullable IPartHost host;
    private @Nullable BlockEntity blockEntity;
    private @Nullable Direction side;

    public AEBasePart(IPartItem<?> partItem) {
        this.partItem = partItem;
        this.mainNode = GridHelper.createManagedNode(this, new IGridNodeListener<AEBasePart>() {
            @Override
            public void onSaveChanges(AEBasePart owner, IGridNode node) {
                if (owner.host != null) owner.host.markForSave();
            }

            @Override
            public void onStateChanged(AEBasePart owner, IGridNode node, State state) {
                owner.onMainNodeStateChanged(state);
            }
        });
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public @Nullable IGridNode getGridNode() {
        return mainNode.getNode();
    }

    @Override
    public @Nullable IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    @Override
    public IPartItem<?> getPartItem() {
        return partItem;
    }

    @Override
    public void setPartHostInfo(@Nullable Direction side, IPartHost host, BlockEntity blockEntity) {
        this.side = side;
        this.host = host;
        this.blockEntity = blockEntity;
    }

    public @Nullable IPartHost getHost() {
        return host;
    }

    public @Nullable Direction getSide() {
        return side;
    }

    public @Nullable BlockEntity getBlockEntity() {
        return blockEntity;
    }

    public @Nullable Level getLevel() {
        return blockEntity == null ? null : blockEntity.getLevel();
    }

    public boolean isActive() {
        return mainNode.isActive();
    }

    public boolean isPowered() {
        return mainNode.isPowered();
    }

    /** The part's node went online, lost power or channels, or booted. */
    protected void onMainNodeStateChanged(IGridNodeListener.State reason) {
    }

    @Override
    public void addToWorld() {
        if (!mainNode.isReady() && getLevel() != null) mainNode.create(getLevel(), blockEntity.getBlockPos());
    }

    @Override
    public void removeFromWorld() {
        mainNode.destroy();
    }
}
