// Stand-in für den Host (NeoForge): behandelt ein empfangenes Paket.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {

    void handle(T payload, IPayloadContext context);
}
