/*
 * Gives the elapsed-time tracker a way to record exact completed work. The full BigInteger total
 * for each key type goes into exactCompleted, and a capped long copy goes into
 * completedWorkByType.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.stacks.AEKeyType;

import cn.dancingsnow.neoecoae.crafting.amount.NEMath;
import cn.dancingsnow.neoecoae.crafting.execution.ElapsedTimeTracker;

import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactCompletedWork;

import it.unimi.dsi.fastutil.objects.Reference2LongMap;

import java.math.BigInteger;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

// 把精确 BigInteger 完成量叠加进 NEO 已有的 tracker。
@Pseudo
@Mixin(value = ElapsedTimeTracker.class, remap = false)
public abstract class NeoEcoExactProgressMixin implements NeoEcoExactCompletedWork {

    @Shadow private boolean exact;
    @Shadow @Final private Map<AEKeyType, BigInteger> exactCompleted;
    @Shadow @Final private Reference2LongMap<AEKeyType> completedWorkByType;

    /**
     * This body never runs; the shadow binds the call to the target's own updateTime.
     */
    @Shadow private void updateTime() {
        throw new AssertionError();
    }

    @Override
    public void chexsonsaeutils$recordCompleted(BigInteger completed, AEKeyType type) {
        // Throws on a tracker that is not in exact mode and on negative amounts; zero is accepted
        // and adds nothing.
        if (!exact || completed.signum() < 0) {
            throw new IllegalStateException("非精确进度或负完成量");
        }
        updateTime();
        exactCompleted.merge(type, completed, BigInteger::add);
        // The long map receives the amount capped at Long.MAX_VALUE and merged with
        // NEMath.saturatingAdd. For example, 2^70 is stored there as Long.MAX_VALUE while
        // exactCompleted keeps the full value. longValueExact cannot throw here because the capped
        // value is non-negative.
        completedWorkByType.merge(
            type,
            completed.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact(),
            NEMath::saturatingAdd
        );
    }
}
