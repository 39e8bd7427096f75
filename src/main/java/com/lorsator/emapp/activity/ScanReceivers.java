package com.lorsator.emapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * The Wi-Fi scan receivers a screen has registered that have not yet had their result: each one
 * releases itself after its first result, and the screen releases the rest when it is destroyed.
 */
final class ScanReceivers {
    private final Context context;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    ScanReceivers(Context context) {
        this.context = context;
    }

    synchronized void register(BroadcastReceiver receiver, IntentFilter filter) {
        // The registerReceiver overload that takes a flags argument exists only from API 26, so
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        receivers.add(receiver);
    }

    synchronized void release(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
        receivers.remove(receiver);
    }

    synchronized void releaseAll() {
        for (BroadcastReceiver receiver : receivers) {
            context.unregisterReceiver(receiver);
        }
        receivers.clear();
    }
}
