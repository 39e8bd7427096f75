/*
 * Title bar that inflates the action_bar layout, takes its title and back-button visibility from
 * the barTitle and barShowBack attributes, and sizes its inner root view to the status bar height.
 * The back button is hidden unless barShowBack is true. When it is shown, a click runs the
 * registered Action if one is set and otherwise finishes the hosting Activity.
 */
package com.lorsator.emapp.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

import app.click.Action;
import app.util.AppUtils;

public class ActionBar extends RelativeLayout implements View.OnClickListener {
    private final boolean showBack;
    private final String title;
    private final TextView titleView;
    private ImageView backButton;
    /**
     * Set through setActionBarListener; while it is null, the back button falls back to finishing
     * the Activity.
     */
    private Action listener;


    public ActionBar(Context context, AttributeSet attrs) {
       this(context, attrs, 0);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                com.lorsator.emapp.R.styleable.ActionBarView,
                defStyleAttr, 0);

        showBack = a.getBoolean(com.lorsator.emapp.R.styleable.ActionBarView_barShowBack, false);
        title = a.getString(com.lorsator.emapp.R.styleable.ActionBarView_barTitle);
        a.recycle();

        // Inflated without a parent and then added as this view's child at the end of the
        // constructor.
        View root = RelativeLayout.inflate(context, R.layout.action_bar,null);
        titleView = root.findViewById(R.id.title);
        titleView.setText(title);

        View rootView = root.findViewById(R.id.root);
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        // The view with id root takes the status bar height reported by AppUtils.
        lp.height = AppUtils.getStatusBarHeight(context);

        backButton = root.findViewById(R.id.back);
        if (showBack) {
            backButton.setOnClickListener(this);
        } else {
            backButton.setVisibility(View.GONE);
        }

        addView(root);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        // A registered Action replaces the default finish; with no Action and a non-Activity
        // context, the click does nothing.
        if (listener != null) {
            listener.execute();
        } else if (context instanceof Activity){
            ((Activity) context).finish();
        }
    }

    public void setActionBarListener(Action listener) {
        this.listener = listener;
    }

    public void setTitle(String t) {
        // Only the shown text changes; the title field keeps the value read from XML.
        titleView.setText(t);
    }
}
