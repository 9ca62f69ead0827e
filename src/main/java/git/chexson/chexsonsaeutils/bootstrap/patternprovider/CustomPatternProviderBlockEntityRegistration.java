/*
 * Registers the block entity type for the custom pattern provider block. It creates
 * CustomPatternProviderBlockEntity instances and is valid only on the block from
 * CustomPatternProviderRegistration, so both registrations must be attached to the mod bus.
 */
package git.chexson.chexsonsaeutils.bootstrap.patternprovider;

import git.chexson.chexsonsaeutils.blockentity.custompatternprovider.CustomPatternProviderBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CustomPatternProviderBlockEntityRegistration {
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "chexsonsaeutils");

  /**
   * The builder lists exactly one valid block; any other block hosting this entity would need to
   * be added to the type.
   */
  public static final Supplier<BlockEntityType<CustomPatternProviderBlockEntity>>
      CUSTOM_PATTERN_PROVIDER_BLOCK_ENTITY =
          BLOCK_ENTITY_TYPES.register(
              "custom_pattern_provider",
              () ->
                  BlockEntityType.Builder.of(
                          CustomPatternProviderBlockEntity::new,
                          CustomPatternProviderRegistration.CUSTOM_PATTERN_PROVIDER_BLOCK.get())
                      .build(null));

  private CustomPatternProviderBlockEntityRegistration() {}

  public static void register(IEventBus modEventBus) {
    BLOCK_ENTITY_TYPES.register(modEventBus);
  }
}
