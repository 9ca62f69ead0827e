// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: the RGB colour an item was dyed, and
// whether its tooltip says so.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final Codec<DyedItemColor> CODEC = CompoundTag.CODEC.xmap(
            tag -> new DyedItemColor(tag.getInt("rgb"), tag.getBoolean("show_in_tooltip")), color -> {
                var tag = new CompoundTag();
                tag.putInt("rgb", color.rgb());
                tag.putBoolean("show_in_tooltip", color.showInTooltip());
                return tag;
            });
}
