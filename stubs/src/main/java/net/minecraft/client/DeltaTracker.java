// Stand-in für den Host (Minecraft): Zeitanteil des Frames, von der Mod nicht gelesen.
package net.minecraft.client;

public interface DeltaTracker {

    DeltaTracker ZERO = new DeltaTracker() {};
}
