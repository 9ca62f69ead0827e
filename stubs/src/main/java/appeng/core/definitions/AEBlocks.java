// Stand-in for AE2's appeng.core.definitions.AEBlocks: AE2's blocks this mod names, registered with their items and
// block entity types when AE2 loads.
package appeng.core.definitions;

import appeng.block.AEBaseEntityBlock;
import appeng.block.crafting.CraftingUnitBlock;
import appeng.block.networking.CableBusBlock;
import appeng.block.networking.ControllerBlock;
import appeng.block.storage.DriveBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.blockentity.networking.CableBusBlockEntity;
import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.core.AppEng;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AEBlocks {
    public static final BlockDefinition<ControllerBlock> CONTROLLER = entityBlock("controller", new ControllerBlock(),
            ControllerBlockEntity.class, ControllerBlockEntity::new, ControllerBlockEntity::serverTick);
    public static final BlockDefinition<DriveBlock> DRIVE = entityBlock("drive", new DriveBlock(),
            DriveBlockEntity.class, DriveBlockEntity::new, null);
    public static final BlockDefinition<CableBusBlock> CABLE_BUS = entityBlock("cable_bus", new CableBusBlock(),
            CableBusBlockEntity.class, CableBusBlockEntity::new, null);
    public static final BlockDefinition<CraftingUnitBlock> CRAFTING_STORAGE_1K = entityBlock("1k_crafting_storage",
            new CraftingUnitBlock(1024), CraftingBlockEntity.class, CraftingBlockEntity::new, null);
    public static final BlockDefinition<CraftingUnitBlock> CRAFTING_STORAGE_64K = entityBlock("64k_crafting_storage",
            new CraftingUnitBlock(64 * 1024), CraftingBlockEntity.class, CraftingBlockEntity::new, null);

    private AEBlocks() {}

    @FunctionalInterface
    private interface EntityFactory<T extends AEBaseBlockEntity> {
        T create(BlockEntityType<T> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state);
    }

    /**
     * This stub registers each block, block item and block entity type straight into the built-in
     * registries as the class loads, whereas AE2 queues them in NeoForge deferred registers.
     */
    private static <T extends AEBaseBlockEntity, B extends AEBaseEntityBlock<T>> BlockDefinition<B> entityBlock(String name, B block,
            Class<T> entityClass, EntityFactory<T> factory, BlockEntityTicker<T> serverTicker) {
        ResourceLocation id = AppEng.makeId(name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        BlockItem item = Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        @SuppressWarnings("unchecked")
        BlockEntityType<T>[] type = new BlockEntityType[1];
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>((pos, state) -> factory.create(type[0], pos, state), Set.of(block), null));
        block.setBlockEntity(entityClass, type[0], null, serverTicker);
        return new BlockDefinition<>(block, item);
    }
}
