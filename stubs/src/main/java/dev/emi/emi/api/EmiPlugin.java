// Stand-in for EMI's dev.emi.emi.api.EmiPlugin: a plugin EMI calls to register what it adds.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
