/*
 * Turns client matrix clicks into server-side changes to a source's pattern inventory and to the
 * player's carried stack. clickAction maps vanilla click types to AE inventory actions, and
 * doAction checks the player and slot, then dispatches to one handler per action. Each handler
 * works on a one-slot view of the chosen slot and reports the new carried stack through the
 * writeCarried callback instead of touching the menu. The source's patternMatrixMayPlace check
 * guards every path that inserts a carried or shift-inserted stack.
 */
package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.api.inventories.InternalInventory;
import appeng.helpers.InventoryAction;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side slot mutation for machine-owned pattern storage. Placement policy remains with the source,
 * while this class owns the cursor and shift-click behavior.
 */
public final class PatternMatrixInteraction {
    /** Click id for pattern actions on the matrix. */
    public static final long MATRIX_PATTERN_ID = 1L;

    /** Click id for the matrix's machine column. */
    public static final long MATRIX_MACHINE_ID = 2L;

    private PatternMatrixInteraction() {
    }

    /**
     * Maps a container-click mode and button to a supported {@link InventoryAction}, or null if unsupported.
     */
    public static InventoryAction clickAction(ClickType clickType, boolean rightButton, boolean instabuild) {
        // Example: a right-button QUICK_MOVE gives PICKUP_SINGLE; CLONE gives CREATIVE_DUPLICATE
        // only for instabuild players, and any other mode gives null.
        return switch (clickType) {
            case PICKUP -> rightButton ? InventoryAction.SPLIT_OR_PLACE_SINGLE : InventoryAction.PICKUP_OR_SET_DOWN;
            case QUICK_MOVE -> rightButton ? InventoryAction.PICKUP_SINGLE : InventoryAction.SHIFT_CLICK;
            case CLONE -> instabuild ? InventoryAction.CREATIVE_DUPLICATE : null;
            default -> null;
        };
    }

    /** Inserts a copy of the stack into the matrix and returns how many items were accepted. */
    public static int shiftInsertIntoMatrix(PatternMatrixSource source, ItemStack stack) {
        if (stack.isEmpty() || !source.patternMatrixMayPlace(stack)) {
            return 0;
        }

        // addItems receives a copy, so the caller's stack is left unchanged; e.g. inserting 16
        // with 4 left over returns 12.
        ItemStack remainder = source.patternMatrixInventory().addItems(stack.copy());
        return stack.getCount() - remainder.getCount();
    }

    /**
     * Applies a client slot action to the given matrix slot.
     *
     * @param player may be null, in which case nothing happens
     */
    public static void doAction(PatternMatrixSource source, InventoryAction action, int globalSlot,
                                @Nullable ServerPlayer player, Supplier<ItemStack> readCarried,
                                Consumer<ItemStack> writeCarried) {
        if (player == null || player.isRemoved()) {
            return;
        }

        InternalInventory inventory = source.patternMatrixInventory();
        // Out-of-range slot indices from the client are dropped without any change.
        if (globalSlot < 0 || globalSlot >= inventory.size()) {
            return;
        }

        // getSlotInv gives a one-slot view, so slot 0 in every handler below means globalSlot.
        InternalInventory slotInventory = inventory.getSlotInv(globalSlot);
        ItemStack stored = slotInventory.getStackInSlot(0);
        // stored and carried are read once here, and the handlers work from these snapshots.
        ItemStack carried = readCarried.get();

        switch (action) {
            case PICKUP_OR_SET_DOWN -> pickupOrSetDown(source, slotInventory, stored, carried, writeCarried);
            case SPLIT_OR_PLACE_SINGLE -> splitOrPlaceSingle(source, slotInventory, stored, carried, writeCarried);
            case PICKUP_SINGLE -> pickupSingle(slotInventory, carried, writeCarried);
            case SHIFT_CLICK -> shiftClick(slotInventory, stored, player);
            case CREATIVE_DUPLICATE -> creativeDuplicate(stored, carried, player, writeCarried);
            default -> {
            }
        }
    }

    private static void pickupOrSetDown(PatternMatrixSource source, InternalInventory slotInventory, ItemStack stored,
                                        ItemStack carried, Consumer<ItemStack> writeCarried) {
        if (carried.isEmpty()) {
            // An empty hand picks up the whole stack; extracting 0 from an empty slot leaves the
            // cursor empty.
            writeCarried.accept(slotInventory.extractItem(0, stored.isEmpty() ? 0 : stored.getCount(), false));
            return;
        }
        if (!source.patternMatrixMayPlace(carried)) {
            return;
        }
        if (stored.isEmpty()) {
            writeCarried.accept(slotInventory.addItems(carried.copy()));
            return;
        }

        // One stored item is removed to make room before the carried stack is added.
        ItemStack displaced = slotInventory.extractItem(0, 1, false);
        ItemStack rejected = slotInventory.addItems(carried.copy());
        if (rejected.isEmpty()) {
            writeCarried.accept(displaced);
        } else {
            // Put the displaced item back if the replacement was rejected.
            slotInventory.setItemDirect(0, displaced);
            // Any part that addItems did accept was overwritten by setItemDirect, so returning the
            // full carried stack to the cursor neither loses nor duplicates items.
            writeCarried.accept(carried.copy());
        }
    }

    private static void splitOrPlaceSingle(PatternMatrixSource source, InternalInventory slotInventory, ItemStack stored,
                                           ItemStack carried, Consumer<ItemStack> writeCarried) {
        if (!carried.isEmpty()) {
            if (stored.isEmpty() && source.patternMatrixMayPlace(carried)) {
                // With a carried stack, a right click places exactly one item, and only into an
                // empty slot; e.g. carrying 5 leaves 4 on the cursor.
                ItemStack placed = carried.copyWithCount(1);
                if (!slotInventory.addItems(placed).isEmpty()) {
                    return;
                }
                ItemStack remainder = carried.copy();
                remainder.shrink(1);
                writeCarried.accept(remainder);
            }
            return;
        }
        if (!stored.isEmpty()) {
            // An empty hand takes half, rounded up: 5 stored gives 3 to the cursor, and 1 stored
            // gives 1.
            writeCarried.accept(slotInventory.extractItem(0, (stored.getCount() + 1) / 2, false));
        }
    }

    private static void pickupSingle(InternalInventory slotInventory, ItemStack carried, Consumer<ItemStack> writeCarried) {
        // Picks up a single item, and only into an empty hand.
        if (!carried.isEmpty()) {
            return;
        }

        writeCarried.accept(slotInventory.extractItem(0, 1, false));
    }

    private static void shiftClick(InternalInventory slotInventory, ItemStack stored, ServerPlayer player) {
        if (stored.isEmpty()) {
            return;
        }

        ItemStack moving = slotInventory.extractItem(0, stored.getCount(), false);
        // If the player inventory accepts none of the extracted stack, it goes back into the slot.
        if (!moving.isEmpty() && !player.getInventory().add(moving)) {
            slotInventory.addItems(moving);
        }
    }

    private static void creativeDuplicate(ItemStack stored, ItemStack carried, ServerPlayer player,
                                          Consumer<ItemStack> writeCarried) {
        // Instabuild is checked again from the player's abilities, separately from clickAction;
        // the slot is left unchanged and the copy keeps the stored count.
        if (player.getAbilities().instabuild && carried.isEmpty() && !stored.isEmpty()) {
            writeCarried.accept(stored.copy());
        }
    }
}
