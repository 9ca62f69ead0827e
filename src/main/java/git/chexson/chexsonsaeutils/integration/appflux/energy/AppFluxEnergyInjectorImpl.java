package git.chexson.chexsonsaeutils.integration.appflux.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.upgrades.Upgrades;

import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogicHost;
import git.chexson.chexsonsaeutils.integration.CustomPatternEnergyInjector;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Applied Flux's induction card on a custom pattern provider: while the card sits in the provider's upgrades, the
 * provider hands its grid's energy to the machines it pushes to. The card is told by registry id, so nothing here
 * loads Applied Flux's classes.
 */
public final class AppFluxEnergyInjectorImpl implements CustomPatternEnergyInjector {
    private static final ResourceLocation INDUCTION_CARD = ResourceLocation.fromNamespaceAndPath("appflux", "induction_card");

    private final CustomPatternProviderLogicHost host;
    private final IManagedGridNode mainNode;

    private AppFluxEnergyInjectorImpl(CustomPatternProviderLogicHost host, IManagedGridNode mainNode) {
        this.host = host;
        this.mainNode = mainNode;
    }

    /** The provider's block and part items each take one induction card. */
    public static void registerCard(ItemLike... providers) {
        for (ItemLike provider : providers) {
            Upgrades.add(BuiltInRegistries.ITEM.get(INDUCTION_CARD), provider, 1);
        }
    }

    /** Energy is drawn from the grid's energy service, which takes no action source. */
    public static CustomPatternEnergyInjector create(CustomPatternProviderLogicHost host, IManagedGridNode mainNode,
            IActionSource actionSource) {
        return new AppFluxEnergyInjectorImpl(host, mainNode);
    }

    @Override
    public boolean isInstalled() {
        if (!(host instanceof IUpgradeableObject upgradeable)) {
            return false;
        }
        var upgrades = upgradeable.getUpgrades();
        for (int slot = 0; slot < upgrades.size(); slot++) {
            if (INDUCTION_CARD.equals(BuiltInRegistries.ITEM.getKey(upgrades.getStackInSlot(slot).getItem()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers up to {@code amount} of the grid's energy to each target machine in turn, takes from the grid what they
     * accept, and returns the total.
     */
    @Override
    public int injectEnergy(int amount) {
        IGrid grid = mainNode.getGrid();
        BlockEntity blockEntity = host.getBlockEntity();
        if (grid == null || !mainNode.isActive() || blockEntity == null || blockEntity.getLevel() == null) {
            return 0;
        }
        int injected = 0;
        for (Direction side : host.getTargets()) {
            IEnergyStorage storage = Capabilities.EnergyStorage.BLOCK.getCapability(blockEntity.getLevel(),
                    blockEntity.getBlockPos().relative(side), null, null, side.getOpposite());
            if (storage == null || injected >= amount) {
                continue;
            }
            int available = (int) grid.getEnergyService().extractAEPower(amount - injected, Actionable.SIMULATE,
                    PowerMultiplier.ONE);
            int accepted = storage.receiveEnergy(available, false);
            grid.getEnergyService().extractAEPower(accepted, Actionable.MODULATE, PowerMultiplier.ONE);
            injected += accepted;
        }
        return injected;
    }
}
