package git.chexson.chexsonsaeutils.crafting.graphplan.engine;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * 图规划引擎 — 薄包装，负责创建规划会话。
 */
public final class GraphPlanningEngine {
    /**
     * Engine identifier string, kept here as a public constant.
     */
    public static final String ENGINE_ID = "chexsonsaeutils:graph_planning";

    private GraphPlanningEngine() {
    }

    /**
     * 创建一次规划会话。
     *
     * @param craftingService AE2 的 {@link ICraftingService}
     * @param networkStock 网络库存快照
     * @param target 规划目标
     * @param strategy 计算策略
     * @param budgetMillis 一次性预算（毫秒）
     * @param level 编译配方用的世界（可 null）
     * @param retentionEnabled 是否启用缓存保留
     * @param storage 网络仓库（可 null）
     * @param planningGrid 规划用网络网格（可 null）
     */
    public static GraphPlanningSession createSession(ICraftingService craftingService,
                                                      KeyCounter networkStock, AEKey target, CalculationStrategy strategy,
                                                      long budgetMillis, @Nullable Level level, boolean retentionEnabled,
                                                      @Nullable MEStorage storage, @Nullable IGrid planningGrid) {
        // Each session gets its own new budget built from the millisecond limit. The one level is
        // used both to compile the graph and as the session's planning level.
        return GraphPlanningSession.create(craftingService, networkStock, target, strategy,
                new GraphPlanningBudget(budgetMillis), level, retentionEnabled, storage, planningGrid);
    }
}
