// Stand-in for AE2's appeng.crafting.pattern.EncodedProcessingPattern: the data component of an encoded processing
// pattern: its input and output slots, an empty slot being null.
package appeng.crafting.pattern;

import appeng.api.stacks.GenericStack;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record EncodedProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
    public static final Codec<EncodedProcessingPattern> CODEC = CompoundTag.CODEC.xmap(EncodedProcessingPattern::fromTag,
            EncodedProcessingPattern::toTag);
    /**
     * The buffer's own registry access goes unused here: each stack is written as NBT with the
     * built-in registries, whereas AE2 encodes the stacks with the registries the buffer carries.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedProcessingPattern> STREAM_CODEC = StreamCodec.of(
            (buf, pattern) -> buf.writeNbt(pattern.toTag()), buf -> fromTag(buf.readNbt()));

    public EncodedProcessingPattern {
        sparseInputs = Collections.unmodifiableList(new ArrayList<>(sparseInputs));
        sparseOutputs = Collections.unmodifiableList(new ArrayList<>(sparseOutputs));
    }

    private CompoundTag toTag() {
        var tag = new CompoundTag();
        tag.put("inputs", slots(sparseInputs));
        tag.put("outputs", slots(sparseOutputs));
        return tag;
    }

    private static ListTag slots(List<GenericStack> stacks) {
        var list = new ListTag();
        stacks.forEach(stack -> list.add(GenericStack.writeTag(RegistryAccess.BUILT_IN, stack)));
        return list;
    }

    private static EncodedProcessingPattern fromTag(CompoundTag tag) {
        return new EncodedProcessingPattern(stacks(tag.getList("inputs", Tag.TAG_COMPOUND)),
                stacks(tag.getList("outputs", Tag.TAG_COMPOUND)));
    }

    private static List<GenericStack> stacks(ListTag list) {
        var stacks = new ArrayList<GenericStack>();
        for (int i = 0; i < list.size(); i++) stacks.add(GenericStack.readTag(RegistryAccess.BUILT_IN, list.getCompound(i)));
        return stacks;
    }
}
