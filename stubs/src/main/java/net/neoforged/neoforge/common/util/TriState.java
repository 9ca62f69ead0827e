// Stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState: allow, deny, or leave it to the default.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE
}
