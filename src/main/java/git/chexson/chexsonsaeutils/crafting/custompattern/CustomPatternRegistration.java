/*
 * Holds the NeoForge deferred registers for the custom pattern item and its two data components
 * under the chexsonsaeutils namespace, and attaches them to the mod event bus. The static
 * suppliers only resolve once the registers have been attached through register and the registry
 * events have fired. The encoded-pattern component stores the pattern itself, and the pages
 * component stores an integer count.
 */
package git.chexson.chexsonsaeutils.crafting.custompattern;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CustomPatternRegistration {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("chexsonsaeutils");
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENT_TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "chexsonsaeutils");

    public static final Supplier<CustomPatternItem> CUSTOM_PATTERN_ITEM =
            ITEMS.register("custom_pattern", CustomPatternItem::createItem);

    /**
     * Saved to disk with the pattern's codec and synced to clients with its stream codec, so both
     * paths must agree on the encoded form.
     */
    public static final Supplier<DataComponentType<EncodedCustomPattern>> ENCODED_CUSTOM_PATTERN =
            DATA_COMPONENT_TYPES.register(
                    "encoded_custom_pattern", () -> DataComponentType.<EncodedCustomPattern>builder()
                            .persistent(EncodedCustomPattern.CODEC)
                            .networkSynchronized(EncodedCustomPattern.STREAM_CODEC)
                            .build());

    /**
     * Saved as a plain int but sent over the network as a variable-length int.
     */
    public static final Supplier<DataComponentType<Integer>> CUSTOM_PATTERN_PAGES =
            DATA_COMPONENT_TYPES.register(
                    "custom_pattern_pages", () -> DataComponentType.<Integer>builder()
                            .persistent(Codec.INT)
                            .networkSynchronized(ByteBufCodecs.VAR_INT)
                            .build());

    private CustomPatternRegistration() {
    }

    public static void register(IEventBus modEventBus) {
        // Both registers must be attached; an unattached register leaves its suppliers unresolved.
        ITEMS.register(modEventBus);
        DATA_COMPONENT_TYPES.register(modEventBus);
    }
}
