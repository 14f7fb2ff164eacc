// Stand-in for Mojang's InputConstants: the real library cannot be had here.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final int KEY_E = 69, KEY_H = 72;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
