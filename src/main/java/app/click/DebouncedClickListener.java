/*
 * Click listener that forwards only well-spaced taps to the subclass's onDebouncedClick.
 */
package app.click;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime=0;
    protected abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        // ignore a click within one second of the previous one
        if(SystemClock.uptimeMillis()-lastClickTime>0&&SystemClock.uptimeMillis()-lastClickTime<1000L){
            return ;
        }
        // Only accepted clicks update the time, so after an accept at 5000 ms, taps at 5600 and
        // 5900 are both dropped.
        lastClickTime=SystemClock.uptimeMillis();
        onDebouncedClick(v);
    }
}
