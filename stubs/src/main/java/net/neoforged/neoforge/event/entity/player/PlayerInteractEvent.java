// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent: a player about to use or
// mine something, which listeners may cancel. No listener here reads what is used or narrows the use, so the events
// keep none of it and a left click always leaves the block and the item to their default.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.TriState;

public abstract class PlayerInteractEvent extends Event {
    /** The player left-clicks a block: a step of mining it. */
    public static class LeftClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public TriState getUseBlock() {
            return TriState.DEFAULT;
        }

        public TriState getUseItem() {
            return TriState.DEFAULT;
        }
    }

    /** The player uses an entity at a point relative to it; a cancelling listener gives the result. */
    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        public InteractionResult getCancellationResult() {
            return InteractionResult.PASS;
        }
    }
}
