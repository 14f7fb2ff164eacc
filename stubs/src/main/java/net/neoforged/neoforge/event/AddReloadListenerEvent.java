// Stand-in for NeoForge's AddReloadListenerEvent: the real one cannot be had here.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.neoforged.bus.api.Event;

/** Posted when data packs are (re)loaded; the listeners added here are then run over the data. */
public class AddReloadListenerEvent extends Event {
    private final List<SimpleJsonResourceReloadListener> listeners = new ArrayList<>();

    public void addListener(SimpleJsonResourceReloadListener listener) { listeners.add(listener); }

    public List<SimpleJsonResourceReloadListener> getListeners() { return listeners; }
}
