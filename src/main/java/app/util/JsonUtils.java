package app.util;

import java.lang.reflect.Type;

import com.google.gson.Gson;

public class JsonUtils {
    private static Gson gson = null;

    /**
     * Creates one shared Gson on first use. It is synchronized so that concurrent first calls get
     * the same instance.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }

        return gson;
    }

    public static <T> T fromJson(String json, Class<T> classOfT){
        return getGson().fromJson(json, classOfT);
    }

    public static<T> T fromJson(String json, Type typeOfT){
        return getGson().fromJson(json, typeOfT);
    }

    public static String toJson(Object param){
        return getGson().toJson(param);
    }
}
