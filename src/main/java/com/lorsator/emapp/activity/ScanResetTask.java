/*
 * Timer task that clears a scan activity's lock when it fires, so camera frames are analyzed
 * again.
 */
package com.lorsator.emapp.activity;

import java.util.TimerTask;

class ScanResetTask extends TimerTask {
    final BatteryScanActivityNew activity;

    ScanResetTask(BatteryScanActivityNew activityNew) {
        this.activity = activityNew;
    }

    @Override
    public void run() {
        BatteryScanActivityNew.setScanLocked(activity, false);
    }
}
