/*
 * Splits one machine recipe config import request into several smaller requests, one group per
 * recipe type, each carrying its signatures as a JSON array string. Signatures are grouped in the
 * order of the request's type ids, then packed into batches capped by encoded length and by count.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

public final class MachineRecipeImportBatches {
    /**
     * Limit on the length of a whole encoded batch, brackets and commas included.
     */
    private static final int MAX_JSON_CHARACTERS = 30000;
    private static final int SIGNATURES_PER_BATCH = 128;

    private MachineRecipeImportBatches() {
    }

    public static List<MachineRecipeConfigImportRequest> split(
            HolderLookup.Provider registries,
            MachineRecipeConfigImportRequest request
    ) {
        // Parses the request's own signature hints, then batches them through the overload below.
        return split(
                registries,
                request,
                MachineRecipeImportedSignature.parseJson(registries, request.signatureHintsJson())
        );
    }

    public static List<MachineRecipeConfigImportRequest> split(
            HolderLookup.Provider registries,
            MachineRecipeConfigImportRequest request,
            List<MachineRecipeImportedSignature> signaturesToImport
    ) {
        // A LinkedHashMap keeps batches in request type order; a type with no signatures still
        // yields one batch holding "[]".
        var signaturesByType = new LinkedHashMap<ResourceLocation, List<MachineRecipeImportedSignature>>();
        for (var type : request.recipeTypeIds()) {
            signaturesByType.put(type, new ArrayList<>());
        }
        for (var signature : signaturesToImport) {
            var signatures = signaturesByType.get(signature.recipeTypeId());
            // A signature whose type is not listed in the request rejects the whole split.
            if (signatures == null) {
                throw new IllegalArgumentException("导入签名的类型不在请求中");
            }
            signatures.add(signature);
        }

        var batches = new ArrayList<MachineRecipeConfigImportRequest>();
        for (var entry : signaturesByType.entrySet()) {
            var encoded = new ArrayList<String>();
            // Length starts at 2 for the brackets, and each signature adds its length plus one for
            // a comma. With three 10000-character signatures, after two the length is 20004, and
            // the third would reach 30005, so it starts a new batch.
            int length = 2;
            for (var signature : entry.getValue()) {
                var json = signature.toJsonObject(registries).toString();
                // A signature that cannot fit even alone in brackets fails rather than producing
                // an oversized batch.
                if (json.length() + 2 > MAX_JSON_CHARACTERS) {
                    throw new IllegalArgumentException("单个配方超过导入包大小限制: " + entry.getKey());
                }
                // A flush happens only if the batch is non-empty, so each batch holds at least one
                // signature; the 129th signature of a type always opens a new batch.
                if (!encoded.isEmpty()
                        && (length + json.length() + 1 > MAX_JSON_CHARACTERS
                        || encoded.size() >= SIGNATURES_PER_BATCH)) {
                    batches.add(batch(request, entry.getKey(), encoded));
                    encoded.clear();
                    length = 2;
                }
                encoded.add(json);
                length += json.length() + 1;
            }
            if (encoded.isEmpty() && !entry.getValue().isEmpty()) {
                continue;
            }
            batches.add(batch(request, entry.getKey(), encoded));
        }
        return List.copyOf(batches);
    }

    private static MachineRecipeConfigImportRequest batch(
            MachineRecipeConfigImportRequest source,
            ResourceLocation type,
            List<String> signatures
    ) {
        // Copies every field of the source except the type list, narrowed to this one type, and
        // the hints, replaced by the joined array.
        return new MachineRecipeConfigImportRequest(
                source.machineItemId(),
                source.machineBlockId(),
                List.of(type),
                source.defaultTicks(),
                source.ioMode(),
                source.keyTypes(),
                source.enabled(),
                "[" + String.join(",", signatures) + "]"
        );
    }
}
