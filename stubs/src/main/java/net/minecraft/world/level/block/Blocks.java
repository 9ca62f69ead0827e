// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks this mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block FURNACE = register("furnace");

    private Blocks() {}

    private static Block register(String name) {
        // All three are plain Blocks; the game's furnace is a FurnaceBlock.
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), new Block(BlockBehaviour.Properties.of()));
    }
}
