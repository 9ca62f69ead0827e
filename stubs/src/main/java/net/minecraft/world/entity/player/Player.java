// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: an inventory, the open menu, its item
// cooldowns and attack charge; its inventory is saved with it. Stand-in entities have no health: an attack spends the
// charge only.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = createItemCooldowns();
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    /** The stand-in player has only a main hand. */
    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return getMainHandItem();
    }

    /** Puts the stack in the main hand's slot. */
    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(inventory.selected, stack);
    }

    protected ItemCooldowns createItemCooldowns() {
        return new ItemCooldowns();
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    @Override
    public float getEyeHeight() {
        return isShiftKeyDown() ? 1.27F : 1.62F;
    }

    /** How fast the player digs the block: at hand speed, as the stand-in's items are no tools. */
    public float getDestroySpeed(BlockState state) {
        return 1.0F;
    }

    /** Ticks to recharge an attack: a hand's four attacks a second. */
    public float getCurrentItemAttackStrengthDelay() {
        return 20.0F / 4.0F;
    }

    /** How far the attack charge has filled, from 0 to 1. */
    public float getAttackStrengthScale(float adjustTicks) {
        return Math.max(0, Math.min(1, (attackStrengthTicker + adjustTicks) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public void attack(Entity target) {
        if (target.isAttackable()) resetAttackStrengthTicker();
    }

    public InteractionResult interactOn(Entity entity, InteractionHand hand) {
        return entity.interact(this, hand);
    }

    /** Whether the game mode keeps the player from changing the block: spectators and adventurers may not. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE;
    }

    public abstract boolean hasPermissions(int level);

    public void sendSystemMessage(Component message) {
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) continue;
            CompoundTag item = (CompoundTag) inventory.getItem(slot).save(registryAccess());
            item.putByte("Slot", (byte) slot);
            items.add(item);
        }
        tag.put("Inventory", items);
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.clearContent();
        for (Tag entry : tag.getList("Inventory", Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) entry;
            int slot = item.getByte("Slot") & 255;
            if (slot < inventory.getContainerSize()) inventory.setItem(slot, ItemStack.parseOptional(registryAccess(), item));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
