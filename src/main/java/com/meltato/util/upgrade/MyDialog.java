/*
 * Builds a centered custom dialog from an inflated layout and returns it ready to show. The nested
 * Builder collects a title, a message and up to two button texts with their listeners through
 * chained setters; create() then fills only the views whose text was set and gives each the font
 * named by the textfont string resource. It sizes the window from the screen width. A positive
 * click runs the caller's listener and then clears shared fields on EMAServer.
 */
package com.meltato.util.upgrade;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.processer.server.EMAServer;

public class MyDialog extends Dialog {
    /**
     * The theme goes straight to Dialog; create() always passes R.style.MyDialogStyle.
     */
    public MyDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Every field stays null until its setter is called, and create() skips any piece left null,
     * so those views keep whatever the layout defines.
     */
    public static class Builder {
        private Context context;
        private String message;
        private String title;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener
                positiveButtonClickListener,
                negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setPositiveButton(String positiveButtonText,
                DialogInterface.OnClickListener listener) {
            this.positiveButtonText = positiveButtonText;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText,
                DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Setters must be called before this. Each call inflates a fresh layout and returns a new
         * dialog, so one Builder can produce several independent dialogs.
         */
        public MyDialog create() {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);

            final MyDialog dialog = new MyDialog(context,
                    R.style.MyDialogStyle);

            // A throwaway LinearLayout is passed as parent with attachToRoot false so the XML
            // root's layout params can be resolved without attaching the view anywhere.
            View layout = inflater.inflate(R.layout.dialog,
                    new LinearLayout(context), false);
            DisplayMetrics metric = new DisplayMetrics();
            WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metric);

            // Both sizes derive from widthPixels, so height follows screen width, not height. For
            // example, a 1080 px wide screen gives 864 by 432.
            int width = (int) (metric.widthPixels * 0.8);
            int height = (int) (metric.widthPixels * 0.4);

            if (positiveButtonText != null) {
                Button OKButton = layout.findViewById(R.id.okButton);
                OKButton.setText(positiveButtonText);
                // The typeface is loaded from assets again for every view, using the file path
                // held in the textfont string resource.
                OKButton.setTypeface(Typeface.createFromAsset
                        (context.getResources().getAssets(),
                                context.getResources().getString(R.string.textfont)));

                // A click handler is attached only when both the text and the listener are set.
                // With text but no listener, this code gives the button no click handling.
                if (positiveButtonClickListener != null) {
                    OKButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The caller's listener runs before the EMAServer fields are reset, so
                            // it still sees the old values.
                            positiveButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_POSITIVE);

                            // 初始化标志
                            EMAServer.nowDate = "";
                            EMAServer.sharedECUFlag = "";
                            EMAServer.sharedECUList.clear();
                        }
                    });
                }
            }
            if (negativeButtonText != null) {
                Button CancelButton = layout.findViewById(R.id.cancelButton);
                CancelButton.setText(negativeButtonText);
                CancelButton.setTypeface(Typeface.createFromAsset
                        (context.getResources().getAssets(),
                                context.getResources().getString(R.string.textfont)));

                if (negativeButtonClickListener != null) {
                    CancelButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Unlike the positive button, a negative click leaves the EMAServer
                            // state untouched.
                            negativeButtonClickListener.onClick(dialog,
                                    DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            }
            if (message != null) {
                TextView msgTextView = layout.findViewById(R.id.myDialogMessage);
                msgTextView.setText(message);
                msgTextView.setTypeface(Typeface.createFromAsset
                        (context.getResources().getAssets(),
                                context.getResources().getString(R.string.textfont)));
            }
            if (title != null) {
                TextView titleTextView = layout.findViewById(R.id.myDialogTitle);
                titleTextView.setText(title);
                titleTextView.setTypeface(Typeface.createFromAsset
                        (context.getResources().getAssets(),
                                context.getResources().getString(R.string.textfont)));
            }
            // The window attributes are changed only after the content is set, so the computed
            // width and height override the sizes from the layout.
            dialog.setContentView(layout);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.CENTER);
            lp.width = width;
            lp.height = height;
            window.setAttributes(lp);
            return dialog;
        }
    }
}
