// Stand-in for AE2LT's com.moakiee.ae2lt.block.AdvancedWirelessOverloadedControllerBlock: one of AE2LT's controllers, an AE2 controller block.
package com.moakiee.ae2lt.block;

import appeng.block.networking.ControllerBlock;

public class AdvancedWirelessOverloadedControllerBlock extends ControllerBlock {
}
