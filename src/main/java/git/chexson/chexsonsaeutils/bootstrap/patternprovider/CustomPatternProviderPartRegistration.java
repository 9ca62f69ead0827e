/*
 * Registers the item that places the custom pattern provider as a part, in its own deferred item
 * register that must be attached to the mod bus.
 */
package git.chexson.chexsonsaeutils.bootstrap.patternprovider;

import git.chexson.chexsonsaeutils.parts.custompatternprovider.CustomPatternProviderPartItem;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CustomPatternProviderPartRegistration {
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("chexsonsaeutils");

  /**
   * Its id differs from the block item's "custom_pattern_provider", so the two items don't collide
   * in the shared namespace.
   */
  public static final Supplier<Item> CUSTOM_PATTERN_PROVIDER_PART_ITEM =
      ITEMS.register(
          "custom_pattern_provider_part",
          () -> new CustomPatternProviderPartItem(new Item.Properties()));

  private CustomPatternProviderPartRegistration() {}

  public static void register(IEventBus modEventBus) {
    ITEMS.register(modEventBus);
  }
}
