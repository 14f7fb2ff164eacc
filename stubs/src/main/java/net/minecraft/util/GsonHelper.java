// Stand-in for Minecraft's GsonHelper: the real game cannot be had here.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject convertToJsonObject(JsonElement json, String name) {
        if (json.isJsonObject()) return json.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + json);
    }

    private static JsonPrimitive primitive(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null) throw new JsonSyntaxException("Missing " + key + ", expected to find a value");
        if (!element.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a primitive, was " + element);
        return element.getAsJsonPrimitive();
    }

    public static String getAsString(JsonObject json, String key) {
        JsonPrimitive p = primitive(json, key);
        if (!p.isString() && !p.isNumber() && !p.isBoolean()) throw new JsonSyntaxException("Expected " + key + " to be a string");
        return p.getAsString();
    }

    public static String getAsString(JsonObject json, String key, String fallback) { return json.has(key) ? getAsString(json, key) : fallback; }

    public static int getAsInt(JsonObject json, String key, int fallback) {
        if (!json.has(key)) return fallback;
        JsonPrimitive p = primitive(json, key);
        if (!p.isNumber()) throw new JsonSyntaxException("Expected " + key + " to be an int, was " + p);
        return p.getAsInt();
    }

    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) {
        if (!json.has(key)) return fallback;
        JsonPrimitive p = primitive(json, key);
        // Only a JSON boolean passes here, unlike Minecraft's GsonHelper, which reads any
        // primitive with getAsBoolean and so also accepts a string such as "true".
        if (!p.isBoolean()) throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + p);
        return p.getAsBoolean();
    }
}
