/*
 * Defines a data-driven processing recipe that names the machines allowed to run it together with
 * sized item and fluid inputs and fixed item and fluid outputs. The codecs decode it from data and
 * from the network into the validating constructor. The public accessors feed the same constructor
 * on encode. signatures() expands each ingredient's alternatives into every concrete input
 * combination, and matches() compares crafting input against those combinations. The Recipe
 * overrides adapt this to the vanilla recipe system, reporting the first item output as the
 * result.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public final class DirectProcessingPackRecipe implements Recipe<RecipeInput> {
    /**
     * Rules code compares types against this id: a machine that is allowed keeps this recipe type,
     * but the type is never offered for import.
     */
    public static final ResourceLocation TYPE_ID = ResourceLocation.parse("chexsonsaeutils:direct_processing");

    /**
     * Upper bound on how many concrete input combinations signatures() may produce. It is checked
     * before each expansion so that the product never gets built.
     */
    private static final int MAX_INPUT_COMBINATIONS = 256;

    /**
     * Only machines is required; the input and output lists default to empty here, but the
     * constructor still rejects a recipe that lacks both inputs or both outputs.
     */
    public static final MapCodec<DirectProcessingPackRecipe> CODEC = RecordCodecBuilder.mapCodec(
        instance -> instance
            .group(
                ResourceLocation.CODEC.listOf()
                    .fieldOf("machines")
                    .forGetter(DirectProcessingPackRecipe::machines),
                SizedIngredient.NESTED_CODEC.listOf()
                    .optionalFieldOf("item_inputs", List.of())
                    .forGetter(DirectProcessingPackRecipe::itemInputs),
                SizedFluidIngredient.NESTED_CODEC.listOf()
                    .optionalFieldOf("fluid_inputs", List.of())
                    .forGetter(DirectProcessingPackRecipe::fluidInputs),
                ItemStack.CODEC.listOf()
                    .optionalFieldOf("item_outputs", List.of())
                    .forGetter(DirectProcessingPackRecipe::itemOutputs),
                FluidStack.CODEC.listOf()
                    .optionalFieldOf("fluid_outputs", List.of())
                    .forGetter(DirectProcessingPackRecipe::fluidOutputs)
            )
            .apply(instance, DirectProcessingPackRecipe::new)
    );

    /**
     * Fields are written and read in this order and then passed to the constructor positionally,
     * so the order must match the constructor's parameter list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DirectProcessingPackRecipe> STREAM_CODEC =
        StreamCodec.composite(
            ResourceLocation.STREAM_CODEC.apply(ByteBufCodecs.list()),
            DirectProcessingPackRecipe::machines,
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
            DirectProcessingPackRecipe::itemInputs,
            SizedFluidIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
            DirectProcessingPackRecipe::fluidInputs,
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list()),
            DirectProcessingPackRecipe::itemOutputs,
            FluidStack.STREAM_CODEC.apply(ByteBufCodecs.list()),
            DirectProcessingPackRecipe::fluidOutputs,
            DirectProcessingPackRecipe::new
        );

    private final List<ResourceLocation> machines;
    private final List<SizedIngredient> itemInputs;
    private final List<SizedFluidIngredient> fluidInputs;
    private final List<ItemStack> itemOutputs;
    private final List<FluidStack> fluidOutputs;

    public DirectProcessingPackRecipe(
        List<ResourceLocation> machines,
        List<SizedIngredient> itemInputs,
        List<SizedFluidIngredient> fluidInputs,
        List<ItemStack> itemOutputs,
        List<FluidStack> fluidOutputs
    ) {
        // Validation runs for decoded recipes as well, so a malformed recipe file or packet fails
        // with IllegalArgumentException instead of producing an unusable recipe.
        if (machines.isEmpty()) {
            throw new IllegalArgumentException("直连配方必须指定机器或标记物品");
        }
        if (itemInputs.isEmpty() && fluidInputs.isEmpty()) {
            throw new IllegalArgumentException("直连配方必须有输入");
        }
        if (itemOutputs.isEmpty() && fluidOutputs.isEmpty()) {
            throw new IllegalArgumentException("直连配方必须有输出");
        }
        // An empty output stack would turn into a zero-amount output in signatures(), so empty
        // outputs are refused outright.
        if (itemOutputs.stream().anyMatch(ItemStack::isEmpty) || fluidOutputs.stream().anyMatch(FluidStack::isEmpty)) {
            throw new IllegalArgumentException("直连配方输出不能为空堆栈");
        }
        // Duplicate machine ids are dropped while their first-seen order is kept, for example [a,
        // b, a] becomes [a, b].
        this.machines = List.copyOf(new LinkedHashSet<>(machines));
        this.itemInputs = List.copyOf(itemInputs);
        this.fluidInputs = List.copyOf(fluidInputs);
        // ItemStack and FluidStack are mutable, so the recipe keeps its own copies, and the output
        // getters return fresh copies again.
        this.itemOutputs = itemOutputs.stream().map(ItemStack::copy).toList();
        this.fluidOutputs = fluidOutputs.stream().map(FluidStack::copy).toList();
    }

    public List<ResourceLocation> machines() {
        return machines;
    }

    public List<SizedIngredient> itemInputs() {
        return itemInputs;
    }

    public List<SizedFluidIngredient> fluidInputs() {
        return fluidInputs;
    }

    public List<ItemStack> itemOutputs() {
        return itemOutputs.stream().map(ItemStack::copy).toList();
    }

    public List<FluidStack> fluidOutputs() {
        return fluidOutputs.stream().map(FluidStack::copy).toList();
    }

    /**
     * A machine is accepted when either its item id or, if present, its block id appears in
     * machines. A null identity is never supported.
     */
    public boolean supports(MachineIdentity identity) {
        return identity != null && (machines.contains(identity.machineItemId())
            || identity.blockId() != null && machines.contains(identity.blockId()));
    }

    /**
     * Builds one signature for every way of choosing one concrete stack from each ingredient. For
     * example, an item input that accepts 2 items and a fluid input that accepts 3 fluids give 2 ×
     * 3 = 6 signatures, and all of them share the same output list. The result is recomputed on
     * every call.
     */
    public Set<RecipeSignature> signatures() {
        List<List<RecipeSignatureInput>> combinations = new ArrayList<>();
        // The seed is a single empty combination, so the first expansion yields exactly one list
        // per option of the first input.
        combinations.add(List.of());
        for (SizedIngredient input : itemInputs) {
            Set<RecipeSignatureInput> options = new LinkedHashSet<>();
            for (ItemStack stack : input.ingredient().getItems()) {
                // Empty stacks are skipped. An ingredient left with no options makes expand throw
                // rather than silently produce zero combinations.
                if (!stack.isEmpty()) {
                    options.add(new RecipeSignatureInput(AEItemKey.of(stack), input.count()));
                }
            }
            combinations = expand(combinations, options);
        }
        for (SizedFluidIngredient input : fluidInputs) {
            Set<RecipeSignatureInput> options = new LinkedHashSet<>();
            for (FluidStack stack : input.ingredient().getStacks()) {
                if (!stack.isEmpty()) {
                    options.add(new RecipeSignatureInput(AEFluidKey.of(stack), input.amount()));
                }
            }
            combinations = expand(combinations, options);
        }
        List<GenericStack> outputs = new ArrayList<>();
        for (ItemStack stack : itemOutputs) {
            outputs.add(new GenericStack(AEItemKey.of(stack), stack.getCount()));
        }
        for (FluidStack stack : fluidOutputs) {
            outputs.add(new GenericStack(AEFluidKey.of(stack), stack.getAmount()));
        }
        Set<RecipeSignature> signatures = new LinkedHashSet<>();
        for (List<RecipeSignatureInput> inputs : combinations) {
            signatures.add(new RecipeSignature(null, inputs, outputs));
        }
        return signatures;
    }

    // Cartesian product of the combinations so far with the options of the next input.
    private static List<List<RecipeSignatureInput>> expand(
        List<List<RecipeSignatureInput>> prior,
        Set<RecipeSignatureInput> options
    ) {
        if (options.isEmpty()) {
            throw new IllegalArgumentException("直连配方输入标签为空或没有可用堆栈");
        }
        // The multiplication is done in long so that a large product cannot overflow int. For
        // example, 16 prior combinations × 17 options = 272, which is over 256 and throws.
        if ((long) prior.size() * options.size() > MAX_INPUT_COMBINATIONS) {
            throw new IllegalArgumentException("直连配方输入组合超过 256");
        }
        List<List<RecipeSignatureInput>> expanded = new ArrayList<>();
        for (List<RecipeSignatureInput> inputs : prior) {
            for (RecipeSignatureInput option : options) {
                ArrayList<RecipeSignatureInput> next = new ArrayList<>(inputs);
                next.add(option);
                expanded.add(List.copyOf(next));
            }
        }
        return expanded;
    }

    @Override
    public boolean matches(RecipeInput input, Level level) {
        // RecipeInput only supplies item stacks, so a recipe that needs any fluid can never match
        // here.
        if (!fluidInputs.isEmpty()) {
            return false;
        }
        List<GenericStack> provided = new ArrayList<>();
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (!stack.isEmpty()) {
                provided.add(new GenericStack(AEItemKey.of(stack), stack.getCount()));
            }
        }
        // Matching requires the amounts per key to be equal exactly, so extra or missing items in
        // the input prevent a match even if every ingredient is present.
        Map<AEKey, Long> amounts = DirectProcessingStackSupport.stackAmounts(provided);
        return signatures().stream()
            .anyMatch(signature -> DirectProcessingStackSupport.signatureInputAmounts(signature.inputs()).equals(amounts));
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return getResultItem(registries);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Requires at least one grid cell per item input. For example, a 1×2 grid fits at most two
        // item inputs, and fluid inputs are not counted.
        return width * height >= itemInputs.size();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        // Returns an empty stack for a recipe that has only fluid outputs. Otherwise it returns a
        // copy of the first item output, and any other outputs are not reported here.
        return itemOutputs.isEmpty() ? ItemStack.EMPTY : itemOutputs.getFirst().copy();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // Only the item ingredients are listed. Their required counts and all fluid inputs are not
        // represented.
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (SizedIngredient input : itemInputs) {
            ingredients.add(input.ingredient());
        }
        return ingredients;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return DirectProcessingRecipeRegistration.PACK_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return DirectProcessingRecipeRegistration.PACK_RECIPE_TYPE.get();
    }

    /**
     * Exposes the two static codecs so that the registered serializer decodes through the same
     * validating constructor.
     */
    public static final class Serializer implements RecipeSerializer<DirectProcessingPackRecipe> {
        @Override
        public MapCodec<DirectProcessingPackRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, DirectProcessingPackRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
