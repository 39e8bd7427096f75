package app.util;

import java.lang.reflect.Type;

import l6.e_2;

public class JsonUtils {
    private static e_2 gson = null;

    /**
     * Creates one shared e_2 on first use. It is synchronized so that concurrent first calls get
     * the same instance.
     */
    public static synchronized e_2 getGson() {
        if (gson == null) {
            gson = new e_2();
        }

        return gson;
    }

    public static <T> T fromJson(String json, Class<T> classOfT){
        return getGson().i(json, classOfT);
    }

    public static<T> T fromJson(String json, Type typeOfT){
        return getGson().j(json, typeOfT);
    }

    public static String toJson(Object param){
        return getGson().r(param);
    }
}
