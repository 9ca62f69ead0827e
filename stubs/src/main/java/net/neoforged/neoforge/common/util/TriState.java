// Stand-in for NeoForge's net.neoforged.neoforge.common.util.TriState: deny, or leave it to the default (allowing is
// never asked for here).
package net.neoforged.neoforge.common.util;

public enum TriState {
    DEFAULT, FALSE
}
