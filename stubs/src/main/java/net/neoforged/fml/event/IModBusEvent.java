// Stand-in for NeoForge's IModBusEvent: the real one cannot be had here.
package net.neoforged.fml.event;

/** Marks events that go to the mod's own bus rather than NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
