package git.chexson.chexsonsaeutils.menu.implementations;

import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.FakeSlot;

import git.chexson.chexsonsaeutils.modid.ModIds;
import git.chexson.chexsonsaeutils.parts.automation.MultiLevelEmitterRuntimePart;
import git.chexson.chexsonsaeutils.parts.automation.model.MultiLevelEmitterDefinition;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The multi-level emitter's menu type; the menu itself is {@link RuntimeMenu}. */
public final class MultiLevelEmitterMenu {
    public static final MenuType<RuntimeMenu> TYPE = MenuTypeBuilder.create(RuntimeMenu::new, MultiLevelEmitterRuntimePart.class)
            .buildUnregistered(ResourceLocation.fromNamespaceAndPath(ModIds.MODID, MultiLevelEmitterDefinition.REGISTRY_PATH));

    private MultiLevelEmitterMenu() {
    }

    /**
     * The emitter's config slots, one key each, the player's inventory, and the slots' thresholds; the client commits a
     * slot's threshold, which the server stores on the part.
     */
    public static final class RuntimeMenu extends AEBaseMenu {
        private final MultiLevelEmitterRuntimePart host;
        /** Every slot's threshold, comma-separated in slot order, for the client. */
        @GuiSync(1)
        public String thresholds = "";

        public RuntimeMenu(int id, Inventory inventory, MultiLevelEmitterRuntimePart host) {
            super(TYPE, id, inventory, host);
            this.host = host;
            var config = host.getConfig().createMenuWrapper();
            for (int slot = 0; slot < MultiLevelEmitterDefinition.SLOT_CAPACITY; slot++) {
                this.addSlot(new FakeSlot(config, slot), SlotSemantics.CONFIG);
            }
            this.createPlayerInventorySlots(inventory);
            registerClientAction("commit_threshold", ThresholdCommit.class,
                    commit -> this.commitThreshold(commit.slotIndex(), commit.threshold(), commit.maxValue()));
        }

        /** The threshold of a slot as the client last received it. */
        public long threshold(int slotIndex) {
            String[] values = this.thresholds.split(",");
            return slotIndex < values.length && !values[slotIndex].isEmpty() ? Long.parseLong(values[slotIndex]) : 0L;
        }

        /**
         * Sets a slot's threshold, kept within 0 and {@code maxValue}. From the client it is sent to the server's menu.
         */
        public void commitThreshold(int slotIndex, long threshold, long maxValue) {
            if (slotIndex < 0 || slotIndex >= MultiLevelEmitterDefinition.SLOT_CAPACITY) {
                throw new IllegalArgumentException("阈值槽位越界: " + slotIndex);
            }
            if (this.isClientSide()) {
                this.sendClientAction("commit_threshold", new ThresholdCommit(slotIndex, threshold, maxValue));
                return;
            }
            this.host.setThreshold(slotIndex, Math.max(0L, Math.min(threshold, maxValue)));
        }

        @Override
        public void broadcastChanges() {
            if (this.isServerSide()) {
                this.thresholds = IntStream.range(0, MultiLevelEmitterDefinition.SLOT_CAPACITY)
                        .mapToObj(slot -> Long.toString(this.host.getThreshold(slot)))
                        .collect(Collectors.joining(","));
            }
            super.broadcastChanges();
        }
    }

    private record ThresholdCommit(int slotIndex, long threshold, long maxValue) {
    }
}
