// Stand-in for ExtendedAE Plus's com.extendedae_plus.api.bridge.InterfaceWirelessLinkBridge: what ExtendedAE Plus
// adds to pattern provider logic for its wireless link; AE2's pattern provider logic stand-in carries it.
package com.extendedae_plus.api.bridge;

public interface InterfaceWirelessLinkBridge {
    void eap$handleDelayedInit();

    void eap$updateWirelessLink();

    boolean eap$shouldKeepTicking();
}
