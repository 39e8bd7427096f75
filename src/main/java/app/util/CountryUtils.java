/*
 * Maps a country id to a display name using a country list read from a JSON asset and kept in a
 * static cache. getCountryName fills the cache through loadCountries on first use, then scans it
 * in order. The language setting picks the asset file at load time and, separately, which name
 * field each lookup returns.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.CountryPo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class CountryUtils {

    /**
     * Shared cache; empty means either not loaded yet or the last load failed, so the next call
     * tries the asset again.
     */
    final static List<CountryPo> COUNTRIES = new ArrayList<>();

    public static final String getCountryName(Context context, String countryId) {
        if (COUNTRIES.size() == 0) {
            loadCountries(context);
        }

        for (CountryPo item : COUNTRIES) {
            if (item.getCi().equals(countryId)) {

                return  BaseApplication.getLanguage().equals("zh_CN") ?  item.getCc() : item.getCe();
            }
        }

        // Returned when no entry's id equals countryId, which includes a null countryId.
        return  "--";

    }

    public static final List<CountryPo> loadCountries(Context context) {
        if (COUNTRIES.size() == 0) {
            try {
                String fileName = BaseApplication.getLanguage().equals("zh_CN") ?  "country_cn.json" : "country_en.json";

                InputStream in = context.getAssets().open(fileName);
                int size = in.available();
                byte[] buffer = new byte[size];
                in.read(buffer);
                in.close();
                String json = new String(buffer, "UTF-8");
                Gson gson = new Gson();
                COUNTRIES.addAll(gson.fromJson(json, new TypeToken<List<CountryPo>>() {}.getType()));
            } catch (Exception e) {
                Log.e("CountryUtils.getList", e.getMessage());
            }
        }

        return COUNTRIES;
    }


}
