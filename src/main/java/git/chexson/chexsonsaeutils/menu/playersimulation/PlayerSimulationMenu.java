/*
 * Backs the player-simulation part's settings screen on both client and server.
 * loadSettingsFromHost copies the host's settings and status into the GuiSync fields, and the menu
 * framework pushes those fields to the client. Client buttons are sent as named client actions
 * that call host.cycle, host.returnBuffers or openSetAmount on the server. Clicks on filter slots
 * write the host config directly and store a single unit. Larger per-slot amounts are edited in
 * SimulationAmountMenu, which openSetAmount opens.
 */
package git.chexson.chexsonsaeutils.menu.playersimulation;

import appeng.api.config.Settings;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.util.IConfigManager;
import appeng.core.definitions.AEItems;
import appeng.helpers.InventoryAction;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.implementations.UpgradeableMenu;
import appeng.menu.slot.FakeSlot;

import git.chexson.chexsonsaeutils.parts.playersimulation.PlayerSimulation;
import git.chexson.chexsonsaeutils.parts.playersimulation.SimulationBuffer;
import git.chexson.chexsonsaeutils.parts.playersimulation.SimulationSettings;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class PlayerSimulationMenu extends UpgradeableMenu<PlayerSimulation> {
    public static final MenuType<PlayerSimulationMenu> TYPE =
            MenuTypeBuilder.create(PlayerSimulationMenu::new, PlayerSimulation.class)
                    .buildUnregistered(ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "player_simulation_plane"));

    /**
     * Each GuiSync index names its field during client sync, so indices must not repeat within
     * this menu. These fields only change in loadSettingsFromHost, which reads them from the host.
     */
    @GuiSync(7)
    public SimulationSettings.Click click = SimulationSettings.Click.RIGHT;
    @GuiSync(8)
    public SimulationSettings.Target target = SimulationSettings.Target.BLOCK;
    @GuiSync(9)
    public SimulationSettings.Selection selection = SimulationSettings.Selection.ROUND_ROBIN;
    @GuiSync(10)
    public SimulationSettings.Cooldown cooldown = SimulationSettings.Cooldown.MATCH;
    @GuiSync(11)
    public SimulationSettings.Hold hold = SimulationSettings.Hold.NORMAL;
    @GuiSync(12)
    public boolean sneaking;
    @GuiSync(13)
    public String identity = "";
    @GuiSync(14)
    public String status = "idle";
    /**
     * Holds one buffered amount per buffer slot, comma-joined in slot order, for example "0,3,0"
     * for three slots.
     */
    @GuiSync(15)
    public String buffered = "";
    @GuiSync(16)
    public SimulationSettings.Press press = SimulationSettings.Press.TAP;
    @GuiSync(17)
    public SimulationSettings.ClickFace clickFace = SimulationSettings.ClickFace.AUTO;

    public PlayerSimulationMenu(int id, Inventory inv, PlayerSimulation host) {
        super(TYPE, id, inv, host);
        // Each string is both the client action key and the argument to host.cycle, so
        // cycleClient("hold") on the client ends in host.cycle("hold") on the server. The actions
        // are registered in the constructor so both sides know them.
        for (var option : new String[]{"click", "target", "click_face", "selection", "cooldown", "press", "hold", "sneaking"}) {
            registerClientAction(option, () -> host.cycle(option));
        }
        registerClientAction("return_buffers", host::returnBuffers);
        registerClientAction("set_amount", Integer.class, this::openSetAmount);
    }

    @Override
    public void setFilter(int index, ItemStack item) {
        // Ghost filters keep a count of one whatever the source stack holds, while an empty stack
        // passes through unchanged so the slot can be cleared.
        super.setFilter(index, item.isEmpty() ? item : item.copyWithCount(1));
    }

    @Override
    public void doAction(ServerPlayer player, InventoryAction action, int index, long id) {
        // Only enabled fake filter slots are handled here. Out-of-range indices, real slots and
        // any other actions fall through to the default handling.
        if (index >= 0 && index < this.slots.size() && this.slots.get(index) instanceof FakeSlot slot) {
            if (!slot.isSlotEnabled()) return;
            switch (action) {
                case PICKUP_OR_SET_DOWN, PLACE_SINGLE -> {
                    ItemStack carried = this.getCarried();
                    // AEItemKey.of gives null for an empty carried stack, so clicking with an
                    // empty cursor clears the slot. Otherwise one unit of the carried item's key
                    // is stored and the carried stack is left untouched.
                    AEItemKey key = AEItemKey.of(carried);
                    this.getHost().getConfig().setStack(slot.getContainerSlot(),
                            key == null ? null : new GenericStack(key, 1));
                    return;
                }
                case SPLIT_OR_PLACE_SINGLE -> {
                    // This click always clears the filter, whatever the cursor holds.
                    this.getHost().getConfig().setStack(slot.getContainerSlot(), null);
                    return;
                }
                default -> {
                }
            }
        }
        super.doAction(player, action, index, id);
    }

    /**
     * Runs on both sides. The client checks only the static bound SIZE before forwarding the slot.
     * The server also rejects slots at or above availableSlots, for example slot 12 when 9 are
     * available. The amount menu opens only if the slot holds a stack.
     */
    public void openSetAmount(int slot) {
        if (slot < 0 || slot >= SimulationBuffer.SIZE) {
            throw new IllegalArgumentException("数量槽位越界: " + slot);
        }
        if (this.isClientSide()) {
            this.sendClientAction("set_amount", slot);
            return;
        }
        if (slot >= this.getHost().availableSlots()) {
            throw new IllegalArgumentException("数量槽位未启用: " + slot);
        }
        var stack = this.getHost().getConfig().getStack(slot);
        if (stack != null) {
            SimulationAmountMenu.open((ServerPlayer) this.getPlayer(), this.getLocator(), slot, stack);
        }
    }

    public void cycleClient(String option) {
        this.sendClientAction(option);
    }

    public void returnBuffersClient() {
        this.sendClientAction("return_buffers");
    }

    @Override
    protected void setupConfig() {
        this.addExpandableConfigSlots(this.getHost().getConfig(), 2, 9, 5);
    }

    public boolean isSlotEnabled(int row) {
        // Row r is enabled while installed capacity cards exceed r: with one card, row 0 is
        // enabled and row 1 is not.
        return this.getUpgrades().getInstalledUpgrades(AEItems.CAPACITY_CARD) > row;
    }

    @Override
    protected void loadSettingsFromHost(IConfigManager manager) {
        this.setRedStoneMode(manager.getSetting(Settings.REDSTONE_CONTROLLED));
        this.setFuzzyMode(manager.getSetting(Settings.FUZZY_MODE));
        this.click = this.getHost().click();
        this.target = this.getHost().target();
        this.clickFace = this.getHost().clickFace();
        this.selection = this.getHost().selection();
        this.cooldown = this.getHost().cooldown();
        this.hold = this.getHost().hold();
        this.press = this.getHost().press();
        this.sneaking = this.getHost().sneaking();
        this.identity = this.getHost().identity().toString();
        this.status = this.getHost().status();
        this.buffered = IntStream.range(0, SimulationBuffer.SIZE)
                .mapToObj(i -> Integer.toString(this.getHost().bufferedAmount(i)))
                .collect(Collectors.joining(","));
    }
}
