/*
 * Describes the simulated player the part drives: it is placed at the part's face, holds items,
 * advances its own clock each tick, performs clicks that can stay busy across ticks, and saves its
 * state.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public interface SimulationActor {
    void position(BlockPos pos, Direction side, SimulationSettings.ClickFace clickFace, boolean sneaking);

    Inventory inventory();

    void hold(ItemStack stack);

    void tickClock();

    boolean busy();

    String act(SimulationSettings.Click click, SimulationSettings.Target target, SimulationSettings.Cooldown cooldown,
            SimulationSettings.Press press, int holdTicks, boolean resume);

    void cancel();

    void suspendHand();

    CompoundTag save();
}
