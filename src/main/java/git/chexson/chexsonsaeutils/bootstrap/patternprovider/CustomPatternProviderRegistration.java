/*
 * Registers the custom pattern provider block and the item that places it, each in its own
 * deferred register. Both registers are attached to the mod bus in register(). Other
 * registrations, such as the block entity type, read CUSTOM_PATTERN_PROVIDER_BLOCK, so this class
 * has to be registered along with them.
 */
package git.chexson.chexsonsaeutils.bootstrap.patternprovider;

import git.chexson.chexsonsaeutils.block.custompatternprovider.CustomPatternProviderBlock;
import git.chexson.chexsonsaeutils.item.custompatternprovider.CustomPatternProviderItem;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CustomPatternProviderRegistration {
  public static final DeferredRegister.Blocks BLOCKS =
      DeferredRegister.createBlocks("chexsonsaeutils");
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("chexsonsaeutils");

  /**
   * The block reuses the id "custom_pattern_provider", which the block entity type and this item
   * also use in their own registries.
   */
  public static final Supplier<CustomPatternProviderBlock> CUSTOM_PATTERN_PROVIDER_BLOCK =
      BLOCKS.register("custom_pattern_provider", CustomPatternProviderBlock::new);

  /**
   * The item supplier resolves the block lazily, so it works only once the block has been
   * registered.
   */
  public static final Supplier<Item> CUSTOM_PATTERN_PROVIDER_ITEM =
      ITEMS.register(
          "custom_pattern_provider",
          () -> new CustomPatternProviderItem(CUSTOM_PATTERN_PROVIDER_BLOCK.get(), new Item.Properties()));

  private CustomPatternProviderRegistration() {}

  public static void register(IEventBus modEventBus) {
    BLOCKS.register(modEventBus);
    ITEMS.register(modEventBus);
  }
}
