/*
 * Dialog with three option rows (method, ECU, string) and an OK button. Its view tree is inflated
 * and wired in the constructor, so the setters can fill in texts before the dialog is shown, and
 * onCreate only attaches that prebuilt root. Every click, including OK, goes through onClick,
 * which passes the view id to one listener; callers tell the rows apart by id.
 */
package app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;

/**
 * Options of the module page: method, ECU and string rows, each opening its own list, and an OK
 * button. Every click is reported with the clicked view's id; OK also closes the dialog.
 */
public class ComponentOptionsDialog extends Dialog implements View.OnClickListener {

    public interface OnOptionClickListener {
        void onOptionClick(int viewId);
    }

    /**
     * Inflated with no parent so that it can be handed to setContentView later, in onCreate.
     */
    private View root;
    private TextView methodText;
    private TextView ecuText;
    private TextView stringText;
    private View stringRow;
    private OnOptionClickListener listener;

    public ComponentOptionsDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    private void initViews() {
        root = View.inflate(getContext(), R.layout.dialog_component_options, null);
        methodText = root.findViewById(R.id.component_options_method);
        ecuText = root.findViewById(R.id.component_options_ecu);
        stringText = root.findViewById(R.id.component_options_string);
        // The clickable row container is kept so that setStringVisibility hides the whole row, not
        // just its text.
        stringRow = root.findViewById(R.id.component_options_string_out);
        root.findViewById(R.id.component_options_ok).setOnClickListener(this);
        root.findViewById(R.id.component_options_method_out).setOnClickListener(this);
        root.findViewById(R.id.component_options_ecu_out).setOnClickListener(this);
        stringRow.setOnClickListener(this);
    }

    public void setMethodText(String text) {
        methodText.setText(text);
    }

    /**
     * The ECU text is HTML (the ECU name comes in a font tag).
     */
    public void setEcuText(String html) {
        ecuText.setText(Html.fromHtml(html));
    }

    public void setStringText(String text) {
        stringText.setText(text);
    }

    public void setStringVisibility(int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE; GONE also frees the row's space in the
        // layout.
        stringRow.setVisibility(visibility);
    }

    public void setOnOptionClickListener(OnOptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // OK dismisses first and is still reported afterwards, so the listener receives the OK id
        // after the dialog has closed.
        if (v.getId() == R.id.component_options_ok) {
            dismiss();
        }
        if (listener != null) {
            listener.onOptionClick(v.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(root);
    }
}
