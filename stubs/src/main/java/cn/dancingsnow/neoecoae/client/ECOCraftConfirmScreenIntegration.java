// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.client.ECOCraftConfirmScreenIntegration: routes a craft confirm
// screen to NeoECOAE's own plan preview; nothing is drawn here, so routing changes nothing.
package cn.dancingsnow.neoecoae.client;

import net.minecraft.client.gui.screens.Screen;

public final class ECOCraftConfirmScreenIntegration {
    private ECOCraftConfirmScreenIntegration() {}

    public static void route(Screen screen, boolean renderFallback) {
    }
}
