// Stand-in for ExtendedAE Plus's main class: its storage manager while a server runs, and its infinity cell, an
// item whose stack names the cell's UUID, registered with its cell handler when ExtendedAE Plus loads.
package com.extendedae_plus;

import appeng.api.storage.StorageCells;
import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;

import com.extendedae_plus.util.storage.InfinityCellInventory;
import com.extendedae_plus.util.storage.InfinityStorageManager;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

public final class ExtendedAEPlus {
    public static final Item INFINITY_CELL = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("extendedae_plus", "infinity_cell"), new Item(new Item.Properties()));
    private static volatile @Nullable InfinityStorageManager storageManager;

    static {
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> storageManager = new InfinityStorageManager());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> storageManager = null);
        StorageCells.addCellHandler(new ICellHandler() {
            @Override
            public boolean isCell(ItemStack stack) {
                return stack.is(INFINITY_CELL);
            }

            /** A cell gets its UUID when it is first opened while a server runs. */
            @Override
            public @Nullable StorageCell getCellInventory(ItemStack stack, @Nullable ISaveProvider host) {
                InfinityStorageManager manager = storageManager;
                if (!isCell(stack) || manager == null) return null;
                CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                if (!tag.hasUUID("uuid")) {
                    tag.putUUID("uuid", UUID.randomUUID());
                    stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                }
                UUID uuid = tag.getUUID("uuid");
                return new InfinityCellInventory(uuid, manager.getOrCreateCell(uuid));
            }
        });
    }

    private ExtendedAEPlus() {}

    public static @Nullable InfinityStorageManager currentStorageManager() {
        return storageManager;
    }
}
