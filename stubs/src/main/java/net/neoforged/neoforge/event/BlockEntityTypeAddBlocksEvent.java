// Stand-in for NeoForge's net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent: lets mods add blocks to
// existing block entity types once the registries are filled.
package net.neoforged.neoforge.event;

import java.util.Arrays;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public void modify(ResourceKey<BlockEntityType<?>> key, Block... blocks) {
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(key.location());
        if (type == null) throw new IllegalArgumentException("No block entity type " + key.location());
        modify(type, blocks);
    }

    public void modify(BlockEntityType<?> type, Block... blocks) {
        type.getValidBlocks().addAll(Arrays.asList(blocks));
    }
}
