// Stand-in for Minecraft's MutableText: content, style and appended siblings.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private static Map<String, String> lang;

    private final String content;
    private final boolean translatable;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String content, boolean translatable) {
        this.content = content;
        this.translatable = translatable;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    public List<class_2561> getSiblings() {
        return siblings;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(translatable ? translate(content) : content);
        for (class_2561 sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    // Translation keys resolve through the mod's en_us.json when one is on the class path.
    private static synchronized String translate(String key) {
        if (lang == null) {
            lang = new HashMap<>();
            try (InputStream in = class_5250.class.getResourceAsStream("/assets/migueleconomy/lang/en_us.json")) {
                if (in != null) {
                    JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    o.entrySet().forEach(e -> lang.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (Exception ignored) {
            }
        }
        return lang.getOrDefault(key, key);
    }

    @Override
    public String toString() {
        return getString();
    }
}
