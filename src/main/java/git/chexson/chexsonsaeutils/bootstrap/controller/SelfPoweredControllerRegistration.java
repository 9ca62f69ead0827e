/*
 * Registers a self-powered copy of AE2's controller, with its item, and the AE2LT copies when the
 * "ae2lt" mod is loaded, all through the same two deferred registers. register(bus) runs at mod
 * setup. It queues the AE2LT entries, attaches the registers to the bus, and listens for the event
 * that lets each copy use its original's block entity type. bootstrap() must come after
 * registration because it resolves suppliers. bind then gives each copy the original's block
 * entity type and tickers.
 */
package git.chexson.chexsonsaeutils.bootstrap.controller;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.core.definitions.AEBlocks;

import git.chexson.chexsonsaeutils.block.controller.SelfPoweredControllerBlock;

import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SelfPoweredControllerRegistration {
  public static final DeferredRegister.Blocks BLOCKS =
      DeferredRegister.createBlocks("chexsonsaeutils");
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("chexsonsaeutils");

  public static final Supplier<SelfPoweredControllerBlock> BLOCK =
      BLOCKS.register("self_powered_controller", SelfPoweredControllerBlock::new);

  public static final Supplier<Item> ITEM =
      ITEMS.register(
          "self_powered_controller",
          () -> new BlockItem(BLOCK.get(), new Item.Properties()));

  private SelfPoweredControllerRegistration() {}

  public static void register(IEventBus bus) {
    // The AE2LT entries have to be added to BLOCKS and ITEMS before those registers are attached
    // to the bus below.
    if (ModList.get().isLoaded("ae2lt")) {
      AE2LTSelfPoweredControllers.register();
    }
    BLOCKS.register(bus);
    ITEMS.register(bus);
    bus.addListener(SelfPoweredControllerRegistration::addValidBlocks);
  }

  private static void addValidBlocks(BlockEntityTypeAddBlocksEvent event) {
    // Without this, AE2's controller block entity type would not accept the copy as a valid block
    // to host it.
    event.modify(AEBlocks.CONTROLLER.block().getBlockEntityType(), BLOCK.get());
    if (ModList.get().isLoaded("ae2lt")) {
      AE2LTSelfPoweredControllers.addValidBlocks(event);
    }
  }

  public static void bootstrap() {
    // Each copy is bound to the block it imitates, here AE2's plain controller.
    bind(BLOCK.get(), AEBlocks.CONTROLLER.block());
    if (ModList.get().isLoaded("ae2lt")) {
      AE2LTSelfPoweredControllers.bootstrap();
    }
  }

  public static void displayItems(CreativeModeTab.Output output) {
    output.accept(ITEM.get());
    if (ModList.get().isLoaded("ae2lt")) {
      AE2LTSelfPoweredControllers.displayItems(output);
    }
  }

  /** Gives the block the original's block entity type and delegates ticking to the original. */
  @SuppressWarnings("unchecked")
  static void bind(
      AEBaseEntityBlock<?> block, AEBaseEntityBlock<?> original) {
    // The unchecked casts assume the original's block entity type produces ControllerBlockEntity,
    // which holds for AE2's controller and is assumed for the AE2LT ones.
    var controllerBlock = (AEBaseEntityBlock<ControllerBlockEntity>) block;
    var type = (BlockEntityType<ControllerBlockEntity>) original.getBlockEntityType();
    controllerBlock.setBlockEntity(
        ControllerBlockEntity.class,
        type,
        (level, pos, state, entity) -> {
          // Both tickers do the same thing: on each tick they ask the original for its ticker for
          // this level and state. A null ticker means the original does nothing there, so the copy
          // skips the tick too.
          var ticker = original.getTicker(level, state, type);
          if (ticker != null) {
            ticker.tick(level, pos, state, (ControllerBlockEntity) entity);
          }
        },
        (level, pos, state, entity) -> {
          var ticker = original.getTicker(level, state, type);
          if (ticker != null) {
            ticker.tick(level, pos, state, (ControllerBlockEntity) entity);
          }
        });
  }
}
