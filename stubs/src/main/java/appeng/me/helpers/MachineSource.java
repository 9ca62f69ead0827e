// Stand-in for AE2's appeng.me.helpers.MachineSource: a machine as the source of a storage operation.
package appeng.me.helpers;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public class MachineSource implements IActionSource {
    private final IActionHost machine;

    public MachineSource(IActionHost machine) {
        this.machine = machine;
    }

    @Override
    public Optional<Player> player() {
        return Optional.empty();
    }

    @Override
    public Optional<IActionHost> machine() {
        return Optional.of(machine);
    }

    @Override
    public <T> Optional<T> context(Class<T> key) {
        return key.isInstance(machine) ? Optional.of(key.cast(machine)) : Optional.empty();
    }
}
