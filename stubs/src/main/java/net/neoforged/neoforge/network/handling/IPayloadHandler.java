// Stand-in for NeoForge's IPayloadHandler: the real one cannot be had here.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
