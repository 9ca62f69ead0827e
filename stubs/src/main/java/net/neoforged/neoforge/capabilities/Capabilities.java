// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: NeoForge's own block capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public final class Capabilities {
    private Capabilities() {}

    /**
     * NeoForge's EnergyStorage and ItemHandler also hold entity and item capabilities. Only the
     * block ones are given here.
     */
    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, net.minecraft.core.Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class);

        private EnergyStorage() {}
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, @Nullable Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

        private ItemHandler() {}
    }
}
