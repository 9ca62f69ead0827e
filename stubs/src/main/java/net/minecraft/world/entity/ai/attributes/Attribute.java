// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: a value of a living entity, such as its
// attack damage, that item modifiers change; the stand-in's items give no modifiers, so no attribute is made here.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
