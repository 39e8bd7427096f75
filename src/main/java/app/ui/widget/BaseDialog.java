package app.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.meltato.R;

/**
 * Dialog whose layout is set when it is first shown; subclasses give the layout and bind their
 * views in setupViews, after setContentView.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(@NonNull Context context) {
        super(context, R.style.dialog_component_options);
    }

    protected abstract int getLayoutId();

    protected abstract void setupViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        setupViews();
    }
}
