/*
 * Posted to the main looper by PostCallback on a force-logout code; run() shows the response's
 * message as a short toast using the application context.
 */
package network;

import android.widget.Toast;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;

class PostToastRunnable implements Runnable {
    final PostCallback outer;
    final BaseData data;

    PostToastRunnable(PostCallback outer, BaseData data) {
        this.outer = outer;
        this.data = data;
    }

    @Override
    public void run() {
        Toast.makeText(BaseApplication.getAppContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
