// Stand-in for AE2LT's com.moakiee.ae2lt.registry.ModBlocks: AE2LT's controllers, each registered with a controller
// block entity type of the same id when AE2LT loads.
package com.moakiee.ae2lt.registry;

import appeng.blockentity.networking.ControllerBlockEntity;

import com.moakiee.ae2lt.block.AdvancedWirelessOverloadedControllerBlock;
import com.moakiee.ae2lt.block.OverloadedControllerBlock;
import com.moakiee.ae2lt.block.WirelessOverloadedControllerBlock;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ModBlocks {
    public static final Supplier<OverloadedControllerBlock> OVERLOADED_CONTROLLER =
            controller("overloaded_controller", new OverloadedControllerBlock());
    public static final Supplier<WirelessOverloadedControllerBlock> WIRELESS_OVERLOADED_CONTROLLER =
            controller("wireless_overloaded_controller", new WirelessOverloadedControllerBlock());
    public static final Supplier<AdvancedWirelessOverloadedControllerBlock> ADVANCED_WIRELESS_OVERLOADED_CONTROLLER =
            controller("advanced_wireless_overloaded_controller", new AdvancedWirelessOverloadedControllerBlock());

    private ModBlocks() {}

    private static <B extends appeng.block.networking.ControllerBlock> Supplier<B> controller(String name, B block) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("ae2lt", name);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        @SuppressWarnings("unchecked")
        BlockEntityType<ControllerBlockEntity>[] type = new BlockEntityType[1];
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>((pos, state) -> new ControllerBlockEntity(type[0], pos, state), Set.of(block), null));
        block.setBlockEntity(ControllerBlockEntity.class, type[0], null, ControllerBlockEntity::serverTick);
        return () -> block;
    }
}
