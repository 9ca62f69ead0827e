/*
 * Adds self-powered copies of three AE2LT controller blocks, each an empty subclass of the AE2LT
 * block that also implements SelfPoweredController. register() queues a block and a block item for
 * each copy in the shared deferred registers of SelfPoweredControllerRegistration, and records the
 * copy in VARIANTS. The later steps walk that list: addValidBlocks attaches each copy to its
 * original's block entity type, bootstrap binds each copy to its original, and displayItems lists
 * the items. register() has to run first, or the other methods loop over an empty list.
 */
package git.chexson.chexsonsaeutils.bootstrap.controller;

import appeng.block.AEBaseEntityBlock;

import com.moakiee.ae2lt.block.AdvancedWirelessOverloadedControllerBlock;
import com.moakiee.ae2lt.block.OverloadedControllerBlock;
import com.moakiee.ae2lt.block.WirelessOverloadedControllerBlock;
import com.moakiee.ae2lt.registry.ModBlocks;

import git.chexson.chexsonsaeutils.block.controller.SelfPoweredController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;

/** Optional AE2LT variants, registered only when AE2LT is loaded. */
final class AE2LTSelfPoweredControllers {
  /**
   * Holds the copy's block, the AE2LT original it mirrors and the copy's item; each is a supplier
   * resolved only after registration.
   */
  private record Variant(
      Supplier<? extends AEBaseEntityBlock<?>> block,
      Supplier<? extends AEBaseEntityBlock<?>> original,
      Supplier<? extends Item> item) {}

  private static final List<Variant> VARIANTS = new ArrayList<>();

  private AE2LTSelfPoweredControllers() {}

  static void register() {
    register("overloaded_controller", Overloaded::new, ModBlocks.OVERLOADED_CONTROLLER);
    register(
        "wireless_overloaded_controller",
        Wireless::new,
        ModBlocks.WIRELESS_OVERLOADED_CONTROLLER);
    register(
        "advanced_wireless_overloaded_controller",
        AdvancedWireless::new,
        ModBlocks.ADVANCED_WIRELESS_OVERLOADED_CONTROLLER);
  }

  private static <T extends AEBaseEntityBlock<?>> void register(
      String originalId, Supplier<T> factory, Supplier<T> original) {
    // For example, "overloaded_controller" becomes the id "self_powered_overloaded_controller",
    // used for both the block and the item.
    String id = "self_powered_" + originalId;
    var block = SelfPoweredControllerRegistration.BLOCKS.register(id, factory);
    // The item supplier resolves the block lazily, so it works only once the block entry has been
    // registered.
    var item =
        SelfPoweredControllerRegistration.ITEMS.register(
            id, () -> new BlockItem(block.get(), new Item.Properties()));
    VARIANTS.add(new Variant(block, original, item));
  }

  static void addValidBlocks(BlockEntityTypeAddBlocksEvent event) {
    for (var variant : VARIANTS) {
      // The block entity type key is built from the original block's registry id, so this relies
      // on that type sharing the block's id.
      ResourceLocation id = BuiltInRegistries.BLOCK.getKey(variant.original().get());
      event.modify(
          ResourceKey.create(Registries.BLOCK_ENTITY_TYPE, id), variant.block().get());
    }
  }

  static void bootstrap() {
    for (var variant : VARIANTS) {
      // Runs after registration, since every get() here needs a populated registry entry.
      SelfPoweredControllerRegistration.bind(variant.block().get(), variant.original().get());
    }
  }

  static void displayItems(CreativeModeTab.Output output) {
    for (var variant : VARIANTS) {
      output.accept(variant.item().get());
    }
  }

  /**
   * These subclasses add no members; they exist to carry the SelfPoweredController marker on top
   * of the AE2LT behaviour.
   */
  private static final class Overloaded extends OverloadedControllerBlock
      implements SelfPoweredController {}

  private static final class Wireless extends WirelessOverloadedControllerBlock
      implements SelfPoweredController {}

  private static final class AdvancedWireless
      extends AdvancedWirelessOverloadedControllerBlock implements SelfPoweredController {}
}
