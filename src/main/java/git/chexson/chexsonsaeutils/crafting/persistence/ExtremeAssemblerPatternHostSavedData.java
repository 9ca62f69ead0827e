package git.chexson.chexsonsaeutils.crafting.persistence;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The pattern slots of every extreme assembler of a level, by position, kept in the level's saved
 * data rather than in the block entity, so that a large pattern store is not rewritten with every
 * block entity save.
 */
public final class ExtremeAssemblerPatternHostSavedData extends SavedData {
    private static final String NAME = "chexsonsaeutils_extreme_assembler_patterns";
    private static final String NBT_HOSTS = "hosts";
    private static final String NBT_POS = "pos";
    private static final String NBT_SLOTS = "slots";
    private static final String NBT_SLOT = "slot";
    private static final String NBT_ITEM = "item";

    private static final Factory<ExtremeAssemblerPatternHostSavedData> FACTORY =
            new Factory<>(ExtremeAssemblerPatternHostSavedData::new, ExtremeAssemblerPatternHostSavedData::load, null);

    private final Map<BlockPos, Map<Integer, ItemStack>> hosts = new HashMap<>();

    public static ExtremeAssemblerPatternHostSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** Copies of the stored slots of the host at the position, by slot; empty when none are stored. */
    public Map<Integer, ItemStack> snapshotSlots(BlockPos pos) {
        Map<Integer, ItemStack> slots = hosts.getOrDefault(pos, Map.of());
        Map<Integer, ItemStack> snapshot = new LinkedHashMap<>();
        slots.forEach((slot, stack) -> snapshot.put(slot, stack.copy()));
        return snapshot;
    }

    /** Stores a copy of the stack in the slot; an empty stack clears the slot. */
    public void setSlot(BlockPos pos, int slot, ItemStack stack) {
        if (stack.isEmpty()) {
            Map<Integer, ItemStack> slots = hosts.get(pos);
            if (slots == null || slots.remove(slot) == null) {
                return;
            }
            if (slots.isEmpty()) {
                hosts.remove(pos);
            }
        } else {
            hosts.computeIfAbsent(pos.immutable(), ignored -> new TreeMap<>()).put(slot, stack.copy());
        }
        setDirty();
    }

    public void removeHost(BlockPos pos) {
        if (hosts.remove(pos) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag hostList = new ListTag();
        hosts.forEach((pos, slots) -> {
            CompoundTag host = new CompoundTag();
            host.putLong(NBT_POS, pos.asLong());
            ListTag slotList = new ListTag();
            slots.forEach((slot, stack) -> {
                CompoundTag entry = new CompoundTag();
                entry.putInt(NBT_SLOT, slot);
                entry.put(NBT_ITEM, stack.save(registries));
                slotList.add(entry);
            });
            host.put(NBT_SLOTS, slotList);
            hostList.add(host);
        });
        tag.put(NBT_HOSTS, hostList);
        return tag;
    }

    private static ExtremeAssemblerPatternHostSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ExtremeAssemblerPatternHostSavedData data = new ExtremeAssemblerPatternHostSavedData();
        for (Tag rawHost : tag.getList(NBT_HOSTS, Tag.TAG_COMPOUND)) {
            CompoundTag host = (CompoundTag) rawHost;
            Map<Integer, ItemStack> slots = new TreeMap<>();
            for (Tag rawSlot : host.getList(NBT_SLOTS, Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) rawSlot;
                // Stacks whose item no longer exists load empty and are dropped.
                ItemStack stack = ItemStack.parseOptional(registries, entry.getCompound(NBT_ITEM));
                if (!stack.isEmpty()) {
                    slots.put(entry.getInt(NBT_SLOT), stack);
                }
            }
            if (!slots.isEmpty()) {
                data.hosts.put(BlockPos.of(host.getLong(NBT_POS)), slots);
            }
        }
        return data;
    }
}
