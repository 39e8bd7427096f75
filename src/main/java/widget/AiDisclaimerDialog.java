package widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.meltato.R;

import app.locale.PrefsUtils;

/**
 * Disclaimer of the AI system mode. Normally the user ticks the box and accepts, which stores
 * "AIModeDisclaimer" = true so it is not shown again on entry; back closes it without accepting.
 * asViewOnly() turns it into a read-only view whose button just closes it.
 */
public class AiDisclaimerDialog extends Dialog {

    private final View root;
    private final CheckBox agreeBox;
    private final Button okButton;
    private boolean viewOnly;

    public AiDisclaimerDialog(Activity activity) {
        super(activity, R.style.dialog_component_options);
        root = View.inflate(activity, R.layout.dialog_ai_disclaimer, null);
        agreeBox = root.findViewById(R.id.disclaimer_agree);
        okButton = root.findViewById(R.id.disclaimer_ok);
        agreeBox.setOnCheckedChangeListener((buttonView, isChecked) -> okButton.setEnabled(viewOnly || isChecked));
        okButton.setOnClickListener(v -> onOkClick());
        okButton.setEnabled(false);
    }

    private void onOkClick() {
        if (!viewOnly) {
            PrefsUtils.putBoolean("AIModeDisclaimer", true);
        }
        dismiss();
    }

    public AiDisclaimerDialog asViewOnly() {
        viewOnly = true;
        agreeBox.setVisibility(View.GONE);
        okButton.setEnabled(true);
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(root);
    }
}
