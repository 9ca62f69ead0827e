package git.chexson.chexsonsaeutils.helpers.custompatternprovider;

import appeng.api.networking.IManagedGridNode;
import appeng.helpers.patternprovider.PatternProviderLogic;

import git.chexson.chexsonsaeutils.integration.CustomPatternEnergyInjector;

/**
 * The custom pattern provider's logic: AE2's pattern provider with slots for the most pages the config allows, of
 * which only the host's opened pages take patterns, and the optional integrations ticked along.
 */
public class CustomPatternProviderLogic extends PatternProviderLogic {
    private final CustomPatternProviderIntegration integration;
    private boolean delayedInitDone;

    public CustomPatternProviderLogic(IManagedGridNode mainNode, CustomPatternProviderLogicHost host, int patternSlots,
            CustomPatternProviderIntegrationFactory integrationFactory) {
        super(mainNode, host, patternSlots);
        this.integration = integrationFactory.create(host, mainNode, getActionSource());
    }

    /**
     * Opens the slots of the first {@code pages} pages and closes the rest; a closed slot takes no pattern. For
     * example, 3 pages open slots 0 to 107.
     */
    public void updatePages(int pages) {
        int open = pages * CustomPatternProviderState.PATTERN_SLOTS_PER_PAGE;
        for (int slot = 0; slot < getPatternInv().size(); slot++) {
            getPatternInv().setMaxStackSize(slot, slot < open ? 1 : 0);
        }
    }

    /**
     * One server tick: the integrations' delayed init once, the wireless link (a frequency set later links then), and
     * the energy injector while its card is installed.
     */
    public void tick() {
        if (!delayedInitDone) {
            delayedInitDone = true;
            integration.handleDelayedInit(this);
        }
        integration.updateWirelessLink(this);
        CustomPatternEnergyInjector injector = integration.energyInjector();
        if (injector != null && injector.isInstalled()) {
            injector.injectEnergy(Integer.MAX_VALUE);
        }
    }
}
