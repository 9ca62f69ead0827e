// Stand-in for Mekanism's mekanism.api.chemical.ChemicalStack: an amount of one chemical, named here by its id.
package mekanism.api.chemical;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class ChemicalStack {
    private final @Nullable ResourceLocation chemical;
    private final long amount;

    public ChemicalStack(@Nullable ResourceLocation chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return chemical == null || amount <= 0;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }
}
