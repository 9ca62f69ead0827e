// Stand-in for AE2's appeng.crafting.execution.InputTemplate: one key a pattern input may take, and how many units of
// it one template is.
package appeng.crafting.execution;

import appeng.api.stacks.AEKey;

public record InputTemplate(AEKey key, long amount) {
}
