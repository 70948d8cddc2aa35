// Stand-in für den Host (Minecraft-Client): nur der Zustand, den Mod und GameClient lesen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {

    private static Minecraft instance;

    /** Null, solange kein Spieler eingeloggt ist. */
    public LocalPlayer player;
    public final Options options = new Options();
    public final Font font = new Font();
    private final DebugOverlay debugOverlay = new DebugOverlay();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public DebugOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public static class Options {
        /** F1 */
        public boolean hideGui;
    }

    public static class DebugOverlay {
        /** F3 */
        public boolean shown;

        public boolean showDebugScreen() {
            return shown;
        }
    }
}
