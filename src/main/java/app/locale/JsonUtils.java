package app.locale;

import java.lang.reflect.Type;

import json.GsonHelper;
import json.GsonHelperBuilder;

/**
 * For json parsing
 */
public class JsonUtils {
    private static GsonHelper gson;

    /**
     * Built lazily on first use; synchronized so concurrent first calls share one instance.
     */
    private static synchronized GsonHelper getGson() {
        if (gson == null) {
            gson = new GsonHelperBuilder().configure().build();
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
