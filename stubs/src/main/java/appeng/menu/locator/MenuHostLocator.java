// Stand-in for AE2's appeng.menu.locator.MenuHostLocator: finds a menu's host again, on either side.
package appeng.menu.locator;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface MenuHostLocator {
    @Nullable <T> T locate(Player player, Class<T> hostInterface);

    void writeToPacket(FriendlyByteBuf buf);
}
