/*
 * Hands a frame index to ModuleFragment's static handler as a Message, so the page moves to that
 * frame on the handler's thread.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.data.access.ModuleFragment;

/**
 * Moves the module page to another frame. typeMode 1 is a playback tick: ModuleFragment.handler
 * gets what 4 with "nowProgress".
 */
public class reflashModuleData implements Runnable {
    private int progress;
    private int typeMode;

    public reflashModuleData(int progress, int typeMode) {
        this.progress = progress;
        this.typeMode = typeMode;
    }

    @Override
    public void run() {
        // Only mode 1 posts; any other typeMode returns without sending anything.
        switch (typeMode) {
            case 1:
                Message message = Message.obtain();
                message.what = 4;
                Bundle bundleData = new Bundle();
                bundleData.putInt("nowProgress", progress);
                message.setData(bundleData);
                ModuleFragment.handler.sendMessage(message);
                break;
            default:
                break;
        }
    }
}
