/*
 * Block entity for the custom pattern provider, networked into an AE2 grid. Almost every host call
 * is handed to a CustomPatternProviderState, which owns the provider logic, the page count and the
 * upgrade inventory. Lifecycle hooks drive that logic: onReady decodes the patterns once the
 * entity is live, and serverTick advances the logic each tick. Saving, loading, drops and clearing
 * call the base class first and then the state, so AE2's own data stays alongside the provider's.
 */
package git.chexson.chexsonsaeutils.blockentity.custompatternprovider;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.UpgradeInventories;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderBlockEntityRegistration;
import git.chexson.chexsonsaeutils.bootstrap.patternprovider.CustomPatternProviderRegistration;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderHost;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogic;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderState;
import git.chexson.chexsonsaeutils.integration.patternprovider.CustomPatternProviderIntegrationFactoryImpl;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The custom pattern provider block's entity: its pattern pages, upgrades and logic live in a
 * {@link CustomPatternProviderState}; it pushes to the machines on all six sides.
 */
public class CustomPatternProviderBlockEntity extends AENetworkedBlockEntity implements CustomPatternProviderHost {
    /**
     * The upgrade inventory is keyed to the custom provider block, uses the state's slot count,
     * and saves the block entity whenever it changes.
     */
    private final IUpgradeInventory upgrades = UpgradeInventories.forMachine(
            CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_BLOCK.get(), CustomPatternProviderState.UPGRADE_SLOTS,
            this::saveChanges);
    private final CustomPatternProviderState state;

    public CustomPatternProviderBlockEntity(BlockPos pos, BlockState blockState) {
        super(CustomPatternProviderBlockEntityRegistration.CUSTOM_PATTERN_PROVIDER_BLOCK_ENTITY.get(), pos, blockState);
        // Field initializers run after the super call but before this line, so the upgrade
        // inventory already exists when the state receives it, along with the grid node and this
        // host.
        this.state = new CustomPatternProviderState(CustomPatternProviderBlockEntity.class, getMainNode(), this, upgrades,
                new CustomPatternProviderIntegrationFactoryImpl());
    }

    @Override
    public CustomPatternProviderLogic getLogic() {
        return state.logic();
    }

    @Override
    public BlockEntity getBlockEntity() {
        return this;
    }

    @Override
    public EnumSet<Direction> getTargets() {
        // Pushes may go out through every one of the six faces, not through one configured side.
        return EnumSet.allOf(Direction.class);
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return state.upgrades();
    }

    @Override
    public int getPages() {
        return state.pages();
    }

    /** Also called with the placing item's page count. */
    @Override
    public void setPages(int pages) {
        state.setPages(pages);
    }

    /** Patterns are decoded once the block entity is in a level. */
    @Override
    public void onReady() {
        super.onReady();
        // Pattern decoding waits until the base class has made the entity ready.
        state.logic().updatePatterns();
    }

    public void serverTick() {
        // Each server tick is passed straight to the provider logic.
        state.logic().tick();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The base data is written first, then the state's own fields go into the same tag.
        state.writeNbt(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Loading mirrors saving: base data first, then the state reads its fields from the same
        // tag.
        state.readNbt(tag, registries);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
        // The state's contents are added after whatever the base class drops.
        state.addDrops(drops);
    }

    @Override
    public void clearContent() {
        super.clearContent();
        // Clears the base content, then the state's own inventories.
        state.clearContent();
    }
}
