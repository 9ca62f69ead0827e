// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext: one batch NeoECOAE's
// dispatcher offers a provider: the pattern, one firing's inputs, outputs and container items, and the job.
package cn.dancingsnow.neoecoae.api.me.provider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.UUID;

public record ECOBatchDispatchContext(IPatternDetails pattern, List<GenericStack> inputItems, List<GenericStack> outputs,
        List<GenericStack> containerItems, UUID craftingJobId) {
}
