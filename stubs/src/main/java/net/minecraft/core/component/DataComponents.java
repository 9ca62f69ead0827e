// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the vanilla components this mod names.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;

/**
 * Only two component types exist here; the game registers many more.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.withDefaultNamespace("custom_data"), DataComponentType.<CustomData>builder()
                    .persistent(CustomData.CODEC)
                    .networkSynchronized(StreamCodec.<RegistryFriendlyByteBuf, CustomData>of(
                            (buf, data) -> buf.writeNbt(data.copyTag()), buf -> CustomData.of(buf.readNbt())))
                    .build());
    public static final DataComponentType<DyedItemColor> DYED_COLOR = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.withDefaultNamespace("dyed_color"), DataComponentType.<DyedItemColor>builder()
                    .persistent(DyedItemColor.CODEC)
                    .networkSynchronized(StreamCodec.<RegistryFriendlyByteBuf, DyedItemColor>of((buf, color) -> {
                        buf.writeInt(color.rgb());
                        buf.writeBoolean(color.showInTooltip());
                    }, buf -> new DyedItemColor(buf.readInt(), buf.readBoolean())))
                    .build());

    private DataComponents() {}
}
