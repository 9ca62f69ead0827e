/*
 * Lends buffer items to the actor's inventory for one action and then takes them back. The
 * selected buffer slot goes to inventory slot 0 and is held, other non-empty buffer slots fill the
 * following inventory slots in order, and then action runs. The finally block returns every
 * inventory item either to its buffer slot or through returnItem, even if action throws.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import appeng.api.stacks.AEItemKey;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** 将缓冲区中的多个槽位与主手物品放入临时交互库存。 */
public final class SimulationInteraction {

    private SimulationInteraction() {
    }

    /** 操作异常时同样归还物品，保证物品不会卡在临时库存。 */
    public static String execute(
            SimulationActor actor,
            SimulationBuffer buffer,
            int selectedSlot,
            int size,
            IntFunction<AEItemKey> keys,
            Supplier<String> action,
            Consumer<ItemStack> returnItem) {
        var inventory = actor.inventory();
        // Maps inventory slot to buffer slot, with -1 meaning nothing; for example selectedSlot 2
        // with buffer slots 0, 2 and 5 filled gives 2, 0, 5.
        var slotMap = new int[Inventory.INVENTORY_SIZE];
        Arrays.fill(slotMap, -1);
        if (selectedSlot >= 0) {
            slotMap[0] = selectedSlot;
        }
        // Starts at 1 even when no slot is selected, so inventory slot 0 stays empty and the actor
        // holds nothing.
        int mapped = 1;
        for (int slot = 0; slot < size && mapped < slotMap.length; slot++) {
            if (slot != selectedSlot && !buffer.get(slot).isEmpty()) {
                slotMap[mapped++] = slot;
            }
        }

        try {
            for (int inventorySlot = 0; inventorySlot < slotMap.length; inventorySlot++) {
                if (slotMap[inventorySlot] >= 0) {
                    inventory.setItem(inventorySlot, buffer.take(slotMap[inventorySlot]));
                }
            }
            actor.hold(inventory.getItem(0));
            return action.get();
        } finally {
            // Loops over the whole container, not just mapped slots, so anything left in slots
            // with no buffer mapping goes to returnItem.
            for (int inventorySlot = 0; inventorySlot < inventory.getContainerSize(); inventorySlot++) {
                var returned = inventory.removeItemNoUpdate(inventorySlot);
                int bufferSlot = inventorySlot < slotMap.length ? slotMap[inventorySlot] : -1;
                var key = bufferSlot >= 0 ? keys.apply(bufferSlot) : null;
                // Only an item matching the slot's current key goes back to the buffer; a changed
                // or foreign item is passed to returnItem instead.
                if (!returned.isEmpty() && key != null && returned.is(key.getItem())) {
                    buffer.set(bufferSlot, key, returned);
                } else if (!returned.isEmpty()) {
                    returnItem.accept(returned);
                }
            }
            actor.suspendHand();
        }
    }
}
