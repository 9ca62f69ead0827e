package git.chexson.chexsonsaeutils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the mixins that link classes of an optional mod only when that mod is loaded; the
 * {@code @Pseudo} ones need no gate, as Mixin skips them when their target is absent, except one
 * whose targets are this mod's own classes and which adds an optional mod's interface to them.
 */
public final class ChexsonsaeutilsMixinPlugin implements IMixinConfigPlugin {
    private static final String PACKAGE = "git.chexson.chexsonsaeutils.mixin.";
    private static final Map<String, String> REQUIRED_MODS = Map.of(
            PACKAGE + "neoecoae.ExtremeAssemblerNeoEcoBatchProviderMixin", "neoecoae",
            PACKAGE + "neoecoae.NeoEcoInventoryHandlerMixin", "neoecoae",
            PACKAGE + "neoecoae.NeoEcoNetworkStorageMixin", "neoecoae",
            PACKAGE + "neoecoae.NeoEcoOwnPlanPreviewMixin", "neoecoae",
            PACKAGE + "neoecoae.NeoEcoParallelPlanAdmissionMixin", "neoecoae",
            PACKAGE + "ae2ct.AE2CraftingPlanSummaryJobGuardMixin", "ae2ct");

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String modId = REQUIRED_MODS.get(mixinClassName);
        return modId == null || LoadingModList.get().getModFileById(modId) != null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
