// Stand-in for NeoECOAE's block registration: the ECO drive and the ECO crafting pattern bus with their block entity
// types, registered when NeoECOAE loads.
package cn.dancingsnow.neoecoae.registry;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.AEBaseBlockEntity;

import cn.dancingsnow.neoecoae.blocks.entity.crafting.ECOCraftingPatternBusBlockEntity;
import cn.dancingsnow.neoecoae.blocks.entity.storage.ECODriveBlockEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class NEBlocks {
    public static final AEBaseEntityBlock<ECODriveBlockEntity> ECO_DRIVE = block("eco_drive", ECODriveBlockEntity.class, ECODriveBlockEntity::new);
    public static final AEBaseEntityBlock<ECOCraftingPatternBusBlockEntity> ECO_CRAFTING_PATTERN_BUS =
            block("eco_crafting_pattern_bus", ECOCraftingPatternBusBlockEntity.class, ECOCraftingPatternBusBlockEntity::new);

    private NEBlocks() {}

    private interface Factory<T> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    private static <T extends AEBaseBlockEntity> AEBaseEntityBlock<T> block(String name, Class<T> blockEntityClass, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("neoecoae", name);
        AEBaseEntityBlock<T> block = Registry.register(BuiltInRegistries.BLOCK, id, new AEBaseEntityBlock<T>(AEBaseEntityBlock.Properties.of()) {});
        @SuppressWarnings("unchecked")
        BlockEntityType<T>[] type = new BlockEntityType[1];
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>((pos, state) -> factory.create(type[0], pos, state), Set.of(block), null));
        block.setBlockEntity(blockEntityClass, type[0], null, null);
        return block;
    }
}
