/*
 * Cable-part form of the custom pattern provider. All provider behaviour lives in a
 * CustomPatternProviderState built in the constructor from the part's main node, this part as
 * host, and the upgrade inventory. The part forwards pages, upgrades, NBT, drops and clearing to
 * that state. The grid ticks the logic every tick through the IGridTickable service, and patterns
 * are decoded when the part is added to the world. The only push target is the side the part is
 * mounted on. Using the part on the server opens the provider menu, located by this part.
 */
package git.chexson.chexsonsaeutils.parts.custompatternprovider;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.parts.IPartItem;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.UpgradeInventories;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;
import appeng.parts.AEBasePart;

import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderHost;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogic;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderState;
import git.chexson.chexsonsaeutils.integration.patternprovider.CustomPatternProviderIntegrationFactoryImpl;
import git.chexson.chexsonsaeutils.menu.custompatternprovider.CustomPatternProviderMenu;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The custom pattern provider as a cable part: the same pages, upgrades and logic as the block, pushing to the
 * machine the part faces; the grid ticks its logic.
 */
public class CustomPatternProviderPart extends AEBasePart implements CustomPatternProviderHost, IGridTickable {
    private final IUpgradeInventory upgrades;
    private final CustomPatternProviderState state;

    public CustomPatternProviderPart(IPartItem<?> partItem) {
        super(partItem);
        // Created before the state because the state takes it; any change to the upgrades calls
        // saveChanges.
        this.upgrades = UpgradeInventories.forMachine(partItem, CustomPatternProviderState.UPGRADE_SLOTS, this::saveChanges);
        this.state = new CustomPatternProviderState(CustomPatternProviderPart.class, getMainNode(), this, upgrades,
                new CustomPatternProviderIntegrationFactoryImpl());
        // Without this service the grid never calls tickingRequest, and the logic would never run.
        getMainNode().addService(IGridTickable.class, this);
    }

    @Override
    public CustomPatternProviderLogic getLogic() {
        return state.logic();
    }

    @Override
    public EnumSet<Direction> getTargets() {
        // Before the part has a side, an empty set means the logic has nowhere to push.
        return getSide() == null ? EnumSet.noneOf(Direction.class) : EnumSet.of(getSide());
    }

    @Override
    public void saveChanges() {
        // The host can be absent; in that case there is nothing to mark for saving.
        if (getHost() != null) {
            getHost().markForSave();
        }
    }

    @Override
    public IUpgradeInventory getUpgrades() {
        return state.upgrades();
    }

    @Override
    public int getPages() {
        return state.pages();
    }

    @Override
    public void setPages(int pages) {
        state.setPages(pages);
    }

    /** Patterns are decoded once the part is on a bus in a level. */
    @Override
    public void addToWorld() {
        super.addToWorld();
        // Runs after super so the part is attached in the level before its patterns are decoded.
        state.logic().updatePatterns();
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        // Interval of 1 with no sleep: the logic ticks every game tick.
        return new TickingRequest(1, 1, false);
    }

    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        state.logic().tick();
        return TickRateModulation.SAME;
    }

    @Override
    public void writeToNBT(CompoundTag data, HolderLookup.Provider registries) {
        super.writeToNBT(data, registries);
        // The base part data is written first, and the state's data goes into the same tag beside
        // it; readFromNBT restores them in the same order.
        state.writeNbt(data, registries);
    }

    @Override
    public void readFromNBT(CompoundTag data, HolderLookup.Provider registries) {
        super.readFromNBT(data, registries);
        state.readNbt(data, registries);
    }

    @Override
    public void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
        super.addAdditionalDrops(drops, wrenched);
        // The state adds its own contents to the drops after the base part's drops.
        state.addDrops(drops);
    }

    @Override
    public void clearContent() {
        super.clearContent();
        state.clearContent();
    }

    @Override
    public boolean onUseWithoutItem(Player player, Vec3 pos) {
        if (!player.level().isClientSide()) {
            // Only the server opens the menu; the client just reports the use as handled.
            MenuOpener.open(CustomPatternProviderMenu.TYPE, player, MenuLocators.forPart(this));
        }
        return true;
    }
}
