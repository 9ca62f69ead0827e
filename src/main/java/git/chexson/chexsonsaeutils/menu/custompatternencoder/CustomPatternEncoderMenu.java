package git.chexson.chexsonsaeutils.menu.custompatternencoder;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.slot.FakeSlot;
import appeng.util.inv.AppEngInternalInventory;

import git.chexson.chexsonsaeutils.crafting.custompattern.CustomPatternRegistration;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternEncoderSyncTarget;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternEncoderUpdatePayload;
import git.chexson.chexsonsaeutils.network.custompatternencoder.CustomPatternSlotChangePacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The custom pattern encoder: nine input slots and three output slots, each set to a key (one unit of it) from the
 * client; the server holds the slots and sends them back after each change. The player's inventory sits below them.
 * Encoding puts a custom pattern of the filled slots into the player's inventory. It has no host: nothing in the mod
 * opens it; it opens by its type.
 */
public class CustomPatternEncoderMenu extends AEBaseMenu implements CustomPatternEncoderSyncTarget {
    public static final int INPUT_SLOTS = 9;
    public static final int OUTPUT_SLOTS = 3;
    public static final MenuType<CustomPatternEncoderMenu> TYPE = new MenuType<>(CustomPatternEncoderMenu::new);

    private static final String ACTION_ENCODE = "encode";

    private final List<GenericStack> stacks = new ArrayList<>(Collections.nCopies(INPUT_SLOTS + OUTPUT_SLOTS, null));
    private int[] sectionSizes = {INPUT_SLOTS, OUTPUT_SLOTS};
    private int[] sectionOffsets = {0, INPUT_SLOTS};
    private boolean recursive;

    public CustomPatternEncoderMenu(int id, Inventory playerInventory) {
        super(TYPE, id, playerInventory, null);
        var slotInventory = new AppEngInternalInventory(stacks.size());
        for (int index = 0; index < stacks.size(); index++) {
            addSlot(new FakeSlot(slotInventory, index),
                    index < INPUT_SLOTS ? SlotSemantics.PROCESSING_INPUTS : SlotSemantics.PROCESSING_OUTPUTS);
        }
        createPlayerInventorySlots(playerInventory);
        registerClientAction(ACTION_ENCODE, this::encode);
    }

    /** From the client: asks the server to set the slot to the key. */
    public void setSlotKey(int slot, AEKey key) {
        PacketDistributor.sendToServer(new CustomPatternSlotChangePacket(key, slot));
    }

    /** On the server: the slot holds one unit of the key (a bucket of a fluid); a null key empties it. */
    @Override
    public void update(@Nullable AEKey key, int slot) {
        if (isClientSide() || slot < 0 || slot >= stacks.size()) {
            return;
        }
        stacks.set(slot, key == null ? null : new GenericStack(key, key.getAmountPerUnit()));
        List<AEKey> inputs = section(0).stream().map(GenericStack::what).toList();
        recursive = section(1).stream().anyMatch(output -> inputs.contains(output.what()));
        if (getPlayer() instanceof ServerPlayer player) {
            PacketDistributor.sendToPlayer(player, new CustomPatternEncoderUpdatePayload(new ArrayList<>(stacks),
                    sectionSizes.clone(), sectionOffsets.clone(), recursive));
        }
    }

    @Override
    public void updateFromServer(List<GenericStack> inventory, int[] sectionSizes, int[] sectionOffsets, boolean recursive) {
        for (int index = 0; index < stacks.size(); index++) {
            stacks.set(index, index < inventory.size() ? inventory.get(index) : null);
        }
        this.sectionSizes = sectionSizes.clone();
        this.sectionOffsets = sectionOffsets.clone();
        this.recursive = recursive;
    }

    /** Encodes the filled slots; nothing happens without an input and an output, or without room in the inventory. */
    public void encode() {
        if (isClientSide()) {
            sendClientAction(ACTION_ENCODE);
            return;
        }
        List<GenericStack> inputs = section(0);
        List<GenericStack> outputs = section(1);
        if (!inputs.isEmpty() && !outputs.isEmpty()) {
            ItemStack pattern = CustomPatternRegistration.CUSTOM_PATTERN_ITEM.get().encode(inputs, outputs);
            getPlayer().getInventory().add(pattern);
        }
    }

    /** The filled slots of section 0 (inputs) or 1 (outputs), in order. */
    private List<GenericStack> section(int section) {
        return stacks.subList(sectionOffsets[section], sectionOffsets[section] + sectionSizes[section]).stream()
                .filter(Objects::nonNull).toList();
    }

    public @Nullable GenericStack getStack(int slot) {
        return stacks.get(slot);
    }

    public boolean isRecursive() {
        return recursive;
    }
}
