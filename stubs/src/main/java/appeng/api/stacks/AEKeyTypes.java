// Stand-in for AE2's appeng.api.stacks.AEKeyTypes: the registered key types; here only AE2's own, items and fluids.
package appeng.api.stacks;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class AEKeyTypes {
    /**
     * Fixed here, unlike AE2, where mods register further types; raw ids are list indexes: items
     * 0, fluids 1.
     */
    private static final List<AEKeyType> TYPES = List.of(AEItemKeys.INSTANCE, AEFluidKeys.INSTANCE);

    private AEKeyTypes() {}

    public static java.util.Set<AEKeyType> getAll() {
        return java.util.Set.copyOf(TYPES);
    }

    public static @Nullable AEKeyType get(ResourceLocation id) {
        for (AEKeyType type : TYPES) if (type.getId().equals(id)) return type;
        return null;
    }

    static @Nullable AEKeyType fromRawId(int id) {
        return id >= 0 && id < TYPES.size() ? TYPES.get(id) : null;
    }

    static int getRawId(AEKeyType type) {
        return TYPES.indexOf(type);
    }
}
