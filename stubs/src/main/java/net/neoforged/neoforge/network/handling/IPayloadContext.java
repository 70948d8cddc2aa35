// Stand-in für den Host (NeoForge): reiht Arbeit für den Client-Thread ein.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadContext {

    void enqueueWork(Runnable work);
}
