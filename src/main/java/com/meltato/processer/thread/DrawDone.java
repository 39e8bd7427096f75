/*
 * Polls st.drawDoneflag every 5 ms for up to five seconds, then posts what 5 to
 * ModuleFragment.handler with "flag" set to 1 if drawing finished in time or 0 if the wait ran
 * out.
 */
package com.meltato.processer.thread;

import android.os.Bundle;
import android.os.Message;

import com.meltato.main.data.access.ModuleFragment;
import com.meltato.util.UITools.SeatTable;

public class DrawDone implements Runnable {
    private SeatTable st;

    public DrawDone(SeatTable st) {
        this.st = st;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        int flag=1;
        while(!st.drawDoneflag){
            if((System.currentTimeMillis() - startTime )  <= 5000 ){
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else{
                flag=0;
                break;
            }
        }
        Message message = Message.obtain();
        message.what = 5;
        Bundle bundleData = new Bundle();
        bundleData.putInt("flag",flag);
        message.setData(bundleData);
        ModuleFragment.handler.sendMessage(message);
    }
}
