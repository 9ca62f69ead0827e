/*
 * Declares the deferred NeoForge registrations for the matter mass pattern under the
 * chexsonsaeutils namespace: the item, and a data component type that holds the encoded pattern.
 * Nothing is created until register is given the mod event bus, and only after that do the
 * suppliers resolve.
 */
package git.chexson.chexsonsaeutils.crafting.mattermass;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MatterMassPatternRegistration {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("chexsonsaeutils");
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "chexsonsaeutils");

    public static final Supplier<MatterMassPatternItem> MATTER_MASS_PATTERN_ITEM =
            ITEMS.register("matter_mass_pattern", MatterMassPatternItem::createItem);

    /**
     * The component is persistent, so it is saved with the stack through CODEC. It is also network
     * synchronized through STREAM_CODEC, so clients receive it.
     */
    public static final Supplier<DataComponentType<EncodedMatterMassPattern>> ENCODED_MATTER_MASS_PATTERN =
            DATA_COMPONENT_TYPES.register(
                    "encoded_matter_mass_pattern",
                    () -> DataComponentType.<EncodedMatterMassPattern>builder()
                            .persistent(EncodedMatterMassPattern.CODEC)
                            .networkSynchronized(EncodedMatterMassPattern.STREAM_CODEC)
                            .build()
            );

    private MatterMassPatternRegistration() {
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        DATA_COMPONENT_TYPES.register(modEventBus);
    }
}
