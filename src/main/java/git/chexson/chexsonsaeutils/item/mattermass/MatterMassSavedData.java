/*
 * Keeps each matter mass's contents as a KeyCounter keyed by the mass's UUID, in one saved-data
 * entry that get finds or creates in the level's data storage. The storage views that inventory
 * returns read and write that shared map directly and mark the data dirty on each real change, so
 * the next save writes it out. load and save use one layout: a "masses" list of compounds, each
 * with a "uuid" and a "stacks" list of generic stacks.
 */
package git.chexson.chexsonsaeutils.item.mattermass;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The contents of every matter mass, by the mass's UUID, saved with the overworld so they outlive the item stacks
 * that name them.
 */
public final class MatterMassSavedData extends SavedData {
    private static final String NAME = "chexsonsaeutils_matter_mass";

    private final Map<UUID, KeyCounter> contents = new HashMap<>();

    public static MatterMassSavedData get(ServerLevel level) {
        // The first call in a level loads the data saved under NAME or starts empty; later calls
        // return that same instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MatterMassSavedData::new, MatterMassSavedData::load, null), NAME);
    }

    /**
     * The storage of one mass: it takes any key in any amount up to the long range.
     */
    public MEStorage inventory(UUID massUuid) {
        return new MassInventory(massUuid);
    }

    private static MatterMassSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        MatterMassSavedData data = new MatterMassSavedData();
        ListTag masses = tag.getList("masses", Tag.TAG_COMPOUND);
        for (int i = 0; i < masses.size(); i++) {
            CompoundTag mass = masses.getCompound(i);
            KeyCounter stored = new KeyCounter();
            ListTag stacks = mass.getList("stacks", Tag.TAG_COMPOUND);
            for (int j = 0; j < stacks.size(); j++) {
                // A stack that readTag cannot read comes back null and is dropped.
                GenericStack stack = GenericStack.readTag(registries, stacks.getCompound(j));
                if (stack != null) {
                    stored.add(stack.what(), stack.amount());
                }
            }
            // If the same UUID appears twice in the list, the later entry replaces the earlier
            // one.
            data.contents.put(mass.getUUID("uuid"), stored);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag masses = new ListTag();
        contents.forEach((uuid, stored) -> {
            ListTag stacks = new ListTag();
            for (var entry : stored) {
                stacks.add(GenericStack.writeTag(registries, new GenericStack(entry.getKey(), entry.getLongValue())));
            }
            CompoundTag mass = new CompoundTag();
            mass.putUUID("uuid", uuid);
            mass.put("stacks", stacks);
            masses.add(mass);
        });
        tag.put("masses", masses);
        return tag;
    }

    private final class MassInventory implements MEStorage {
        private final UUID massUuid;

        private MassInventory(UUID massUuid) {
            this.massUuid = massUuid;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // The counter is created even for a simulated insert, in which case it stays empty.
            KeyCounter stored = contents.computeIfAbsent(massUuid, ignored -> new KeyCounter());
            // Room is Long.MAX_VALUE minus what is already held, so the sum cannot overflow:
            // holding Long.MAX_VALUE - 10 and inserting 50 takes 10.
            long inserted = Math.min(amount, Long.MAX_VALUE - stored.get(what));
            if (inserted > 0 && mode == Actionable.MODULATE) {
                stored.add(what, inserted);
                setDirty();
            }
            // A negative amount makes the min negative; it is never stored and is reported as 0.
            return Math.max(inserted, 0);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            KeyCounter stored = contents.get(massUuid);
            // Extraction is capped at what is held: holding 5 and asking for 8 gives 5.
            long extracted = stored == null ? 0 : Math.min(amount, stored.get(what));
            if (extracted > 0 && mode == Actionable.MODULATE) {
                stored.remove(what, extracted);
                // Keys that reach zero are dropped, so neither getAvailableStacks nor save carries
                // them.
                stored.removeZeros();
                setDirty();
            }
            return Math.max(extracted, 0);
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            KeyCounter stored = contents.get(massUuid);
            if (stored != null) {
                // The contents are added to whatever out already holds rather than replacing it.
                out.addAll(stored);
            }
        }

        @Override
        public Component getDescription() {
            return Component.translatable("item.chexsonsaeutils.matter_mass");
        }
    }
}
