// Stand-in for AE2's appeng.helpers.patternprovider.PatternProviderLogic: a pattern provider's pattern slots (one
// encoded pattern each), the patterns it offers its grid's crafting service, and the push of a pattern's inputs into
// a neighbour that is a container (Minecraft's Container), whole or not at all. Blocking mode, return slots and
// fluid targets are not modelled. It carries the wireless link ExtendedAE Plus adds to it (InterfaceWirelessLinkBridge),
// which only ExtendedAE Plus's callers use.
package appeng.helpers.patternprovider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.extendedae_plus.api.bridge.InterfaceWirelessLinkBridge;
import com.extendedae_plus.wireless.WirelessLink;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PatternProviderLogic implements ICraftingProvider, InternalInventoryHost, InterfaceWirelessLinkBridge {
    private static final String NBT_PATTERNS = "patterns";

    private final IManagedGridNode mainNode;
    private final PatternProviderLogicHost host;
    private final AppEngInternalInventory patternInventory;
    private final IActionSource actionSource;
    private final List<IPatternDetails> patterns = new ArrayList<>();
    private final WirelessLink wirelessLink;

    public PatternProviderLogic(IManagedGridNode mainNode, PatternProviderLogicHost host, int patternInventorySize) {
        this.mainNode = mainNode;
        this.host = host;
        this.patternInventory = new AppEngInternalInventory(this, patternInventorySize, 1);
        this.patternInventory.setFilter(new appeng.util.inv.filter.IAEItemFilter() {
            @Override
            public boolean allowInsert(appeng.api.inventories.InternalInventory inv, int slot, ItemStack stack) {
                return PatternDetailsHelper.isEncodedPattern(stack);
            }
        });
        this.actionSource = IActionSource.ofMachine(host instanceof IActionHost actionHost ? actionHost : mainNode::getNode);
        // Only the crafting-provider service is registered here; AE2's logic also registers a
        // ticking service on its node, which sends inputs that are still waiting.
        mainNode.addService(ICraftingProvider.class, this);
        this.wirelessLink = new WirelessLink(mainNode);
    }

    public WirelessLink eap$getWirelessLink() {
        return wirelessLink;
    }

    @Override
    public void eap$handleDelayedInit() {
        wirelessLink.delayedInit();
    }

    @Override
    public void eap$updateWirelessLink() {
        wirelessLink.update();
    }

    @Override
    public boolean eap$shouldKeepTicking() {
        return wirelessLink.shouldKeepTicking();
    }

    public AppEngInternalInventory getPatternInv() {
        return patternInventory;
    }

    public IActionSource getActionSource() {
        return actionSource;
    }

    /** Decodes the pattern slots again and tells the grid what the provider now offers. */
    public void updatePatterns() {
        patterns.clear();
        Level level = host.getBlockEntity() == null ? null : host.getBlockEntity().getLevel();
        if (level != null) {
            for (int slot = 0; slot < patternInventory.size(); slot++) {
                ItemStack stack = patternInventory.getStackInSlot(slot);
                IPatternDetails details = stack.isEmpty() ? null : PatternDetailsHelper.decodePattern(stack, level);
                if (details != null) patterns.add(details);
            }
        }
        ICraftingProvider.requestUpdate(mainNode);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return List.copyOf(patterns);
    }

    @Override
    public boolean isBusy() {
        // Always false here, because nothing is ever left waiting to be sent; AE2 reports busy
        // while part of an earlier push is still queued for its target.
        return false;
    }

    /** Puts all of the inputs into the first target container that takes them all, checking amounts before making stacks. */
    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        BlockEntity blockEntity = host.getBlockEntity();
        if (!mainNode.isActive() || !patterns.contains(patternDetails) || blockEntity == null || blockEntity.getLevel() == null) {
            return false;
        }
        for (Direction side : host.getTargets()) {
            if (blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos().relative(side)) instanceof Container target
                    && insertAll(target, inputHolder, true)) {
                insertAll(target, inputHolder, false);
                return true;
            }
        }
        return false;
    }

    private static boolean insertAll(Container target, KeyCounter[] inputHolder, boolean simulate) {
        ItemStack[] contents = new ItemStack[target.getContainerSize()];
        for (int slot = 0; slot < contents.length; slot++) contents[slot] = target.getItem(slot).copy();
        for (KeyCounter counter : inputHolder) {
            for (var entry : counter) {
                if (!(entry.getKey() instanceof AEItemKey item)) return false;
                ItemStack one = item.toStack();
                long left = entry.getLongValue();
                for (int slot = 0; slot < contents.length && left > 0; slot++) {
                    if (!target.canPlaceItem(slot, one)) continue;
                    int limit = Math.min(target.getMaxStackSize(), one.getMaxStackSize());
                    if (contents[slot].isEmpty()) {
                        contents[slot] = one.copyWithCount((int) Math.min(left, limit));
                        left -= contents[slot].getCount();
                    } else if (ItemStack.isSameItemSameComponents(contents[slot], one)) {
                        int moved = (int) Math.min(left, limit - contents[slot].getCount());
                        if (moved > 0) {
                            contents[slot].grow(moved);
                            left -= moved;
                        }
                    }
                }
                if (left > 0) return false;
            }
        }
        if (!simulate) {
            for (int slot = 0; slot < contents.length; slot++) target.setItem(slot, contents[slot]);
            target.setChanged();
        }
        return true;
    }

    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.writeToNBT(tag, NBT_PATTERNS, registries);
    }

    public void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        patternInventory.readFromNBT(tag, NBT_PATTERNS, registries);
    }

    /** The patterns go with the provider's other drops when it is broken. */
    public void addDrops(List<ItemStack> drops) {
        for (int slot = 0; slot < patternInventory.size(); slot++) {
            ItemStack stack = patternInventory.getStackInSlot(slot);
            if (!stack.isEmpty()) drops.add(stack);
        }
    }

    public void clearContent() {
        patternInventory.clear();
    }

    @Override
    public void saveChangedInventory(AppEngInternalInventory inv) {
        host.saveChanges();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inv, int slot) {
        updatePatterns();
    }
}
