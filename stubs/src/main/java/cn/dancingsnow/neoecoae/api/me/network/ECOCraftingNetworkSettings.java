// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.network.ECOCraftingNetworkSettings: the NeoECOAE crafting
// settings of a grid, which NeoECOAE adds to AE2's crafting service. No setting is modelled here.
package cn.dancingsnow.neoecoae.api.me.network;

public interface ECOCraftingNetworkSettings {
}
