/*
 * Wraps a crafting plan in an ECOBigOrderRequest carrying the final output key, its exact wide
 * amount, the plan's simulation flag and planner options built from the network settings. It then
 * returns whatever request.submit yields for the caller's submitter.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;
import cn.dancingsnow.neoecoae.api.me.network.ECOCraftingNetworkSettings;
import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;

import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import java.util.function.Function;

public final class NeoEcoWideCraftingSubmission {
  private NeoEcoWideCraftingSubmission() {}

  public static <T> T submit(
      ICraftingPlan plan,
      ECOCraftingNetworkSettings settings,
      Function<ICraftingPlan, T> submitter) {
    ECOBigOrderRequest request = new ECOBigOrderRequest(
        plan.finalOutput().what(),
        WideAmountPlanCarrier.resolveFinalOutput(plan).exactValue(),
        plan.simulation(),
        ECOPlannerOptions.from(settings));
    return request.submit(submitter);
  }
}
