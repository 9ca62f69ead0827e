// Stand-in for AE2's appeng.api.implementations.blockentities.PatternContainerGroup: how a pattern container is
// listed in the pattern access terminal: its icon, name and tooltip.
package appeng.api.implementations.blockentities;

import appeng.api.stacks.AEItemKey;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record PatternContainerGroup(@Nullable AEItemKey icon, Component name, List<Component> tooltip) {
}
