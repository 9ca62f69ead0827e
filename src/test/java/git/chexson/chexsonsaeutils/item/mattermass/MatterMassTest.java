/*
 * Checks that a matter mass item gets a UUID data component on its first use, which opens its
 * storage view, and that the view keeps separate contents for each UUID. One world from
 * TestGame.newWorld is used by two withServer runs, so the second run reopens it. There, a saved
 * and re-parsed copy of the first stack shows the diamonds stored earlier. The use helper equips
 * the stack on both sides and opens the view, and shown reads what the client's repo lists.
 */
package git.chexson.chexsonsaeutils.item.mattermass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import appeng.api.stacks.AEItemKey;
import appeng.client.gui.me.common.MEStorageScreen;
import appeng.client.gui.me.common.RepoSlot;
import appeng.menu.me.common.MEStorageMenu;

import git.chexson.chexsonsaeutils.TestGame;
import git.chexson.chexsonsaeutils.TestWorld;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

class MatterMassTest {
    private static final AEItemKey DIAMOND = AEItemKey.of(Items.DIAMOND);

    @Test
    void aMassGetsItsUuidAndItsViewKeepsItsOwnContentsAcrossAReload() {
        var world = TestGame.newWorld();
        // A one-element array lets the first lambda hand the stack to the second, since captured
        // locals must be effectively final.
        ItemStack[] first = new ItemStack[1];
        TestGame.withServer(world, server -> {
            first[0] = new ItemStack(MatterMassRegistration.MATTER_MASS_ITEM.get());
            // A fresh mass has no UUID until it is used.
            assertNull(first[0].get(MatterMassRegistration.MATTER_MASS_UUID.get()));
            var screen = use(server, first[0]);
            assertNotNull(first[0].get(MatterMassRegistration.MATTER_MASS_UUID.get()));
            assertEquals(Map.of(), shown(server));

            // Five diamonds become the carried stack; clicking the centre of the first repo slot
            // (8 pixels into the 16-pixel slot) inserts them into the view.
            TestWorld.pickUp(server, screen, new ItemStack(Items.DIAMOND, 5));
            var emptySlot = screen.getMenu().slots.stream().filter(RepoSlot.class::isInstance).findFirst().orElseThrow();
            screen.mouseClicked(screen.getGuiLeft() + emptySlot.x + 8, screen.getGuiTop() + emptySlot.y + 8, 0);
            // Two ticks for the insert to reach the server and the updated repo to sync back.
            server.tick();
            server.tick();
            assertEquals(Map.of(DIAMOND, 5L), shown(server));

            // The second mass gets its own UUID, and its view lists nothing, because contents are
            // stored per UUID.
            var second = new ItemStack(MatterMassRegistration.MATTER_MASS_ITEM.get());
            use(server, second);
            assertNotEquals(first[0].get(MatterMassRegistration.MATTER_MASS_UUID.get()),
                    second.get(MatterMassRegistration.MATTER_MASS_UUID.get()));
            assertEquals(Map.of(), shown(server));
        });
        TestGame.withServer(world, server -> {
            UUID uuid = first[0].get(MatterMassRegistration.MATTER_MASS_UUID.get());
            // save then parseOptional round-trips the stack through NBT with the registry access,
            // as a reload of the item would; the UUID must survive it.
            var reloaded = ItemStack.parseOptional(server.operator().registryAccess(),
                    (CompoundTag) first[0].save(server.operator().registryAccess()));
            use(server, reloaded);
            assertEquals(uuid, reloaded.get(MatterMassRegistration.MATTER_MASS_UUID.get()));
            assertEquals(Map.of(DIAMOND, 5L), shown(server));
        });
    }

    /**
     * The operator holds the mass (the client's hand too, as the game syncs it) and uses it in the air; the client
     * shows the view's screen.
     */
    private static MEStorageScreen<?> use(StandInLauncher.Server server, ItemStack mass) {
        var player = server.operator();
        // Both hands are set because the use happens on the server while the screen opens on the
        // client; the client gets a copy so the two sides never share one ItemStack object.
        player.getInventory().setItem(player.getInventory().selected, mass);
        var client = server.client().player;
        client.getInventory().setItem(client.getInventory().selected, mass.copy());
        // Uses the item in the air; two ticks let the menu open on the server and the screen
        // appear on the client.
        player.gameMode.useItem(player, player.level(), mass, InteractionHand.MAIN_HAND);
        server.tick();
        server.tick();
        assertEquals(MatterMassRegistration.MATTER_MASS_VIEW_MENU.get(), player.containerMenu.getType());
        return assertInstanceOf(MEStorageScreen.class, server.client().screen);
    }

    /** What the client's view lists. */
    private static Map<Object, Long> shown(StandInLauncher.Server server) {
        var menu = (MEStorageMenu) server.client().player.containerMenu;
        // Maps each listed key to its stored amount, so a whole view can be compared at once, and
        // an empty view equals Map.of().
        return menu.getClientRepo().getAllEntries().stream()
                .collect(Collectors.toMap(e -> e.getWhat(), e -> e.getStoredAmount()));
    }
}
