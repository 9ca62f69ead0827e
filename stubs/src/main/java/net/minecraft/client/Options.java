// Stand-in for Minecraft's net.minecraft.client.Options: the client options the mod reads, at their defaults.
package net.minecraft.client;

public class Options {
    public boolean advancedItemTooltips;
    public String languageCode = "en_us";
}
