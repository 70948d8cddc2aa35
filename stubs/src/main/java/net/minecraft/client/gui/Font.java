// Stand-in für den Host (Minecraft): feste Breite je Zeichen statt echter Glyphen.
package net.minecraft.client.gui;

public class Font {

    public int width(String text) {
        return 6 * text.codePointCount(0, text.length());
    }
}
