/*
 * A BaseDialog that shows caller-supplied HTML in a transparent web view and passes close-icon
 * taps to a DialogListener. setupViews reads htmlContent once, so setHtmlContent must be called
 * before setupViews runs.
 */
package app.ui.widget;

import app.click.DialogListener;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.meltato.R;

public class MaintenanceDialog extends BaseDialog {

    private String htmlContent;

    private DialogListener closeListener;

    public MaintenanceDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_maintenance;
    }

    @Override
    protected void setupViews() {
        // Null or empty content skips loading entirely.
        if (!TextUtils.isEmpty(htmlContent)) {
            com.lorsator.emapp.view.WebView webView = findViewById(R.id.web_view);
            // The dialog background shows through the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            //loadDataWithBaseURL加载html资源
            try {
                // Loads the string with an empty base URL as UTF-8 HTML; any exception is logged
                // and printed, not rethrown.
                webView.loadDataWithBaseURL("", htmlContent, "text/html", "utf-8", null);
            } catch (Exception e) {
                Log.i("twt", "error==" + e.getMessage());
                e.printStackTrace();
            }
        }

        ImageView closeImg = findViewById(R.id.iv_closed);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap only notifies the listener; the dialog is not dismissed here.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
    }


    /**
     * Returns this so the call can be chained.
     */
    public MaintenanceDialog setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
        return this;
    }

    public void setCloseListener(DialogListener closeListener) {
        this.closeListener = closeListener;
    }
}
