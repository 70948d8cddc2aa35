// Stand-in für den Host (Minecraft): nur die Tastenart, die die Mod nennt.
package com.mojang.blaze3d.platform;

public final class InputConstants {

    public enum Type { KEYSYM }
}
