/*
 * Loads one language's strings from a JSON resource on the classpath into a static map, and
 * answers lookups from that map. get and formatNamed read whatever the latest init stored, so
 * before the first init every key gives null. The language comes from the loaded mod config when
 * there is one, otherwise from the server config. A missing resource leaves an empty map, while a
 * read error stops with a RuntimeException.
 */
package com.velvobex.i18n;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvobex.config.ConfigManager;
import com.velvobex.config.ServerConfigManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Translations from assets/velvobex/lang/<language>.json, in the language the loaded config
 * names. An unknown key gives null, and every caller falls back on its own text.
 */
public class I18n {
    private static Map<String, String> TRANSLATIONS = new HashMap<>();

    public static void init() {
        ConfigManager.ModConfig config = ConfigManager.getConfig();
        String language = config != null ? config.language : ServerConfigManager.getLanguage();
        String path = "/assets/velvobex/lang/" + language + ".json";
        try (InputStream in = I18n.class.getResourceAsStream(path)) {
            if (in == null) {
                System.err.println("[VelvoBex] Translation file not found: " + path);
                TRANSLATIONS = new HashMap<>();
                return;
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // The map is replaced, not merged, so a later init with another language drops the
                // earlier language's keys.
                TRANSLATIONS = new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load translations " + path, e);
        }
    }

    public static String get(String key) {
        return TRANSLATIONS.get(key);
    }

    /** Fills each {name} placeholder of the translation from the map. */
    public static String formatNamed(String key, Map<String, String> replacements) {
        String text = get(key);
        if (text == null) {
            return null;
        }
        // Every occurrence of each placeholder is replaced: the template '{a} and {a}' with a=x
        // gives 'x and x'. Placeholders not in the map stay as written.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return text;
    }
}
