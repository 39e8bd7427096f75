/*
 * Works out the benefit of four stored energy totals (all, year, month and day) at a rate the user
 * types in. onCreate reads the totals from the "EMAAppUserInfo" preferences into the second-column
 * views. A tap on the button or the Enter key runs calculateData, which reads those views back,
 * computes four results and posts them as message 1 to the static UpdateCalculatorUI handler. The
 * handler writes the results into the third-column views. Views, context and values sit in static
 * fields so that the static handler class can reach them without holding the activity. onCreate
 * must set context and perference before initView, and must build the action bar before it posts
 * message 2.
 */
package com.meltato.main.user.setting;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.slideview.SwipeBackActivity;

import java.lang.ref.WeakReference;

/**
 * @description The class CalculatorSettingActivity for calculate the benefit
 *
 */
public class CalculatorSettingActivity extends SwipeBackActivity{
	/**
	 * Set in onCreate and read by the handler to reach the window service.
	 */
	protected static Context context;
	/**
	 * Rate text taken from the edit field on each calculation and passed to every
	 * CalculatorBenefits call.
	 */
	protected static String rate;
	/**
	 * Public and static so code outside the activity can post messages to it. It is replaced by a
	 * new handler each time onCreate runs.
	 */
	public static UpdateCalculatorUI handler;
	protected static TextView set_calc_four_second;
	protected static TextView set_calc_three_second;
	protected static TextView set_calc_two_second;
	protected static TextView set_calc_one_second;
	/**
	 * Guards CloseActivity so finish() and the SettingFragment.ClickFlag update happen only once.
	 */
	private boolean closeFlag = true;
	private static TextView set_calc_four_third;
	private static TextView set_calc_three_third;
	private static TextView set_calc_two_third;
	private static TextView set_calc_one_third;
	private static EditText editText;
	private static SharedPreferences perference;
	/**
	 * These four fields hold the parsed inputs inside calculateData, and the handler then
	 * overwrites them with the results from message 1.
	 */
	private static String allEnergyVal;
	private static String yearEnergyVal;
	private static String monthEnergyVal;
	private static String dayEnergyVal;
	/**
	 * Back button and title from the action bar view. Message 2 measures both to decide where the
	 * title goes.
	 */
	private static LinearLayout back;
	private static TextView actionBarCustomerText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calculator_setting);
		// Must be set before the preferences are opened, because the preferences are read through
		// it.
		context = this;
		this.initActionBar();
		perference = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
		// Runs after perference is set, because it reads the four energy totals from it.
		initView();
		// The handler has no explicit Looper, so it uses the main thread's. Message 2 is queued
		// instead of run inline, so the title check happens after onCreate returns.
		handler = new UpdateCalculatorUI(this);
		Message msg = Message.obtain();
		msg.what = 2;
		handler.sendMessage(msg);
		
		
	}
	
	private void initActionBar() {
        // set custom to actionbar
        View actionBarCustomerView = getLayoutInflater().inflate(
                R.layout.customer_title3, (ViewGroup) findViewById(R.id.customer_title2),
                false);
        // Kept in a static field so the handler can read its width for the title layout check.
        back = (LinearLayout) actionBarCustomerView.findViewById(R.id.back);
        actionBarCustomerText = (TextView) actionBarCustomerView
                .findViewById(R.id.head_center_text3);
        Typeface open = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.textfont));
        actionBarCustomerText.setTypeface(open, Typeface.BOLD);
        actionBarCustomerText.setText(getResources().getString(R.string.setting_calculator));

        // show the custom view in the actionbar
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBar.LayoutParams param = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(actionBarCustomerView, param);
        }
    }
	
	/**
	 * Same single-use close guard as on the other setting screens.
	 */
	public void CloseActivity(View v){
		if(closeFlag){
    		this.finish();
    		closeFlag = false;
    		SettingFragment.ClickFlag = true;
    	}
	}
	
	/**
	 * function：init views of this activity
	 */
	private void initView(){
		// The second-column views show the stored totals and are also the input that calculateData
		// reads back.
		CalculatorSettingActivity.set_calc_four_second = (TextView) findViewById(R.id.set_calc_four_second);
		CalculatorSettingActivity.set_calc_three_second = (TextView) findViewById(R.id.set_calc_three_second);
		CalculatorSettingActivity.set_calc_two_second = (TextView) findViewById(R.id.set_calc_two_second);
		CalculatorSettingActivity.set_calc_one_second = (TextView) findViewById(R.id.set_calc_one_second);
		
		set_calc_four_third = (TextView) findViewById(R.id.set_calc_four_third);
		set_calc_three_third = (TextView) findViewById(R.id.set_calc_three_third);
		set_calc_two_third = (TextView) findViewById(R.id.set_calc_two_third);
		set_calc_one_third = (TextView) findViewById(R.id.set_calc_one_third);

		editText = (EditText) findViewById(R.id.editText);
		Button button = (Button) findViewById(R.id.button);	
		
		
        // Two fonts from assets: textfont2 for the rate input, textfont for the value columns and
        // the button.
        Typeface myType2 = Typeface.createFromAsset(getResources()
                .getAssets(),
                this.getResources().getString(R.string.textfont2));
        Typeface myType1 = Typeface.createFromAsset(getResources()
                .getAssets(),
                this.getResources().getString(R.string.textfont));
    	editText.setTypeface(myType2);
    	set_calc_four_second.setTypeface(myType1);
    	set_calc_three_second.setTypeface(myType1);
    	set_calc_two_second.setTypeface(myType1);
    	set_calc_one_second.setTypeface(myType1);
    	set_calc_four_third.setTypeface(myType1);
    	set_calc_three_third.setTypeface(myType1);
    	set_calc_two_third.setTypeface(myType1);
    	set_calc_one_third.setTypeface(myType1);
    	button.setTypeface(myType1);
    	
		
		// Each missing key yields null, which is passed straight on to KeepTwoDemicals.
		String sharedKeyAllEnergy = perference.getString("AllEnergy", null);
		String sharedKeyYearEnergy = perference.getString("YearEnergy", null);
		String sharedKeyMonthEnergy = perference.getString("MonthEnergy", null);
		String sharedKeyDayEnergy = perference.getString("DayEnergy", null);

		set_calc_four_second.setText(BaseUtilClass.KeepTwoDemicals(sharedKeyAllEnergy));
		set_calc_three_second.setText(BaseUtilClass.KeepTwoDemicals(sharedKeyYearEnergy));
		set_calc_two_second.setText(BaseUtilClass.KeepTwoDemicals(sharedKeyMonthEnergy));
		set_calc_one_second.setText(BaseUtilClass.KeepTwoDemicals(sharedKeyDayEnergy));
		
    	button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				calculateData();
			}
    	});
    	
    	// Enter in the rate field starts the same calculation as the button.
    	editText.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isClick = false;
				switch(keyCode){
				case KeyEvent.KEYCODE_ENTER:
					calculateData();
					isClick = true;
					break;
				default:
					break;
				}
				// Returns true only for Enter, which consumes that key so the EditText does not
				// handle it. Other keys return false and keep their normal behaviour.
				return isClick;
			}
    		
    	});
 
    }

	/**
	 * function：calculate the benefits of the energy data
	 */
	private void calculateData() {
		// peekDecorView returns null if the window's decor has not been created. The keyboard is
		// hidden only when a window token is available.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// checkEnergy normalizes the typed rate text before it is used in the benefit
		// calculations.
		rate = BaseUtilClass.checkEnergy(editText.getText());

		// The totals are read from the displayed text rather than from preferences, so they go
		// through KeepTwoDemicals and then checkEnergy.
		allEnergyVal = BaseUtilClass.checkEnergy(set_calc_four_second.getText());
		yearEnergyVal = BaseUtilClass.checkEnergy(set_calc_three_second.getText());
		monthEnergyVal = BaseUtilClass.checkEnergy(set_calc_two_second.getText());
		dayEnergyVal = BaseUtilClass.checkEnergy(set_calc_one_second.getText());

		// The results travel in a Bundle under the same four key names the preferences use. The
		// handler reads them back by those keys.
		Message msg = Message.obtain();
		msg.what = 1;
		Bundle bundle = new Bundle();
		bundle.putString("AllEnergy", BaseUtilClass.CalculatorBenefits(allEnergyVal, rate));
		bundle.putString("YearEnergy", BaseUtilClass.CalculatorBenefits(yearEnergyVal, rate));
		bundle.putString("MonthEnergy", BaseUtilClass.CalculatorBenefits(monthEnergyVal, rate));
		bundle.putString("DayEnergy", BaseUtilClass.CalculatorBenefits(dayEnergyVal, rate));
		msg.setData(bundle);
		handler.sendMessage(msg);

	}
	
    /**
     * The calculator benefits for different statistics
     * 
     */
    public static class UpdateCalculatorUI extends Handler{
    	/**
    	 * A weak reference lets the activity be collected even while messages are still queued.
    	 * Views are still reached through the static fields.
    	 */
    	WeakReference<CalculatorSettingActivity> mActivityReference;
    	
    	public UpdateCalculatorUI(CalculatorSettingActivity activity){
    		mActivityReference = new WeakReference<CalculatorSettingActivity>(activity);
    	}
    	
    	@Override
    	public void handleMessage(Message msg){
    		// Once the activity is gone, every message is dropped after logging, so no stale views
    		// are updated.
    		if(null == mActivityReference || null == mActivityReference.get()){
    			Log.w("outer","CalculatorSettingActivity is finished");
    			return;
    		}
    		switch(msg.what){
				// Resets the rate input and sets all four result views to "0".
				case 0:
					editText.setText("");
					set_calc_four_third.setText("0");
					set_calc_three_third.setText("0");
					set_calc_two_third.setText("0");
					set_calc_one_third.setText("0");
					break;
				// Copies the four computed benefits into the static fields, then shows each
				// through unitConversion in the third column.
				case 1:
					Bundle bundle = msg.getData();
					allEnergyVal = (String) bundle.get("AllEnergy");
					yearEnergyVal = (String) bundle.get("YearEnergy");
					monthEnergyVal = (String) bundle.get("MonthEnergy");
					dayEnergyVal = (String) bundle.get("DayEnergy");
					set_calc_four_third.setText(BaseUtilClass.unitConversion(allEnergyVal));
					set_calc_three_third.setText(BaseUtilClass.unitConversion(yearEnergyVal));
					set_calc_two_third.setText(BaseUtilClass.unitConversion(monthEnergyVal));
					set_calc_one_third.setText(BaseUtilClass.unitConversion(dayEnergyVal));
		    		
					break;
				// Measures the back button, half the title and half the screen width to decide
				// whether a centred title would run under the back button.
				case 2:
					// keep the title right of the back button when it would overlap
					int backWidth, halfTitleWidth;
			  		Display display;
			  		DisplayMetrics metric;
			  		WindowManager windowManager;
			  		
			  		// getWidth() is 0 for a view that has not been laid out. With both widths at 0
			  		// the sum cannot exceed half the screen, so the title stays centred.
			  		backWidth = back.getWidth();
			  		halfTitleWidth = actionBarCustomerText.getWidth()/2;
			  		
			  		
			  		metric = new DisplayMetrics();
			  		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			  		display = windowManager.getDefaultDisplay();
			  		display.getMetrics(metric);

			  		int halfScreenWidth = metric.widthPixels/2;
			  		
			  		// Example: back 120 px, title 400 px (half 200), screen 600 px (half 300).
			  		// 320 > 300, so the title is moved right of back.
			  		if(backWidth + halfTitleWidth > halfScreenWidth){
			  			// The cast requires the title's parent to be a RelativeLayout. Adding
			  			// RIGHT_OF back keeps its other rules and only pushes it past the button.
			  			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) actionBarCustomerText.getLayoutParams();
			  			layoutParams.addRule(RelativeLayout.RIGHT_OF,R.id.back);
			  			actionBarCustomerText.setLayoutParams(layoutParams);

			  		}
					break;
				default:
					break;
    		}
    	}
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.w("Destroyed", "CalculatorSettingActivity is destroyed!");

    }

}
