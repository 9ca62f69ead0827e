/*
 * Declares a crafting terminal part that inherits the standard crafting terminal's behaviour but
 * opens BigIntCraftingTerminalMenu and renders with its own unlit and lit front models. The three
 * part models below combine those fronts with the inherited base and status layers.
 */
package git.chexson.chexsonsaeutils.parts.terminal;

import appeng.api.parts.IPartItem;
import appeng.api.parts.IPartModel;
import appeng.items.parts.PartModels;
import appeng.parts.PartModel;
import appeng.parts.reporting.CraftingTerminalPart;

import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public final class BigIntCraftingTerminalPart extends CraftingTerminalPart {

    /**
     * Index 0 is the unlit front and index 1 the lit front; the part models below pick from this
     * list by position.
     */
    public static final List<ResourceLocation> MODELS = List.of(
            ResourceLocation.parse("chexsonsaeutils:part/bigint_crafting_terminal_off"),
            ResourceLocation.parse("chexsonsaeutils:part/bigint_crafting_terminal_on")
    );

    @PartModels
    public static final IPartModel OFF = new PartModel(
            MODEL_BASE,
            MODELS.getFirst(),
            MODEL_STATUS_OFF
    );

    @PartModels
    public static final IPartModel ON = new PartModel(
            MODEL_BASE,
            MODELS.get(1),
            MODEL_STATUS_ON
    );

    /**
     * Shares the lit front with ON and differs only in using the has-channel status layer.
     */
    @PartModels
    public static final IPartModel CHANNEL = new PartModel(
            MODEL_BASE,
            MODELS.get(1),
            MODEL_STATUS_HAS_CHANNEL
    );

    public BigIntCraftingTerminalPart(IPartItem<?> partItem) {
        super(partItem);
    }

    @Override
    public MenuType<?> getMenuType(Player player) {
        return BigIntCraftingTerminalMenu.TYPE;
    }

    @Override
    public IPartModel getStaticModels() {
        // The inherited selectModel chooses among the off, on and channel variants from the part's
        // current state.
        return selectModel(OFF, ON, CHANNEL);
    }
}
