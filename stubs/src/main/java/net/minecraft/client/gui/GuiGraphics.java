// Stand-in für den Host (Minecraft): zeichnet nicht, sondern schreibt auf, was es zeichnen würde.
package net.minecraft.client.gui;

import java.io.PrintStream;

public class GuiGraphics {

    private final PrintStream out;

    public GuiGraphics(PrintStream out) {
        this.out = out;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        out.printf("fill %d,%d-%d,%d #%08X%n", x1, y1, x2, y2, color);
    }

    public void drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        out.printf("text %d,%d #%08X %s%n", x, y, color, text);
    }
}
