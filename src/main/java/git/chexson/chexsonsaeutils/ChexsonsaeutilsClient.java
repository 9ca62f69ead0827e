package git.chexson.chexsonsaeutils;

import git.chexson.chexsonsaeutils.modid.ModIds;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/** The client side of the mod: screens, colours and client hooks. */
@Mod(value = ModIds.MODID, dist = Dist.CLIENT)
public final class ChexsonsaeutilsClient {
    public ChexsonsaeutilsClient(IEventBus modEventBus, ModContainer modContainer) {
    }
}
