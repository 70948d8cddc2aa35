// Stand-in für den Host (NeoForge): ein Client-Tick (20 je Sekunde).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {

    public static class Post extends ClientTickEvent {}
}
