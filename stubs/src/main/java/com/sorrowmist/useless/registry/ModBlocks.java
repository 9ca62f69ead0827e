// Stand-in for Useless Mod's block registration: the advanced alloy furnace and its block entity type, registered
// when Useless Mod loads.
package com.sorrowmist.useless.registry;

import appeng.block.AEBaseEntityBlock;

import com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity;
import com.sorrowmist.useless.content.blockentities.multiblock.MultiblockAlloyFurnaceCoreBlockEntity;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlocks {
    public static final AEBaseEntityBlock<AdvancedAlloyFurnaceBlockEntity> ADVANCED_ALLOY_FURNACE =
            new AEBaseEntityBlock<>(AEBaseEntityBlock.Properties.of()) {};

    static {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("useless_mod", "advanced_alloy_furnace");
        Registry.register(BuiltInRegistries.BLOCK, id, ADVANCED_ALLOY_FURNACE);
        @SuppressWarnings("unchecked")
        BlockEntityType<AdvancedAlloyFurnaceBlockEntity>[] type = new BlockEntityType[1];
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(
                (pos, state) -> new AdvancedAlloyFurnaceBlockEntity(type[0], pos, state), Set.of(ADVANCED_ALLOY_FURNACE), null));
        ADVANCED_ALLOY_FURNACE.setBlockEntity(AdvancedAlloyFurnaceBlockEntity.class, type[0], null,
                MultiblockAlloyFurnaceCoreBlockEntity::serverTick);
    }

    private ModBlocks() {}
}
