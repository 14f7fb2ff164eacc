// Stand-in for NeoForge's RegisterTicketControllersEvent: the real one cannot be had here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) { controllers.add(controller); }

    public List<TicketController> getControllers() { return controllers; }
}
