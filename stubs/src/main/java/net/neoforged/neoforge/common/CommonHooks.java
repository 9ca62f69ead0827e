// Stand-in for NeoForge's net.neoforged.neoforge.common.CommonHooks: posts the player interaction events and hands
// back what listeners decided.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

public final class CommonHooks {
    private CommonHooks() {}

    public static PlayerInteractEvent.LeftClickBlock onLeftClickBlock(Player player, BlockPos pos, Direction face,
            ServerboundPlayerActionPacket.Action action) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock());
    }

    /** The result a cancelling listener gave, or null when none cancelled the use. */
    public static @Nullable InteractionResult onInteractEntityAt(Player player, Entity entity, Vec3 vec, InteractionHand hand) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific());
        return event.isCanceled() ? event.getCancellationResult() : null;
    }
}
