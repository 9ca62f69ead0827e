/*
 * Converts imported JEI recipe signatures to and from JSON, resolving keys through the
 * registry-aware ops of the given lookup provider so that keys can be encoded and decoded. Writing
 * puts the type id, then the inputs and the outputs, each as a list of key and amount entries.
 * Parsing reads an array of such objects back into records whose signature names no machine. Any
 * failure during parsing reaches the caller as an IllegalArgumentException, so callers need to
 * catch only that one type.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

/**
 * One recipe imported from JEI: its recipe type and its signature, written as
 * {"type": id, "inputs": [{"key": key, "amount": n}], "outputs": [...]}.
 */
public record MachineRecipeImportedSignature(ResourceLocation recipeTypeId, RecipeSignature signature) {
    public JsonObject toJsonObject(HolderLookup.Provider registries) {
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        JsonObject json = new JsonObject();
        json.addProperty("type", recipeTypeId.toString());
        // Signature inputs are converted to generic stacks here, so inputs and outputs share one
        // writer and one entry layout.
        json.add("inputs", writeStacks(ops, DirectProcessingStackSupport.toGenericStacks(signature.inputs())));
        json.add("outputs", writeStacks(ops, signature.outputs()));
        return json;
    }

    /**
     * Reads a JSON array of signatures; malformed text, unknown keys or non-positive amounts throw
     * IllegalArgumentException.
     */
    public static List<MachineRecipeImportedSignature> parseJson(HolderLookup.Provider registries, String json) {
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        List<MachineRecipeImportedSignature> signatures = new ArrayList<>();
        try {
            // The top-level value has to be an array of objects; anything else throws a runtime
            // exception from Gson, which the catch below wraps.
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                JsonObject object = element.getAsJsonObject();
                List<GenericStack> outputs = readStacks(ops, object.getAsJsonArray("outputs"));
                List<GenericStack> inputs = readStacks(ops, object.getAsJsonArray("inputs"));
                // An empty or missing-member array never yields a signature: empty lists are
                // rejected here, and a missing member fails while its array is being read.
                if (inputs.isEmpty() || outputs.isEmpty()) {
                    throw new IllegalArgumentException("Imported signature without inputs or outputs");
                }
                // The machine is left null because imported signatures are matched against server
                // recipes only by shape.
                RecipeSignature signature = new RecipeSignature(null, DirectProcessingStackSupport.toSignatureInputs(inputs), outputs);
                signatures.add(new MachineRecipeImportedSignature(ResourceLocation.parse(object.get("type").getAsString()), signature));
            }
        } catch (RuntimeException malformed) {
            // IllegalArgumentExceptions raised by the amount, key and emptiness checks pass
            // through unchanged, and every other runtime failure is wrapped with its cause.
            throw malformed instanceof IllegalArgumentException illegal ? illegal
                    : new IllegalArgumentException("Malformed imported signatures", malformed);
        }
        // The returned list is unmodifiable.
        return List.copyOf(signatures);
    }

    private static JsonArray writeStacks(RegistryOps<JsonElement> ops, List<GenericStack> stacks) {
        JsonArray array = new JsonArray();
        for (GenericStack stack : stacks) {
            JsonObject entry = new JsonObject();
            // A key the codec cannot encode throws instead of leaving an entry without a key.
            entry.add("key", AEKey.CODEC.encodeStart(ops, stack.what()).getOrThrow());
            entry.addProperty("amount", stack.amount());
            array.add(entry);
        }
        return array;
    }

    private static List<GenericStack> readStacks(RegistryOps<JsonElement> ops, JsonArray array) {
        List<GenericStack> stacks = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject entry = element.getAsJsonObject();
            // An unknown or unreadable key becomes an IllegalArgumentException carrying the
            // codec's error message.
            AEKey key = AEKey.CODEC.parse(ops, entry.get("key")).getOrThrow(IllegalArgumentException::new);
            long amount = entry.get("amount").getAsLong();
            // Zero or negative amounts are rejected, so every stack that is read holds at least
            // one unit.
            if (amount <= 0L) {
                throw new IllegalArgumentException("Imported amount must be positive: " + amount);
            }
            stacks.add(new GenericStack(key, amount));
        }
        return stacks;
    }
}
