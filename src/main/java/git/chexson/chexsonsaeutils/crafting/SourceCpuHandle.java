package git.chexson.chexsonsaeutils.crafting;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * 源网络样板 CPU 的最小句柄。
 * <p>
 * 调用方只依赖此接口即可查询状态与 UUID、查询请求量，并把材料交付到源 CPU。
 * </p>
 */
public interface SourceCpuHandle {
    boolean isActive();

    @Nullable
    UUID craftingId();

    long getRequestedAmount(@Nullable AEKey what);

    /**
     * 将交付条目推入源 CPU 的材料缓冲。
     *
     * @param what 交付的 AE 键
     * @param amount 交付数量
     * @param mode {@link Actionable#SIMULATE 模拟} 仅查询接受能力，{@link Actionable#MODULATE 修改} 实际写入
     * @param src 写入操作的上下文
     * @return 实际可接受的量（模拟时返回容量，修改时返回写入量）
     */
    long insert(@Nullable AEKey what, long amount, Actionable mode, IActionSource src);

    /**
     * The defaults report no buffer: nothing is held, nothing can be extracted and nothing is
     * accepted. Implementations without a buffer need not override them.
     */
    default long getBufferedAmount(@Nullable AEKey what) {
        return 0;
    }

    default long extractBuffered(@Nullable AEKey what, long amount, Actionable mode) {
        return 0;
    }

    default long insertBuffered(@Nullable AEKey what, long amount, Actionable mode) {
        return 0;
    }
}
