// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: posted on the mod bus once
// the registries are filled, so mods attach capability providers to their block entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C, B extends net.minecraft.world.level.block.entity.BlockEntity> void registerBlockEntity(
            BlockCapability<T, C> capability, BlockEntityType<B> blockEntityType, ICapabilityProvider<? super B, C, T> provider) {
        capability.register(blockEntityType, provider);
    }
}
