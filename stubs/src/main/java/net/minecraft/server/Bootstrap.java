// Stand-in for Minecraft's net.minecraft.server.Bootstrap: fills the built-in registries with the vanilla entries.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        // Only forces these classes to load, whereas Minecraft's Bootstrap also freezes the
        // registries.
        java.util.Objects.requireNonNull(Blocks.AIR);
        java.util.Objects.requireNonNull(Fluids.EMPTY);
        java.util.Objects.requireNonNull(Items.AIR);
        java.util.Objects.requireNonNull(DataComponents.CUSTOM_DATA);
        java.util.Objects.requireNonNull(RecipeSerializer.SMELTING_RECIPE);
    }

}
