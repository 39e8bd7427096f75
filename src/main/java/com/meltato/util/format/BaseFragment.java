package com.meltato.util.format;

import android.app.Fragment;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the pages in MenuActivity. Each page is kept under its tag, so setVisibleToUser can
 * switch pages; the pages show or hide themselves in their setUserVisibleHint.
 */
public class BaseFragment extends Fragment {
    private static final Map<String, BaseFragment> fragments = new HashMap<String, BaseFragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments.put(getTag(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fragments.get(getTag()) == this) {
            fragments.remove(getTag());
        }
    }

    /**
     * Marks the page with this tag visible and every other page hidden.
     *
     * @param tag "HomeFragment", "PerformanceFragment", "SettingFragment" or "ModuleFragment"
     */
    public static void setVisibleToUser(String tag) {
        for (Map.Entry<String, BaseFragment> entry : fragments.entrySet()) {
            if (!entry.getKey().equals(tag)) {
                entry.getValue().setUserVisibleHint(false);
            }
        }
        fragments.get(tag).setUserVisibleHint(true);
    }
}
