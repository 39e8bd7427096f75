/*
 * Collects dialog options in fields, then build() inflates one layout and hides each section whose
 * option was never set. It wires every clickable part so the dialog closes before the caller's
 * listener runs. Colours are turned into colour values when their setter runs, not at build time.
 * Each build() call makes a new Dialog. The item and close-icon listeners are read from the fields
 * at click time, while the button listeners are fixed when build() runs.
 */
package app.util2;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;

import skin.support.content.res.SkinCompatResources;

/**
 * Builder of the app's alert dialog (layout dialog_builder): optional title, message, custom view
 * and item list, and up to three buttons. All setters return the builder; build() makes the
 * dialog, show() it.
 * <p>
 * Styles: none is the centred alert. "BOTTOM" puts the dialog at the bottom at full width (an
 * action list with a cancel button). "CONNECTECU" is the "not connected to the device" prompt:
 * it adds a close icon, which runs the dismiss listener.
 * <p>
 * A button or item click dismisses the dialog first, then runs its listener; a null listener only
 * dismisses. Colours are resource ids, or colour values when the flag says so.
 */
public class DialogBuilder {

    /**
     * Styles are compared with equals in build(); any other string, including null, gives the
     * centred default dialog.
     */
    public static final String STYLE_CONNECT_ECU = "CONNECTECU";
    public static final String STYLE_BOTTOM = "BOTTOM";

    private final Context context;
    private final String style;

    private CharSequence title;
    /**
     * Boxed so that null means the layout's own colour is kept.
     */
    private Integer titleColor;
    /**
     * Only a positive value is applied, so 0 (the default) keeps the layout's text size.
     */
    private int titleSize;
    private CharSequence message;
    private Integer messageColor;
    private Integer buttonColor;
    /**
     * Passed to Dialog.setCancelable in build(); false stops the back key from closing the dialog.
     */
    private boolean cancelable = true;
    /**
     * A null text hides that button; the text, not the listener, decides whether the button shows.
     */
    private String positiveText, negativeText, neutralText;
    private View.OnClickListener positiveListener, negativeListener, neutralListener;
    /**
     * Used only by the CONNECTECU close icon; in other styles it is never called.
     */
    private View.OnClickListener dismissListener;
    /**
     * A null array hides the list; an empty array still shows the list view, with no rows.
     */
    private String[] items;
    private AdapterView.OnItemClickListener itemClickListener;
    private View customView;

    public DialogBuilder(Context context) {
        this(context, null);
    }

    public DialogBuilder(Context context, String style) {
        this.context = context;
        this.style = style;
    }

    /**
     * With isColorValue true the int is used as a colour, e.g. (0xFF000000, true) stores black.
     * Otherwise it is a colour resource id looked up through the skin library, so the active
     * skin's colour is stored.
     */
    private int toColor(int color, boolean isColorValue) {
        return isColorValue ? color : SkinCompatResources.getColor(context, color);
    }

    // ---- title ----

    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public DialogBuilder setTitle(int titleRes) {
        // An int argument picks this overload, so any number passed here is looked up as a string
        // resource.
        return setTitle(context.getString(titleRes));
    }

    public DialogBuilder setTitleRes(int titleRes) {
        return setTitle(titleRes);
    }

    public DialogBuilder setTitleColor(int color, boolean isColorValue) {
        this.titleColor = toColor(color, isColorValue);
        return this;
    }

    /**
     * Title text size in sp.
     */
    public DialogBuilder setTitleSize(int sp) {
        this.titleSize = sp;
        return this;
    }

    /**
     * Sets the title size, not the message size.
     */
    public DialogBuilder setTextSize(int sp) {
        return setTitleSize(sp);
    }

    // ---- message ----

    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        return setMessage(context.getString(messageRes));
    }

    public DialogBuilder setMessageRes(int messageRes) {
        return setMessage(messageRes);
    }

    public DialogBuilder setContent(String message) {
        return setMessage(message);
    }

    public DialogBuilder setMessageColor(int color, boolean isColorValue) {
        this.messageColor = toColor(color, isColorValue);
        return this;
    }

    public DialogBuilder setContentColor(int color, boolean isColorValue) {
        return setMessageColor(color, isColorValue);
    }

    /**
     * Sets the message colour, not the title colour.
     */
    public DialogBuilder setTextColor(int color, boolean isColorValue) {
        return setMessageColor(color, isColorValue);
    }

    /**
     * One colour for all three buttons, applied in bindButton.
     */
    public DialogBuilder setButtonColor(int color, boolean isColorValue) {
        this.buttonColor = toColor(color, isColorValue);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    // ---- buttons ----

    /**
     * The confirm button; in the CONNECTECU prompt the "connect to the device" button.
     */
    public DialogBuilder setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    /**
     * setPositiveButton and all its aliases write the same two fields, so the last of these calls
     * wins.
     */
    public DialogBuilder setConfirmButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public DialogBuilder setFirstButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public DialogBuilder setAltButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public DialogBuilder setConnectButton(String text, View.OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    /**
     * The cancel button.
     */
    public DialogBuilder setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public DialogBuilder setCancelButton(String text, View.OnClickListener listener) {
        return setNegativeButton(text, listener);
    }

    /**
     * The third button; in the CONNECTECU prompt "search again".
     */
    public DialogBuilder setNeutralButton(String text, View.OnClickListener listener) {
        this.neutralText = text;
        this.neutralListener = listener;
        return this;
    }

    /**
     * Fills the neutral (third) slot, not the cancel button.
     */
    public DialogBuilder setSecondButton(String text, View.OnClickListener listener) {
        return setNeutralButton(text, listener);
    }

    /**
     * Runs after the close icon of the CONNECTECU prompt dismissed the dialog.
     */
    public DialogBuilder setDismissListener(View.OnClickListener listener) {
        this.dismissListener = listener;
        return this;
    }

    public DialogBuilder setCloseListener(View.OnClickListener listener) {
        return setDismissListener(listener);
    }

    /**
     * Stores the close-icon listener; cancelling the dialog with the back key does not call it.
     */
    public DialogBuilder setOnCancelListener(View.OnClickListener listener) {
        return setDismissListener(listener);
    }

    // ---- content ----

    public DialogBuilder setItems(String[] items, AdapterView.OnItemClickListener listener) {
        // The listener gets the position in this array and runs after the dialog has been
        // dismissed.
        this.items = items;
        this.itemClickListener = listener;
        return this;
    }

    /**
     * The view goes into the custom frame at full width and wrapped height; a view that already
     * has a parent makes addView throw.
     */
    public DialogBuilder setView(View view) {
        this.customView = view;
        return this;
    }

    // ---- build ----

    public Dialog build() {
        final Dialog dialog = new Dialog(context, R.style.dialog_component_options);
        View root = View.inflate(context, R.layout.dialog_builder, null);

        TextView titleView = root.findViewById(R.id.dialog_builder_title);
        // An empty title string still shows an empty title row; only null hides it.
        if (title != null) {
            titleView.setText(title);
            if (titleColor != null) titleView.setTextColor(titleColor);
            if (titleSize > 0) titleView.setTextSize(titleSize);
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView messageView = root.findViewById(R.id.dialog_builder_message);
        if (message != null) {
            messageView.setText(message);
            if (messageColor != null) messageView.setTextColor(messageColor);
        } else {
            messageView.setVisibility(View.GONE);
        }

        FrameLayout customFrame = root.findViewById(R.id.dialog_builder_custom);
        if (customView != null) {
            customFrame.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            customFrame.setVisibility(View.GONE);
        }

        ListView listView = root.findViewById(R.id.dialog_builder_list);
        if (items != null) {
            listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_dialog_builder, items));
            // Dismisses first so the listener runs with this dialog already closed, even when it
            // opens another one.
            listView.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(parent, view, position, id);
                }
            });
        } else {
            listView.setVisibility(View.GONE);
        }

        // Each slot is shown or hidden on its own, so any mix of the three buttons works.
        bindButton(dialog, root.findViewById(R.id.dialog_builder_positive), positiveText, positiveListener);
        bindButton(dialog, root.findViewById(R.id.dialog_builder_negative), negativeText, negativeListener);
        bindButton(dialog, root.findViewById(R.id.dialog_builder_neutral), neutralText, neutralListener);

        View closeView = root.findViewById(R.id.dialog_builder_close);
        // The close icon is only shown and wired for the CONNECTECU style; in every other style it
        // is hidden.
        if (STYLE_CONNECT_ECU.equals(style)) {
            closeView.setOnClickListener(v -> {
                dialog.dismiss();
                if (dismissListener != null) {
                    dismissListener.onClick(v);
                }
            });
        } else {
            closeView.setVisibility(View.GONE);
        }

        dialog.setContentView(root);
        dialog.setCancelable(cancelable);
        // Overrides the default centred, content-sized window with a full-width one on the bottom
        // edge.
        if (STYLE_BOTTOM.equals(style)) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * Same as build(): a new dialog each call.
     */
    public Dialog create() {
        return build();
    }

    /**
     * The listener is captured as the value it had when build() ran; later setter calls do not
     * change an already built dialog's buttons.
     */
    private void bindButton(final Dialog dialog, TextView button, String text, final View.OnClickListener listener) {
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        if (buttonColor != null) button.setTextColor(buttonColor);
        button.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }
}
