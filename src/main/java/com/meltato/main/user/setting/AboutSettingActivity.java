/*
 * Shows the about page: it loads the layout, gives eleven text views one font loaded from assets,
 * and puts a bold custom title into the action bar. One text view opens a fixed web address in the
 * device's browser. CloseActivity finishes the screen at most once and sets
 * SettingFragment.ClickFlag back to true, a static flag that this class shares with
 * SettingFragment.
 */
package com.meltato.main.user.setting;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.util.slideview.SwipeBackActivity;

/**
 * @description The class AboutSettingActivity for the about page
 *
 */
public class AboutSettingActivity extends SwipeBackActivity{

    /**
     * Starts true and is cleared on the first CloseActivity call, so repeated taps call finish()
     * and touch SettingFragment.ClickFlag only once.
     */
    private boolean closeFlag = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_setting);

		TextView textView = (TextView) findViewById(R.id.textView);
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		TextView textView3 = (TextView) findViewById(R.id.textView3);
		TextView textView4 = (TextView) findViewById(R.id.textView4);
		TextView textView5 = (TextView) findViewById(R.id.textView5);
		TextView textView6 = (TextView) findViewById(R.id.textView6);
		TextView textView7 = (TextView) findViewById(R.id.textView7);
		TextView textView8 = (TextView) findViewById(R.id.textView8);
		TextView textView9 = (TextView) findViewById(R.id.textView9);
		TextView textView10 = (TextView) findViewById(R.id.textView10);

		// The font file name comes from a string resource. The typeface is built once and reused
		// for every text view rather than loaded per view.
		Typeface myType = Typeface.createFromAsset(getResources()
				.getAssets(),
				getResources().getString(R.string.textfont2));
		textView.setTypeface(myType);
		textView1.setTypeface(myType);
		textView2.setTypeface(myType);
		textView3.setTypeface(myType);
		textView4.setTypeface(myType);
		textView5.setTypeface(myType);
		textView6.setTypeface(myType);
		textView7.setTypeface(myType);
		textView8.setTypeface(myType);
		textView9.setTypeface(myType);
		textView10.setTypeface(myType);

		// Runs after setContentView, because the action bar is set up once the window content
		// exists.
		this.initActionBar();

		textView8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an http Uri lets the system pick a browser, so no browser code
				// lives in this app.
				Uri uri = Uri.parse("http://www.company.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
		});
	}

    /**
     * Inflates the title layout without attaching it, sets the title text and bold font, and hands
     * the view to the action bar as its only content.
     */
    private void initActionBar() {
        // set custom to actionbar
        View actionBarCustomerView = getLayoutInflater().inflate(
                R.layout.customer_title3, (ViewGroup) findViewById(R.id.customer_title2),
                false);
        TextView actionBarCustomerText = (TextView) actionBarCustomerView
                .findViewById(R.id.head_center_text3);
        Typeface open = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.textfont));
        actionBarCustomerText.setTypeface(open, Typeface.BOLD);
        actionBarCustomerText.setText(getResources().getString(R.string.setting_about));

        // show the custom view in the actionbar
        ActionBar actionBar = getActionBar();
        // getActionBar() returns null when the window theme has no action bar; the custom title is
        // then skipped instead of crashing.
        if (actionBar != null) {
            ActionBar.LayoutParams param = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            // Passing only DISPLAY_SHOW_CUSTOM replaces all display options, so the default title
            // and home icon are hidden and only the custom view shows.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarCustomerView, param);
        }
    }
    
    /**
     * The public void (View) signature is the shape Android needs for a handler named in a
     * layout's onClick attribute.
     */
    public void CloseActivity(View v){
    	if(closeFlag){
    		this.finish();
    		closeFlag = false;
    		SettingFragment.ClickFlag = true;
    	}
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.w("Destroyed", "AboutSettingActivity is destroyed!");

    }

}
