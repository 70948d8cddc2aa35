// Stand-in für den Host (Minecraft): Tastenbelegung mit gezählten Tastendrücken.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {

    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    /** Vom Host gerufen: zählt einen Druck, wenn die Taste so belegt ist. */
    public boolean press(int keyCode) {
        if (keyCode != this.keyCode) return false;
        clickCount++;
        return true;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
