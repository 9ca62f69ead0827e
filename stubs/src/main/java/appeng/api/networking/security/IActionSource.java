// Stand-in for AE2's appeng.api.networking.security.IActionSource: who or what causes a storage operation.
package appeng.api.networking.security;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    static IActionSource empty() {
        return of(null, null);
    }

    static IActionSource ofPlayer(Player player, @Nullable IActionHost host) {
        return of(player, host);
    }

    static IActionSource ofMachine(IActionHost host) {
        return of(null, host);
    }

    /**
     * Sources built here hold only a player and a machine, unlike AE2's, which also carry context
     * objects.
     */
    private static IActionSource of(@Nullable Player player, @Nullable IActionHost host) {
        return new IActionSource() {
            @Override
            public Optional<Player> player() {
                return Optional.ofNullable(player);
            }

            @Override
            public Optional<IActionHost> machine() {
                return Optional.ofNullable(host);
            }

        };
    }
}
