// Stand-in for AE2's appeng.core.definitions.AEComponents: AE2's item data components this mod's code reads,
// registered when AE2 loads.
package appeng.core.definitions;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.core.AppEng;
import appeng.crafting.pattern.EncodedCraftingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;

public final class AEComponents {
    /**
     * This stub registers its components into the built-in registry as the class loads, whereas
     * AE2 registers them through a deferred register.
     */
    public static final DataComponentType<EncodedCraftingPattern> ENCODED_CRAFTING_PATTERN = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, AppEng.makeId("encoded_crafting_pattern"),
            DataComponentType.<EncodedCraftingPattern>builder().persistent(EncodedCraftingPattern.CODEC)
                    .networkSynchronized(EncodedCraftingPattern.STREAM_CODEC).build());
    public static final DataComponentType<EncodedProcessingPattern> ENCODED_PROCESSING_PATTERN = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, AppEng.makeId("encoded_processing_pattern"),
            DataComponentType.<EncodedProcessingPattern>builder().persistent(EncodedProcessingPattern.CODEC)
                    .networkSynchronized(EncodedProcessingPattern.STREAM_CODEC).build());

    /** The stack a wrapped generic stack stands for. */
    public static final DataComponentType<GenericStack> WRAPPED_STACK = Registry.register(
            BuiltInRegistries.DATA_COMPONENT_TYPE, AppEng.makeId("wrapped_stack"),
            DataComponentType.<GenericStack>builder()
                    .persistent(CompoundTag.CODEC.xmap(tag -> GenericStack.readTag(RegistryAccess.BUILT_IN, tag),
                            stack -> GenericStack.writeTag(RegistryAccess.BUILT_IN, stack)))
                    .networkSynchronized(StreamCodec.composite(AEKey.STREAM_CODEC, GenericStack::what,
                            ByteBufCodecs.VAR_LONG, GenericStack::amount, GenericStack::new))
                    .build());

    private AEComponents() {}
}
