// Stand-in für den Host (Minecraft): übersetzbarer Text aus der geladenen Sprachdatei.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public final class Component {

    /** Schlüssel → Text, vom Host aus den Sprachdateien der Mods gefüllt. */
    public static final Map<String, String> LANGUAGE = new HashMap<>();

    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    /** Der Schlüssel selbst, wenn keine Sprachdatei ihn hat. */
    public String getString() {
        return LANGUAGE.getOrDefault(key, key);
    }
}
