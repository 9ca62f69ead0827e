// Stand-in for AE2's appeng.api.parts.IPartItem: the item that places a part.
package appeng.api.parts;

import net.minecraft.world.level.ItemLike;

public interface IPartItem<P extends IPart> extends ItemLike {
    P createPart();
}
