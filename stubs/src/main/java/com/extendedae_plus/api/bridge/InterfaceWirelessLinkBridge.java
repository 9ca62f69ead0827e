// Stand-in for ExtendedAE Plus's com.extendedae_plus.api.bridge.InterfaceWirelessLinkBridge: what ExtendedAE Plus
// adds to pattern provider logic for its wireless link. Nothing implements it here: the stand-ins do not apply
// ExtendedAE Plus's own mixins.
package com.extendedae_plus.api.bridge;

public interface InterfaceWirelessLinkBridge {
    void eap$handleDelayedInit();

    void eap$updateWirelessLink();

    boolean eap$shouldKeepTicking();
}
