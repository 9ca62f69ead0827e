// Stand-in for AE2's appeng.parts.automation.PlaneModels: the off and on models of a plane part.
package appeng.parts.automation;

import appeng.api.parts.IPartModel;
import appeng.core.AppEng;
import appeng.parts.PartModel;

import java.util.List;

public class PlaneModels {
    private final IPartModel off;
    private final IPartModel on;

    public PlaneModels(String offModel, String onModel) {
        this.off = new PartModel(AppEng.makeId(offModel));
        this.on = new PartModel(AppEng.makeId(onModel));
    }

    public List<IPartModel> getModels() {
        return List.of(off, on);
    }

    /** The on model while the part is powered and active, else the off model. */
    public IPartModel getModel(boolean powered, boolean active) {
        return powered && active ? on : off;
    }
}
