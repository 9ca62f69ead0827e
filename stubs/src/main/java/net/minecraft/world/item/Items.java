// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items this mod and its tests name.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item STICK = register("stick");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item DIAMOND = register("diamond");
    public static final Item REDSTONE = register("redstone");
    public static final Item PAPER = register("paper");
    public static final Item BUCKET = register("bucket");
    public static final Item WATER_BUCKET = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("water_bucket"),
            new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item FURNACE = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace("furnace"),
            new BlockItem(Blocks.FURNACE, new Item.Properties()));

    private Items() {}

    private static Item register(String name) {
        // Registers a plain item, so stone, cobblestone, oak log, oak planks and the crafting
        // table place nothing when used on a block, unlike the game's block items.
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item(new Item.Properties()));
    }
}
