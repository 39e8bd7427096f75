/*
 * Shows a short toast for three message codes: 300 gives the network error string, 201 the no-data
 * string and 301 the timeout string. Any other code is ignored. Toasts use the application
 * instance as context, and they run on the looper thread the handler is bound to.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;

public class ErrorToastHandler extends Handler {
    /**
     * Binds to the looper of the thread that constructs the handler.
     */
    public ErrorToastHandler() {
        super();
    }

    public ErrorToastHandler(Callback callback) {
        super(callback);
    }

    public ErrorToastHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 300:
                //connection err
                Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.err_net_err), Toast.LENGTH_SHORT).show();
                break;
            case 201:
                Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.err_no_data), Toast.LENGTH_SHORT).show();
                break;
            case 301:
                //connection overtime
                Toast.makeText(BaseApplication.getInstance(), BaseApplication.getInstance().getString(R.string.err_net_timeout), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
