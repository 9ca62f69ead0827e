// Stand-in for Data Energistics' TrinityCraftingRequestContext: carries a quantity mode along with an action source.
package com.fish_dan_.data_energistics.common.crafting.trinity.planning.request;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import com.fish_dan_.data_energistics.common.crafting.trinity.planning.CraftingQuantityMode;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public final class TrinityCraftingRequestContext {
    private TrinityCraftingRequestContext() {}

    /** The same source, which also answers the quantity mode when asked for its context. */
    public static IActionSource attach(IActionSource source, CraftingQuantityMode mode) {
        return new IActionSource() {
            @Override
            public Optional<Player> player() {
                return source.player();
            }

            @Override
            public Optional<IActionHost> machine() {
                return source.machine();
            }

            @Override
            public <T> Optional<T> context(Class<T> key) {
                return key == CraftingQuantityMode.class ? Optional.of(key.cast(mode)) : source.context(key);
            }
        };
    }
}
