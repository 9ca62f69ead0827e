package git.chexson.chexsonsaeutils.crafting;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Looks up a source CPU handle by its crafting id. */
public interface SourceCpuResolver {
    @Nullable
    SourceCpuHandle chexsonsaeutils$findSourceCpu(UUID craftingId);
}
