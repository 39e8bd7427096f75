package com.meltato.util.menu;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical list layout of the ECU choosers.
 */
public class layoutManager extends LinearLayoutManager {

    public layoutManager(Context context) {
        super(context);
    }
}
