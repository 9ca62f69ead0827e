// Stand-in for NeoForge's net.neoforged.neoforge.energy.IEnergyStorage: a block's energy buffer.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    /** Takes up to {@code toReceive}; returns what it took (or would take, when simulating). */
    int receiveEnergy(int toReceive, boolean simulate);
}
