/*
 * Draws the received stats each frame as a text box in the top-left corner: a gold title for the
 * phase and five white stat lines, the last one including the current session duration. The box
 * width follows the widest line and is recomputed on every call, and nothing is drawn while the
 * GUI is hidden or the debug screen is open.
 */
package de.melvelio.nnntracker.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Blendet die Stats oben links ins Spielbild ein. */
public class StatsHud {

    private static final int PADDING = 4;
    private static final int LINE_HEIGHT = 10;
    /**
     * ARGB colours; the background's alpha of 0x90 makes it translucent.
     */
    private static final int BG = 0x90000000;
    private static final int GOLD = 0xFFF5B43C;
    private static final int WHITE = 0xFFECE8F2;

    public static void render(GuiGraphics g, StatusChannel.Status s, long sessionStartMs) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;

        Font font = mc.font;
        String title = switch (s.phase()) {
            case "before" -> "NNN startet in " + s.daysUntil() + (s.daysUntil() == 1 ? " Tag" : " Tagen");
            case "running" -> "NNN Tag " + s.day() + "/" + s.total();
            default -> "NNN geschafft!";
        };

        // Elapsed milliseconds become whole seconds for the clock; 3,725,000 ms gives 3725 s,
        // shown as 1:02:05.
        String session = "Session " + Format.clock((System.currentTimeMillis() - sessionStartMs) / 1000);
        List<String> lines = List.of(
                "\u2620 " + Format.num(s.deaths()) + " Tode",
                "\u26CF " + Format.num(s.blocksBroken()) + " abgebaut · " + Format.num(s.blocksPlaced()) + " gesetzt",
                "\u279C " + Format.blocks(s.distanceCm()) + " gelaufen",
                "\u2694 " + Format.num(s.mobKills()) + " Mobs · " + Format.num(s.playerKills()) + " PvP",
                "\u23F1 " + Format.hours(s.playtime()) + " gesamt · " + session);

        int width = font.width(title);
        for (String l : lines) width = Math.max(width, font.width(l));
        // One line height per row including the title, plus padding above and below, minus one
        // pixel; with five lines that is 10 × 6 + 8 − 1 = 67 pixels.
        int height = LINE_HEIGHT * (lines.size() + 1) + PADDING * 2 - 1;

        int x = PADDING, y = PADDING;
        g.fill(x, y, x + width + PADDING * 2, y + height, BG);
        g.drawString(font, title, x + PADDING, y + PADDING, GOLD, true);
        for (int i = 0; i < lines.size(); i++) {
            // Row i sits i + 1 line heights below the top padding, since the title takes the first
            // row.
            g.drawString(font, lines.get(i), x + PADDING, y + PADDING + LINE_HEIGHT * (i + 1), WHITE, true);
        }
    }
}
