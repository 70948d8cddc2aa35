// Stand-in für den Host (Minecraft): der Spieler gibt seine Nachrichten als Text aus.
package net.minecraft.client.player;

import java.io.PrintStream;

import net.minecraft.network.chat.Component;

public class LocalPlayer {

    private final PrintStream out;

    public LocalPlayer(PrintStream out) {
        this.out = out;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        out.println((actionBar ? "[Aktionsleiste] " : "[Chat] ") + message.getString());
    }
}
