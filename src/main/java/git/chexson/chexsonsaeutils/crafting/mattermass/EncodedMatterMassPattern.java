package git.chexson.chexsonsaeutils.crafting.mattermass;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a matter mass pattern stack carries: its input and output slots as they were encoded (an empty slot is a null
 * entry) and the UUID of the mass the pattern works with.
 */
public record EncodedMatterMassPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs, UUID massUuid) {
    /**
     * The slots save as a list of tags, the stack's or, for an empty slot, an empty one (a list codec takes no null
     * elements); a key that no longer reads back leaves its slot empty.
     */
    private static final Codec<List<GenericStack>> SLOTS_CODEC = CompoundTag.CODEC.listOf().xmap(
            tags -> tags.stream().map(tag -> GenericStack.readTag(RegistryAccess.BUILT_IN, tag)).toList(),
            stacks -> stacks.stream().map(stack -> GenericStack.writeTag(RegistryAccess.BUILT_IN, stack)).toList());

    private static final StreamCodec<RegistryFriendlyByteBuf, GenericStack> SLOT_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeBoolean(stack != null);
                if (stack != null) {
                    AEKey.STREAM_CODEC.encode(buf, stack.what());
                    buf.writeVarLong(stack.amount());
                }
            },
            buf -> buf.readBoolean() ? new GenericStack(AEKey.STREAM_CODEC.decode(buf), buf.readVarLong()) : null);

    public static final Codec<EncodedMatterMassPattern> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            SLOTS_CODEC.fieldOf("sparseInputs").forGetter(EncodedMatterMassPattern::sparseInputs),
            SLOTS_CODEC.fieldOf("sparseOutputs").forGetter(EncodedMatterMassPattern::sparseOutputs),
            UUIDUtil.CODEC.fieldOf("massUuid").forGetter(EncodedMatterMassPattern::massUuid)
    ).apply(instance, EncodedMatterMassPattern::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedMatterMassPattern> STREAM_CODEC = StreamCodec.composite(
            SLOT_STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedMatterMassPattern::sparseInputs,
            SLOT_STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedMatterMassPattern::sparseOutputs,
            UUIDUtil.STREAM_CODEC, EncodedMatterMassPattern::massUuid,
            EncodedMatterMassPattern::new);

    public EncodedMatterMassPattern {
        // List.copyOf refuses the null entries of empty slots.
        sparseInputs = Collections.unmodifiableList(new ArrayList<>(sparseInputs));
        sparseOutputs = Collections.unmodifiableList(new ArrayList<>(sparseOutputs));
    }
}
