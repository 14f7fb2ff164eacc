// Stand-in for Minecraft's Component: the real game cannot be had here.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A text: literal or translatable (resolved through Language), with appended siblings and formatting kept as data. */
public class Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private final String text;
    private final String translateKey;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private final List<ChatFormatting> style = new ArrayList<>();

    private Component(String text, String translateKey, Object[] args) {
        this.text = text;
        this.translateKey = translateKey;
        this.args = args;
    }

    public static Component literal(String text) { return new Component(text, null, new Object[0]); }
    public static Component empty() { return literal(""); }
    public static Component translatable(String key, Object... args) { return new Component(null, key, args); }
    public static Component translatableWithFallback(String key, String fallback, Object... args) { return new Component(fallback, key, args); }

    public Component append(Component sibling) { siblings.add(sibling); return this; }

    public Component withStyle(ChatFormatting... formats) {
        Collections.addAll(style, formats);
        return this;
    }

    public Component copy() {
        Component copy = new Component(text, translateKey, args);
        copy.siblings.addAll(siblings);
        copy.style.addAll(style);
        return copy;
    }

    /** The plain text, own content first then each sibling. */
    public String getString() {
        StringBuilder out = new StringBuilder(translateKey == null ? text : format(Language.getOrDefault(translateKey, text == null ? translateKey : text)));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String format(String pattern) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            // %d is filled like %s here; the game accepts only %s and %%, and any other conversion
            // makes it show the pattern unformatted.
            if (m.group(2).equals("%")) value = "%";
            else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An out-of-range index gives an empty string here; the game instead shows the
                // whole translated text unformatted.
                Object arg = index < args.length ? args[index] : "";
                value = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override public String toString() { return getString(); }
}
