/*
 * Shows one labelled value card: the constructor reads the cardTitle, cardUnit and cardIcon
 * attributes of the CardIndexViewByEcu styleable, inflates card_index_from_ema_view into this view
 * and copies title and unit into its text views. The public setters then write straight to the
 * child views, and setValue fills the value text, which no attribute sets.
 */
package com.lorsator.emapp.ecuModel.myView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;

public class CardIndexViewFromEMA extends RelativeLayout {
    private TextView titleView;
    private TextView unitView;
    private TextView valueView;
    private LinearLayout totalLayout;
    private LinearLayout leftLayout;
    private String title;
    private String unit;
    private ImageView iconView;
    private Drawable icon;

    public CardIndexViewFromEMA(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);

    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                com.lorsator.emapp.R.styleable.CardIndexViewByEcu, defStyleAttr, 0);
        // cardName is not read here.
        unit = typedArray.getString(com.lorsator.emapp.R.styleable.CardIndexViewByEcu_cardUnit);
        title = typedArray.getString(com.lorsator.emapp.R.styleable.CardIndexViewByEcu_cardTitle);
        icon = typedArray.getDrawable(com.lorsator.emapp.R.styleable.CardIndexViewByEcu_cardIcon);
        typedArray.recycle();

        // attachToRoot true puts the layout's views under this view, which is why plain
        // findViewById works right after.
        LayoutInflater.from(getContext()).inflate(R.layout.card_index_from_ema_view, this, true);
        titleView = findViewById(R.id.card_index_view_title);
        unitView = findViewById(R.id.card_index_view_unit);
        iconView = findViewById(R.id.card_index_view_icon);
        valueView = findViewById(R.id.card_index_view_value);
        totalLayout = findViewById(R.id.linearLayout_total);
        leftLayout = findViewById(R.id.linearLayout_left);

        titleView.setText(title);
        unitView.setText(unit);
        // Without an icon attribute the icon keeps whatever visibility the layout gives it; with
        // one it is made visible.
        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon);

        }
    }

    /**
     * Values are in pixels, as View.setPadding expects.
     */
    public void setTotalPadding(int start, int top, int end, int bottom) {
        totalLayout.setPadding(start, top, end, bottom);

    }

    public void setLinearLayoutLeft(int gravity) {

        leftLayout.setGravity(gravity);
    }


    /**
     * Setters change only the text views; the title and unit fields keep their attribute values.
     */
    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setUnit(String unit) {
        this.unitView.setText(unit);
    }


    public void setValue(String value) {
        this.valueView.setText(value);
    }


}
