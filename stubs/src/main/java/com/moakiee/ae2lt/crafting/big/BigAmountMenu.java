// Stand-in for AE2LT's com.moakiee.ae2lt.crafting.big.BigAmountMenu: what its mixin adds to AE2's craft amount menu.
package com.moakiee.ae2lt.crafting.big;

import java.math.BigInteger;

public interface BigAmountMenu {
    String ae2lt$initialAmount();

    boolean ae2lt$bigAvailable();

    void ae2lt$confirm(BigInteger amount, boolean missing, boolean autoStart);
}
