// Stand-in for ExtendedAE Plus's com.extendedae_plus.util.storage.InfinityDataStorage: one infinity cell's contents,
// amounts within long in one table and larger ones in another.
package com.extendedae_plus.util.storage;

import appeng.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

public class InfinityDataStorage {
    public final Object2LongMap<AEKey> longAmounts = new Object2LongLinkedOpenHashMap<>();
    public final Map<AEKey, BigInteger> bigAmounts = new LinkedHashMap<>();

    public int size() {
        return longAmounts.size() + bigAmounts.size();
    }
}
