/*
 * Shared JSON conversion through one default Gson instance, created on first use.
 */
package app.locale;

import java.lang.reflect.Type;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * For json parsing
 */
public class JsonUtils {
    private static Gson gson;

    /**
     * Synchronized so that concurrent first calls cannot build two instances; later calls reuse
     * the cached one.
     */
    private static synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }

    public static <T> T fromJson(String json, Type type) {
        return getGson().fromJson(json, type);
    }

    public static String toJson(Object src) {
        return getGson().toJson(src);
    }
}
