/*
 * Builds and shows a DataDialog through chained calls: create, setData, setCallback, then show.
 * show adapts the dialog's ToggleListener to the ResultCallback, so closing the dialog by back
 * press or outside touch ends in callback.onResult(true).
 */
package app.util;

import android.app.Dialog;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

class DialogBuilder {
    private Context context;
    private LinkedHashMap<String, String> values;
    private List<String> keys;
    private ResultCallback callback;

    private DialogBuilder(Context context) {
        this.context = context;
    }

    public static DialogBuilder create(Context context) {
        return new DialogBuilder(context);
    }

    DialogBuilder setData(LinkedHashMap<String, String> values, List<String> keys) {
        this.values = values;
        this.keys = keys;
        return this;
    }

    /**
     * Must be called before the dialog is closed, since the wrapper in show calls callback without
     * a null check.
     */
    public DialogBuilder setCallback(ResultCallback callback) {
        this.callback = callback;
        return  this;
    }

    public void show() {
        Dialog dialog = new DataDialog(context, values, keys, new DataDialog.ToggleListener() {
            @Override
            public void onToggle(boolean toggle) {
                callback.onResult(toggle);
            }
        });
        // Set before show; the dialog's onCreate, run during show, then turns on cancel on outside
        // touch.
        dialog.setCancelable(false);
        dialog.show();
    }

    /***************************LISTENER***************************/
    public interface ResultCallback {
        void onResult(boolean toggle);
    }
}
