/*
 * Encodes a cross-network pattern as a stack of this item, carrying custom data with a format
 * version and the output key, and decodes it back. DECODER recognises stacks by item type and
 * returns null for anything it cannot read, so a bad stack yields no pattern instead of an
 * exception.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.IPatternDetailsDecoder;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/** 跨网样板物品；定义中只记录输出身份。 */
public final class RemotePatternItem extends Item {
    public RemotePatternItem(Properties properties) {
        super(properties);
    }

    /** 编码时只记录版本与输出键，不记录任何材料。 */
    public RemotePattern encode(AEKey output, HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(this);
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", 1);
        // The output is stored as a registry-aware generic tag, so decodeDefinition can rebuild
        // the same key through AEKey.fromTagGeneric.
        tag.put("output", output.toTagGeneric(registries));
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // The definition key includes this custom data, so equal outputs give equal definitions
        // and therefore equal patterns.
        return new RemotePatternImpl(AEItemKey.of(stack), output);
    }

    public static final IPatternDetailsDecoder DECODER = new IPatternDetailsDecoder() {
        @Override
        public boolean isEncodedPattern(ItemStack stack) {
            return stack.getItem() instanceof RemotePatternItem;
        }

        @Override
        public IPatternDetails decodePattern(AEItemKey key, Level level) {
            // Null arguments or a different item yield null instead of an exception.
            if (key == null || level == null || !(key.getItem() instanceof RemotePatternItem)) {
                return null;
            }
            return decodeDefinition(key, level.registryAccess());
        }
    };

    /** 从样板定义解码；失败时记录日志并返回 null。 */
    public static RemotePattern decodeDefinition(AEItemKey key, HolderLookup.Provider registries) {
        try {
            CompoundTag tag = key.toStack().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // A missing tag reads as version 0 and is rejected like any other unsupported version.
            if (tag.getInt("version") != 1) {
                throw new IllegalArgumentException("不支持的远程样板版本");
            }
            AEKey output = AEKey.fromTagGeneric(registries, tag.getCompound("output"));
            if (output == null) {
                throw new IllegalArgumentException("远程样板缺少有效输出");
            }
            return new RemotePatternImpl(key, output);
        } catch (RuntimeException failure) {
            LogUtils.getLogger().error("远程样板解码失败：{}", key, failure);
            return null;
        }
    }
}
