// Stand-in für den Host (NeoForge): der Spiel-Bus, ein echter Bus aus net.neoforged:bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
