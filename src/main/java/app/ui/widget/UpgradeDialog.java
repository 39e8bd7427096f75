/*
 * Firmware notice whose fields are stored by chained setters and applied only in setupViews, which
 * BaseDialog runs from onCreate after setting the layout. The setters must therefore be called
 * before the dialog is first shown; later calls change the fields but not the views.
 */
package app.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.meltato.R;

/**
 * Device firmware notice. State 0: devices are upgrading (title and message). State 1: an upgrade
 * is available (title and the new version). The OK button closes it.
 */
public class UpgradeDialog extends BaseDialog {

    /**
     * Defaults to 0, so without setState the message layout is used.
     */
    private int state;
    private String titleText;
    private String message;
    private String version;

    public UpgradeDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_upgrade;
    }

    @Override
    protected void setupViews() {
        TextView titleView = findViewById(R.id.upgrade_title);
        TextView messageView = findViewById(R.id.upgrade_message);
        TextView versionView = findViewById(R.id.upgrade_version);
        titleView.setText(titleText);
        // Any state other than 0 takes the version branch; state 2, for example, shows the version
        // and hides the message.
        if (state == 0) {
            messageView.setText(message);
            versionView.setVisibility(View.GONE);
        } else {
            versionView.setText(version);
            messageView.setVisibility(View.GONE);
        }
        // OK only dismisses the dialog; nothing else is notified.
        findViewById(R.id.upgrade_ok).setOnClickListener(v -> dismiss());
    }

    public UpgradeDialog setState(int state) {
        this.state = state;
        return this;
    }

    public UpgradeDialog setType(int state) {
        return setState(state);
    }

    public UpgradeDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public UpgradeDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public UpgradeDialog setContent(String message) {
        return setMessage(message);
    }

    public UpgradeDialog setVersion(String version) {
        this.version = version;
        return this;
    }

    public UpgradeDialog setNewVersion(String version) {
        return setVersion(version);
    }
}
