// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: posted for the client dist.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
