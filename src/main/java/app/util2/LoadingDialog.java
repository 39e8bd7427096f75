/*
 * Builds a borderless, centred 100dp-square loading dialog from the dialogloading layout with a
 * preset tip text; the context passed in must be an Activity, since it is cast to one.
 */
package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltato.R;

public class LoadingDialog extends Dialog {
    private LinearLayout mRootView;
    private TextView tipView;
    private ProgressBar progressBar;
    private Activity owner = null;

    public LoadingDialog(Context context) {
        super(context, R.style.AppTheme);
        owner = (Activity) context;
        Activity activity =(Activity)context;
        mRootView =(LinearLayout) activity.getLayoutInflater().inflate(R.layout.dialogloading,null,false);
        tipView=mRootView.findViewById(R.id.tipTextView);
        progressBar=mRootView.findViewById(R.id.progressBar1);
        tipView.setText(R.string.ecu_loading);
        // The no-title feature must be requested before content is set, and onCreate sets the
        // content later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Adds 0.5 before truncating so the value rounds; for example 100dp at density 2.625 gives 263
     * pixels.
     */
    public int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // The back key can dismiss the dialog, but touches outside it cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setContentView(mRootView);
        window.setGravity(Gravity.CENTER);
        window.setLayout(dpToPx(getContext(),100.0f),dpToPx(getContext(),100.0f));
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
    }
}
