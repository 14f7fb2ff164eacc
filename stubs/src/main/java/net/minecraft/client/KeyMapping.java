// Stand-in for Minecraft's KeyMapping: the real game cannot be had here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    public static final String CATEGORY_MISC = "key.categories.misc";
    private final String name;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The launcher's key press: one queued click, as a press and release of the key gives. */
    public void press() {
        clickCount++;
    }
}
