/*
 * Builds a custom action bar: the constructor reads the barShowBack, barTitle, barNextNeeded and
 * barNextName XML attributes, inflates action_bar_by_ecu, wires the back icon, the next text and
 * the next image, then adds the inflated tree to this layout. A back tap either finishes the
 * hosting Activity or, after setBackOnclick(true), goes to the BackClickListener instead. The next
 * text and the next image each get a click handler that looks up its listener field at tap time,
 * so listeners may be set before or after the buttons are shown. The setters change the child
 * views directly.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.AppUtils;

import com.meltato.R;

public class ActionBarByEcu extends RelativeLayout implements View.OnClickListener {
    private ImageView backImageView, nextImageView, modeImageView;
    private TextView nextTextView, backTextView, titleView;
    private NextClickListener nextClickListener;
    private NextClickListener nextImageClickListener;
    private boolean nextNeeded = false;
    /**
     * Never read from attributes, so the constructor always starts with the next image hidden;
     * setNextNeedImageView(true) shows it later.
     */
    private boolean nextImageNeeded = false;
    private String nextName;
    private String title;
    private boolean showBack;
    /**
     * Checked only when backOnClick is false; setting it false stops the default back tap from
     * finishing the Activity.
     */
    private boolean canBack = true;

    private BackClickListener backClickListener;

    public void setBackOnclick(boolean backOnclick) {
        backOnClick = backOnclick;
    }

    /**
     * When true, a back tap skips finishing the Activity and calls backClickListener, and does
     * nothing if none is set.
     */
    private boolean backOnClick = false;


    public void setBackOnClickListener(BackClickListener backListener) {
        backClickListener = backListener;
    }

    public ActionBarByEcu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarByEcu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, com.lorsator.emapp.R.styleable.ActionBarByEcu, defStyleAttr, 0);

        // Missing booleans read as false and missing strings as null.
        showBack = typedArray.getBoolean(com.lorsator.emapp.R.styleable.ActionBarByEcu_barShowBack, false);
        title = typedArray.getString(com.lorsator.emapp.R.styleable.ActionBarByEcu_barTitle);
        nextNeeded = typedArray.getBoolean(com.lorsator.emapp.R.styleable.ActionBarByEcu_barNextNeeded, false);
        nextName = typedArray.getString(com.lorsator.emapp.R.styleable.ActionBarByEcu_barNextName);

        typedArray.recycle();

        // Inflated with no parent and added only at the end of the constructor, so every
        // findViewById below runs on this still detached tree.
        View view = RelativeLayout.inflate(context, R.layout.action_bar_by_ecu, null);
        titleView = view.findViewById(androidx.core.R.id.title);
        titleView.setText(title);
        modeImageView = view.findViewById(R.id.iv_mode);

        // The root view takes the height of the status bar
        View statusView = view.findViewById(R.id.root);
        ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
        // Set before addView, so the first layout pass already uses this height.
        layoutParams.height = AppUtils.getStatusBarHeight(context);

        backImageView = view.findViewById(R.id.back);
        nextTextView = view.findViewById(R.id.tv_next);
        backTextView = view.findViewById(R.id.tv_back);
        nextImageView = view.findViewById(R.id.iv_next);

        nextTextView.setText(nextName);

        // The back icon gets a click listener only when it is shown; a hidden icon can be brought
        // back later with setIvBack(true).
        if (showBack) {
            backImageView.setOnClickListener(this);

        } else {
            backImageView.setVisibility(GONE);
        }
        // Must run after titleView and nextTextView are found, because it changes the title
        // margins and the next text's listener.
        setNextNeed(nextNeeded);
        setNextNeedImageView(nextImageNeeded);

        addView(view);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon routes taps here; the next text and next image register their own
        // anonymous handlers.
        if (v == backImageView) {
            if (!backOnClick) {
                if (canBack) {
                    Context context = getContext();
                    // If the view's context is not an Activity, the tap does nothing.
                    if (context instanceof Activity)
                        ((Activity) context).finish();
                }
            } else {
                if (backClickListener != null) {
                    backClickListener.onClick(v);
                }

            }

        }
    }

    public void setBackText(String backString){
        backTextView.setText(backString);
    }

    public void setBackTextVisible(boolean isVisible) {
        backTextView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setCanBack(boolean canBack) {
        this.canBack = canBack;
    }

    /**
     * true shows the back icon and attaches the back handler, false hides it with GONE.
     */
    public void setIvBack(boolean isShowError) {
        if (isShowError) {
            if (backImageView != null) {
                backImageView.setVisibility(VISIBLE);
                backImageView.setOnClickListener(this);
            }
        } else {
            if (backImageView != null)
                backImageView.setVisibility(GONE);
        }
    }


    public void setNeedIvMode(boolean isShowError) {
        modeImageView.setVisibility(isShowError ? VISIBLE : GONE);
    }

    public void setNextImageView(int imageRes) {
        nextImageView.setImageResource(imageRes);
    }

    public void setNextImageViewOnClickListener(NextClickListener clickListener) {
        nextImageClickListener = clickListener;
    }

    public void setNextName(String name) {
        nextTextView.setText(name);
    }

    public void setNextName(int resId) {
        nextTextView.setText(resId);
    }

    /**
     * When the next text is shown, the title gets 250 raw pixels of margin on each side, so a
     * 1080-pixel-wide title area keeps 580 pixels for text; hiding it resets the margins to 0, and
     * requestLayout makes the change take effect.
     */
    public void setNextNeed(boolean need) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
        if (need) {
            params.setMargins(250, 0, 250, 0);
            titleView.requestLayout();
            nextTextView.setVisibility(VISIBLE);
            // A new handler is attached on each call with true; it reads nextClickListener at tap
            // time, so a listener set afterwards still receives taps.
            nextTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nextClickListener != null)
                        nextClickListener.onClick(v);
                }
            });
        } else {
            params.setMargins(0, 0, 0, 0);
            titleView.requestLayout();
            nextTextView.setVisibility(GONE);
        }

    }

    public void setNextNeedImageView(boolean need) {
        if (need) {
            nextImageView.setVisibility(VISIBLE);
            // Like the next text, this handler reads nextImageClickListener only when tapped.
            nextImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nextImageClickListener != null) {
                        nextImageClickListener.onClick(v);
                    }
                }
            });
        } else {
            nextImageView.setVisibility(GONE);
        }

    }

    public void setNextOnClickListener(NextClickListener clickListener) {
        nextClickListener = clickListener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }


    public interface NextClickListener {

        void onClick(View v);
    }

    /** Same listener as NextClickListener. */
    public interface OnNextClickListener extends NextClickListener {
    }

    public interface BackClickListener {

        void onClick(View v);
    }
}
