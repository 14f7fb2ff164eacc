// Stand-in for Minecraft's FormattedCharSequence: the real game cannot be had here.
package net.minecraft.util;

/** One line of laid-out text; the stand-in keeps the plain text so that a drawn line can be read back. */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence forward(String text) { return () -> text; }
}
