// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with attributes, an attack charge and an
// item it may be using over several ticks; it has no health or effects.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected int attackStrengthTicker;

    protected LivingEntity(Level level) {
        super(level);
    }

    public abstract ItemStack getItemInHand(InteractionHand hand);

    public abstract void setItemInHand(InteractionHand hand, ItemStack stack);

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, key -> new AttributeInstance());
    }

    /** The swing is only shown. */
    public void swing(InteractionHand hand) {
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    /** One tick of the use; once its time has run, the item finishes being used. */
    protected void updateUsingItem(ItemStack stack) {
        if (!stack.isEmpty() && --useItemRemaining <= 0) {
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            stopUsingItem();
            setItemInHand(InteractionHand.MAIN_HAND, result);
        }
    }

    /** Lets go of the item in use, which may act on how long it was held (a bow shoots). */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    /** The living entity's effects run; the stand-in has none. */
    protected void tickEffects() {
    }

    /** An equipped item broke; its breaking is only shown. */
    public void onEquippedItemBroken(Item item, EquipmentSlot slot) {
    }
}
