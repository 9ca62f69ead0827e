// Stand-in for AE2's appeng.parts.reporting.AbstractDisplayPart: a screen-like part with on/off status models.
package appeng.parts.reporting;

import appeng.api.parts.IPartItem;
import appeng.api.parts.IPartModel;
import appeng.parts.AEBasePart;

import net.minecraft.resources.ResourceLocation;

public abstract class AbstractDisplayPart extends AEBasePart {
    protected static final ResourceLocation MODEL_STATUS_OFF = ResourceLocation.parse("ae2:part/display_status_off");
    protected static final ResourceLocation MODEL_STATUS_ON = ResourceLocation.parse("ae2:part/display_status_on");
    protected static final ResourceLocation MODEL_STATUS_HAS_CHANNEL = ResourceLocation.parse("ae2:part/display_status_has_channel");

    protected AbstractDisplayPart(IPartItem<?> partItem) {
        super(partItem);
    }

    /** The model for the part's state: off without a node, on with power, with-channel when active. */
    protected IPartModel selectModel(IPartModel off, IPartModel on, IPartModel hasChannel) {
        if (!getMainNode().isOnline()) return off;
        return getMainNode().isActive() ? hasChannel : on;
    }
}
