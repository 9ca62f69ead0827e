// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.execution.ElapsedTimeTracker: a job's elapsed time and
// the work it completed per key type, in long and, for exact orders, exactly.
package cn.dancingsnow.neoecoae.crafting.execution;

import appeng.api.stacks.AEKeyType;

import it.unimi.dsi.fastutil.objects.Reference2LongMap;
import it.unimi.dsi.fastutil.objects.Reference2LongOpenHashMap;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class ElapsedTimeTracker {
    private final boolean exact;
    private final Map<AEKeyType, BigInteger> exactCompleted = new HashMap<>();
    private final Reference2LongMap<AEKeyType> completedWorkByType = new Reference2LongOpenHashMap<>();
    private long lastTime = System.nanoTime();
    private long elapsedTime;

    public ElapsedTimeTracker(boolean exact) {
        this.exact = exact;
    }

    private void updateTime() {
        long now = System.nanoTime();
        elapsedTime += Math.max(0, now - lastTime);
        lastTime = now;
    }
}
