// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: a named value of a living entity,
// such as its attack damage.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;

    public Attribute(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }
}
