// Stand-in for AE2's appeng.menu.AEBaseMenu: a menu opened by a player on some host. Fields marked @GuiSync are
// copied to the client's copy of the menu after each broadcastChanges, and client actions run on the server's copy
// with their argument carried as JSON, as AE2's packets do; the broadcast also sends the cursor's stack and the player's
// inventory slots, as the game does. Clicks on its filter slots set or clear them; left clicks on its other AE2 slots
// put the carried stack in or pick the slot's stack up. Each slot is added for a semantic, which the screen's style
// places.
package appeng.menu;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.helpers.InventoryAction;
import appeng.menu.guisync.GuiSync;
import appeng.menu.locator.MenuHostLocator;
import appeng.menu.slot.AppEngSlot;
import appeng.menu.slot.FakeSlot;
import appeng.menu.slot.InaccessibleSlot;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    private static final Gson GSON = new Gson();

    private final Inventory playerInventory;
    private final @Nullable Object target;
    private final Map<String, ClientAction<?>> clientActions = new HashMap<>();
    private final Map<SlotSemantic, List<Slot>> semanticSlots = new HashMap<>();
    private @Nullable MenuHostLocator locator;
    private boolean validMenu = true;

    public AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, @Nullable Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
        this.target = host;
    }

    public Player getPlayer() {
        return playerInventory.player;
    }

    public @Nullable Object getTarget() {
        return target;
    }

    public @Nullable IActionHost getActionHost() {
        return target instanceof IActionHost host ? host : null;
    }

    public IActionSource getActionSource() {
        return IActionSource.ofPlayer(getPlayer(), getActionHost());
    }

    public @Nullable MenuHostLocator getLocator() {
        return locator;
    }

    public void setLocator(@Nullable MenuHostLocator locator) {
        this.locator = locator;
    }

    public void setValidMenu(boolean validMenu) {
        this.validMenu = validMenu;
    }

    public boolean isClientSide() {
        return getPlayer().level().isClientSide();
    }

    public boolean isServerSide() {
        return !isClientSide();
    }

    @Override
    public boolean stillValid(Player player) {
        return validMenu;
    }

    protected Slot addSlot(Slot slot, SlotSemantic semantic) {
        slot.index = slots.size();
        slots.add(slot);
        semanticSlots.computeIfAbsent(semantic, ignored -> new ArrayList<>()).add(slot);
        return slot;
    }

    /** The slots added for the semantic, in the order they were added. */
    public List<Slot> getSlots(SlotSemantic semantic) {
        return semanticSlots.getOrDefault(semantic, List.of());
    }

    /** The player's inventory (its slots 9 to 35) and then its hotbar (slots 0 to 8) as the menu's next 36 slots. */
    protected void createPlayerInventorySlots(Inventory playerInventory) {
        for (int i = 0; i < 36; i++) {
            addSlot(new Slot(playerInventory, (i + 9) % 36, 0, 0), i < 27 ? SlotSemantics.PLAYER_INVENTORY : SlotSemantics.PLAYER_HOTBAR);
        }
    }

    /**
     * A click on a filter slot puts one of the carried item in it (or clears it). A left click on another shown AE2 slot
     * (but a display-only one) puts as much of the carried stack in as its inventory takes or, with nothing carried,
     * picks up the slot's stack; a stack the slot refuses stays carried (no swap). Other clicks go to the plain menu.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= 0 && slotId < slots.size() && slots.get(slotId) instanceof FakeSlot fake && clickType == ClickType.PICKUP) {
            if (fake.isSlotEnabled()) fake.set(getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            return;
        }
        if (slotId >= 0 && slotId < slots.size() && slots.get(slotId) instanceof AppEngSlot slot && !(slot instanceof InaccessibleSlot)
                && clickType == ClickType.PICKUP && button == 0) {
            if (slot.isSlotEnabled()) setCarried(getCarried().isEmpty()
                    ? slot.getInventory().extractItem(slot.getContainerSlot(), Integer.MAX_VALUE, false)
                    : slot.getInventory().insertItem(slot.getContainerSlot(), getCarried(), false));
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** A slot that only the client's copy has, such as a scrolled view's; it joins the menu's slots. */
    public Slot addClientSideSlot(Slot slot, @Nullable SlotSemantic semantic) {
        if (!isClientSide()) throw new IllegalStateException("Client-side slots are added on the client");
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public void removeClientSideSlot(Slot slot) {
        if (slots.remove(slot)) {
            for (int i = 0; i < slots.size(); i++) slots.get(i).index = i;
        }
    }

    /** Puts a copy of the item in a filter slot (a recipe viewer's ghost item); other slots are left alone. */
    public void setFilter(int slotIndex, ItemStack item) {
        if (slotIndex >= 0 && slotIndex < slots.size() && slots.get(slotIndex) instanceof FakeSlot slot && slot.isSlotEnabled()) {
            slot.set(item.copy());
        }
    }

    /**
     * An inventory action the client sent for a slot; id tells which of a menu's slot groups it is for. On a filter
     * slot, putting the carried item sets a copy of it (an empty hand clears the slot) and a right click clears it.
     * Items move in its other AE2 slots by slot clicks ({@link #clicked}), so the base acts on no other slot.
     */
    public void doAction(ServerPlayer player, InventoryAction action, int slot, long id) {
        if (slot < 0 || slot >= slots.size() || !(slots.get(slot) instanceof FakeSlot fake) || !fake.isSlotEnabled()) return;
        switch (action) {
            case PICKUP_OR_SET_DOWN, PLACE_SINGLE -> fake.set(getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            case SPLIT_OR_PLACE_SINGLE -> fake.set(ItemStack.EMPTY);
            default -> {
            }
        }
    }

    protected <T> void registerClientAction(String name, Class<T> argClass, Consumer<T> handler) {
        if (clientActions.putIfAbsent(name, new ClientAction<>(argClass, handler)) != null) {
            throw new IllegalArgumentException("Duplicate client action " + name);
        }
    }

    protected void registerClientAction(String name, Runnable callback) {
        registerClientAction(name, Void.class, ignored -> callback.run());
    }

    protected void sendClientAction(String name) {
        sendClientAction(name, null);
    }

    /** From the client copy: the server's copy of this menu runs the named action. */
    protected void sendClientAction(String name, @Nullable Object argument) {
        if (!isClientSide()) throw new IllegalStateException("Client actions are sent from the client");
        String json = argument == null ? null : GSON.toJson(argument);
        NetworkRegistry.runOnOtherSide(getPlayer(), () -> {
            if (NetworkRegistry.counterpart(getPlayer(), this) instanceof AEBaseMenu server) server.receiveClientAction(name, json);
        });
    }

    @SuppressWarnings("unchecked")
    public void receiveClientAction(String name, @Nullable String json) {
        ClientAction<Object> action = (ClientAction<Object>) clientActions.get(name);
        if (action == null) throw new IllegalArgumentException("Unknown client action " + name);
        action.handler().accept(json == null || (Class<?>) action.argClass() == Void.class ? null : GSON.fromJson(json, action.argClass()));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (isServerSide()) {
            if (!validMenu) {
                getPlayer().closeContainer();
                return;
            }
            Map<Field, Object> synced = syncedValues();
            ItemStack carried = getCarried().copy();
            Map<Integer, ItemStack> playerSlots = new HashMap<>();
            for (Slot slot : slots) if (slot.container == playerInventory) playerSlots.put(slot.index, slot.getItem().copy());
            NetworkRegistry.runOnOtherSide(getPlayer(), () -> {
                AbstractContainerMenu client = NetworkRegistry.counterpart(getPlayer(), this);
                if (client != null && client.getClass() == getClass()) {
                    synced.forEach((field, value) -> {
                        try {
                            field.set(client, value);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    client.setCarried(carried);
                    playerSlots.forEach((index, stack) -> client.slots.get(index).set(stack));
                }
            });
        }
    }

    private Map<Field, Object> syncedValues() {
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Class<?> type = getClass(); type != AbstractContainerMenu.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(GuiSync.class) && !Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.setAccessible(true);
                        values.put(field, field.get(this));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return values;
    }

    private record ClientAction<T>(Class<T> argClass, Consumer<T> handler) {
    }
}
