// Stand-in for AE2's appeng.core.network.InitNetwork: registers AE2's own payloads when AE2 loads.
package appeng.core.network;

import appeng.core.network.serverbound.InventoryActionPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class InitNetwork {
    static {
        new RegisterPayloadHandlersEvent().registrar("1")
                .playToServer(InventoryActionPacket.TYPE, InventoryActionPacket.STREAM_CODEC,
                        (packet, context) -> packet.handleOnServer(context));
    }

    private InitNetwork() {}
}
