package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.me.service.CraftingService;

import com.google.common.collect.MapMaker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Provider-priority-aware deterministic ordering for crafting patterns. */
public final class ProviderPatternOrder {
	/** Crafting service that exposes a priority per pattern directly. */
	public interface PatternPrioritySource {
		int patternPriority(IPatternDetails pattern);
	}

	private static final ConcurrentMap<IPatternDetails, String> STABLE_ORDER_KEYS = new MapMaker().weakKeys().makeMap();

	private ProviderPatternOrder() {}

	/** Whether this crafting service can expose provider priority using observable APIs. */
	public static boolean priorityReadable(@Nullable ICraftingService service) {
		return service instanceof CraftingService || service instanceof PatternPrioritySource;
	}

	/**
	 * Snapshot providers into a stable order: higher provider priority first, then stable pattern key.
	 * The given order is kept if there are fewer than two patterns or {@code service} cannot expose priority.
	 */
	public static List<IPatternDetails> stabilized(@Nullable ICraftingService service, Collection<IPatternDetails> raw) {
		if (raw == null || raw.isEmpty()) return List.of();
		if (raw.size() < 2 || !priorityReadable(service)) {
			return raw instanceof List<?> ? (List<IPatternDetails>) raw : List.copyOf(raw);
		}
		Map<IPatternDetails, SortKey> keys = new HashMap<>(raw.size() * 2);
		ArrayList<IPatternDetails> ordered = new ArrayList<>(raw);
		ordered.sort((left, right) -> {
			SortKey leftKey = keys.computeIfAbsent(left, pattern -> SortKey.of(service, pattern));
			SortKey rightKey = keys.computeIfAbsent(right, pattern -> SortKey.of(service, pattern));
			int byPriority = Integer.compare(rightKey.priority(), leftKey.priority());
			return byPriority != 0 ? byPriority : leftKey.orderKey().compareTo(rightKey.orderKey());
		});
		return List.copyOf(ordered);
	}

	/**
	 * Priority of a pattern under the supplied service: the service's own value if it offers one,
	 * otherwise the highest provider priority, or 0.
	 */
	public static int observedPriority(@Nullable ICraftingService service, IPatternDetails pattern) {
		if (service instanceof PatternPrioritySource source) return source.patternPriority(pattern);
		if (service instanceof CraftingService craftingService) return maxProviderPriority(craftingService, pattern);
		return 0;
	}

	private static int maxProviderPriority(CraftingService service, IPatternDetails pattern) {
		int best = Integer.MIN_VALUE;
		for (ICraftingProvider provider : service.getProviders(pattern)) {
			if (provider != null) best = Math.max(best, provider.getPatternPriority());
		}
		return best == Integer.MIN_VALUE ? 0 : best;
	}

	private record SortKey(int priority, String orderKey) {
		private static SortKey of(ICraftingService service, IPatternDetails pattern) {
			return new SortKey(observedPriority(service, pattern), stableOrderKeyOnce(pattern));
		}
	}

	// Caches the canonical key per pattern (weakly keyed) so sort comparisons don't rebuild it.
	private static String stableOrderKeyOnce(IPatternDetails pattern) {
		String cached = STABLE_ORDER_KEYS.get(pattern);
		if (cached != null) return cached;
		String computed = stableOrderKey(pattern);
		String previous = STABLE_ORDER_KEYS.putIfAbsent(pattern, computed);
		return previous != null ? previous : computed;
	}

	/**
	 * Canonical key built from the pattern definition, its outputs, its possible inputs with their
	 * remaining keys and multipliers, and the pattern class.
	 */
	private static String stableOrderKey(IPatternDetails pattern) {
		StringBuilder key = new StringBuilder(96);
		appendKey(key, pattern.getDefinition());
		key.append('\0');
		List<GenericStack> outputs = pattern.getOutputs();
		if (outputs != null) {
			for (GenericStack output : outputs) {
				appendStack(key, output);
				key.append('\u0001');
			}
		}
		key.append('\0');
		IPatternDetails.IInput[] inputs = pattern.getInputs();
		if (inputs != null) {
			for (IPatternDetails.IInput input : inputs) {
				if (input == null) continue;
				GenericStack[] possibles = input.getPossibleInputs();
				if (possibles != null) {
					for (GenericStack candidate : possibles) {
						appendStack(key, candidate);
						key.append('\u0003');
						appendKey(key, candidate == null ? null : input.getRemainingKey(candidate.what()));
						key.append('\u0001');
					}
				}
				key.append('\u0002').append(input.getMultiplier());
			}
		}
		key.append('\0').append(pattern.getClass().getName());
		return key.toString();
	}

	private static void appendStack(StringBuilder key, @Nullable GenericStack stack) {
		if (stack == null) {
			key.append("<null>");
			return;
		}
		appendKey(key, stack.what());
		key.append('x').append(stack.amount());
	}

	/** AE key string followed by its sorted component values. */
	private static String stableKey(AEKey what) {
		StringBuilder key = new StringBuilder(48);
		appendKey(key, what);
		return key.toString();
	}

	/**
	 * Lazy view of the craftable keys of {@code service}, grouped by {@linkplain AEKey#getPrimaryKey() primary key}
	 * and ordered by their stable component-value key.
	 *
	 * <p>The craftable index is built by one {@link ICraftingService#getCraftables(java.util.function.Predicate)}
	 * traversal on the first query; later queries are map lookups.</p>
	 */
	public static FuzzyClassView fuzzyClassView(ICraftingService service) {
		return new FuzzyClassView(service);
	}

	/** View returned by {@link #fuzzyClassView(ICraftingService)}. */
	public static final class FuzzyClassView {
		private final ICraftingService service;
		// Built lazily on first query from one getCraftables traversal.
		@Nullable private Map<Object, List<AEKey>> byClass;
		private final Map<Object, List<AEKey>> orderedClassCache = new IdentityHashMap<>();

		private FuzzyClassView(ICraftingService service) {
			this.service = service;
		}

		/**
		 * Craftables sharing {@code candidate}'s {@linkplain AEKey#getPrimaryKey() primary key}, in stable order.
		 * The result is cached per primary key.
		 */
		public List<AEKey> craftableClass(AEKey candidate) {
			Object primaryKey = candidate.getPrimaryKey();
			List<AEKey> cached = orderedClassCache.get(primaryKey);
			if (cached != null) return cached;
			List<AEKey> members = materialiseClassIndex().get(primaryKey);
			List<AEKey> ordered;
			if (members == null || members.isEmpty()) {
				ordered = List.of();
			} else if (members.size() == 1) {
				AEKey only = members.get(0);
				ordered = only.getPrimaryKey() == primaryKey && service.isCraftable(only) ? List.of(only) : List.of();
			} else {
				ArrayList<AEKey> craftable = new ArrayList<>(members.size());
				for (AEKey member : members) {
					if (member.getPrimaryKey() == primaryKey && service.isCraftable(member)) craftable.add(member);
				}
				craftable.sort(Comparator.comparing(ProviderPatternOrder::stableKey));
				ordered = List.copyOf(craftable);
			}
			orderedClassCache.put(primaryKey, ordered);
			return ordered;
		}

		/** Builds the primary-key → craftables index on first use. (Same-class and craftable filters are applied per query in `craftableClass`.) */
		private Map<Object, List<AEKey>> materialiseClassIndex() {
			if (byClass != null) return byClass;
			Map<Object, List<AEKey>> grouped = new IdentityHashMap<>();
			for (AEKey craftable : service.getCraftables(ignored -> true)) {
				if (craftable == null) continue;
				grouped.computeIfAbsent(craftable.getPrimaryKey(), ignored -> new ArrayList<>(2)).add(craftable);
			}
			byClass = grouped;
			return grouped;
		}
	}

	private static void appendKey(StringBuilder key, @Nullable AEKey what) {
		if (what == null) {
			key.append("<null>");
			return;
		}
		key.append(what.toString());
		if (what instanceof AEItemKey itemKey) {
			appendComponents(key, itemKey.getReadOnlyStack().getComponents());
		}
	}

	private static void appendComponents(StringBuilder key, DataComponentMap components) {
		if (components.isEmpty()) return;
		TreeMap<String, DataComponentType<?>> byName = new TreeMap<>();
		for (DataComponentType<?> type : components.keySet()) {
			byName.put(componentTypeName(type), type);
		}
		for (Map.Entry<String, DataComponentType<?>> entry : byName.entrySet()) {
			DataComponentType<?> type = entry.getValue();
			key.append('[').append(entry.getKey()).append('=');
			appendComponentValue(key, type, components.get(type));
			key.append(']');
		}
	}

	private static String componentTypeName(DataComponentType<?> type) {
		ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
		return id == null ? type.getClass().getName() : id.toString();
	}

	private static void appendComponentValue(StringBuilder key, DataComponentType<?> type, @Nullable Object value) {
		if (value == null) {
			key.append("<absent>");
			return;
		}
		Codec<?> codec = type.codec();
		if (codec == null) {
			key.append("<transient ");
			appendValueReading(key, value);
			key.append('>');
			return;
		}
		DataResult<? extends Tag> encoded = encodeWithNbtOps(codec, value);
		Optional<? extends Tag> tag = encoded.result();
		if (tag.isPresent()) {
			appendTag(key, tag.get());
			return;
		}
		key.append("<unencodable ");
		appendValueReading(key, value);
		key.append('>');
	}

	private static void appendValueReading(StringBuilder key, Object value) {
		key.append(value.getClass().getName());
		String text = value.toString();
		if (!text.equals(defaultToString(value))) key.append('=').append(text);
	}

	private static String defaultToString(Object value) {
		return value.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(value));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static DataResult<? extends Tag> encodeWithNbtOps(Codec codec, Object value) {
		return codec.encodeStart((DynamicOps) NbtOps.INSTANCE, value);
	}

	private static void appendTag(StringBuilder key, Tag tag) {
		key.append(tag.getType().getName()).append(':');
		if (tag instanceof CompoundTag compound) {
			key.append('{');
			for (String name : new TreeSet<>(compound.getAllKeys())) {
				key.append(name).append('=');
				Tag child = compound.get(name);
				if (child == null) key.append("<null>");
				else appendTag(key, child);
				key.append(',');
			}
			key.append('}');
		} else if (tag instanceof ListTag list) {
			key.append('[');
			for (Tag child : list) {
				appendTag(key, child);
				key.append(',');
			}
			key.append(']');
		} else {
			key.append(tag.getAsString());
		}
	}
}
