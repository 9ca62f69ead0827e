/*
 * Registers the matter mass pattern provider menu type under the mod's namespace. The supplier
 * hands back the existing MatterMassPatternProviderMenu.TYPE instead of building a new type, so
 * that field and the registry entry are the same object.
 */
package git.chexson.chexsonsaeutils.bootstrap.mattermass;

import git.chexson.chexsonsaeutils.menu.mattermassprovider.MatterMassPatternProviderMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MatterMassPatternProviderMenuRegistration {
  public static final DeferredRegister<MenuType<?>> MENU_TYPES =
      DeferredRegister.create(Registries.MENU, "chexsonsaeutils");

  /**
   * Reading this supplier before registration fires fails, even though TYPE itself already exists.
   */
  public static final Supplier<MenuType<MatterMassPatternProviderMenu>> MATTER_MASS_PATTERN_PROVIDER_MENU =
      MENU_TYPES.register("matter_mass_pattern_provider", () -> MatterMassPatternProviderMenu.TYPE);

  private MatterMassPatternProviderMenuRegistration() {}

  public static void register(IEventBus modEventBus) {
    MENU_TYPES.register(modEventBus);
  }
}
