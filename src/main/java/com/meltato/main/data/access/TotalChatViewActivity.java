/*
 * Shows a chart page from the bundled HTML assets in a full-screen web view and picks the page by
 * the stored "defaultLanguage" preference. When the page has finished loading, it calls a
 * JavaScript chart function with the time, power and height values taken from the launching
 * intent. The web view is kept in a static field so that the static initData can reach it. Closing
 * or going back clears that field before finishing, and the page-finished callback checks it for
 * null before drawing.
 */
package com.meltato.main.data.access;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.meltato.R;
import com.meltato.util.format.BaseActivity;
import com.meltato.util.upgrade.MyWebView;

/**
 * the activity of a full screen view of chat
 *
 */
public class TotalChatViewActivity extends BaseActivity {
	/**
	 * Static so the static initData can use it; it is set in onCreate and set to null by the close
	 * button and by back.
	 */
	private static MyWebView chatTotalview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_popup_view);
		chatTotalview = (MyWebView)findViewById(R.id.chatTotalview);
		// The whole-document draw call exists only from Lollipop on, so it is guarded by the SDK
		// check; it makes the view render the entire page rather than just its visible part.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			chatTotalview.enableSlowWholeDocumentDraw();
			chatTotalview.setRotation(0f);
		}
		Button closeButton = (Button)findViewById(R.id.closeButton);
		chatTotalview.getSettings().setJavaScriptEnabled(true);
		SharedPreferences preferences=getSharedPreferences("EMAAppUserInfo",MODE_PRIVATE);
		String language=preferences.getString("defaultLanguage", "en");
		Log.w("lan",language);
		// Only "en" and "zh" have their own pages; any other stored value, or the "en" default, is
		// covered: unknown values load the French page.
		if(language.equals("en")){
			chatTotalview.loadUrl("file:///android_asset/chart.html");
		}else if(language.equals("zh")){
			chatTotalview.loadUrl("file:///android_asset/chart_zh_CN.html");
		}else{
			chatTotalview.loadUrl("file:///android_asset/chart_fr_FR.html");
		}
		Intent intent = getIntent();
		final String power = intent.getStringExtra("power");
		final String chooseFlag = intent.getStringExtra("chooseFlag");
		final String time=intent.getStringExtra("time");
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metric = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metric);
		// The height handed to the chart is the screen height minus 20 px, converted to
		// density-independent units and cut to 90%. For 1920 px at density 3 that is 1900 / 3 *
		// 0.9 = 570.
		int top = 20;
		int windowHeight = metric.heightPixels - top;
		float density = metric.density;
		int needHeight = (int) (windowHeight / density * 0.9);  
		final String windowHeightPop = String.valueOf(needHeight);
		chatTotalview.setBackgroundColor(Color.parseColor("#FFFFFF"));
		// The chart data is pushed only from onPageFinished because the JavaScript functions do
		// not exist until the asset page has loaded.
		chatTotalview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(chatTotalview!=null){
					initData(chooseFlag, time, power, windowHeightPop);
				}
			}
		});


		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(chatTotalview!=null){
					chatTotalview=null;
				}
				finish();
			}
		});
	}
	/**
	 * initialize the data of chart
	 * @param chooseFlag the chart type(value : day/month/year/lifetime)
	 * @param time the information of time
	 * @param power the energy
	 * @param windowHeightPop window height
	 */
	public static void initData(String chooseFlag,String time,String power,String windowHeightPop){
		// Each argument is pasted unquoted into the call, so time, power and height must already
		// be valid JavaScript expressions. A flag other than the four cases draws nothing, and a
		// null flag throws NullPointerException in the string switch.
		switch(chooseFlag){
			case "day":
				chatTotalview.loadUrl("javascript:ViewDayPower("+time+","+power+","+windowHeightPop+")");
				break;
			case "month":
				chatTotalview.loadUrl("javascript:ViewMonthEnergy("+time+","+power+","+windowHeightPop+")");
				break;
			case "year":
				chatTotalview.loadUrl("javascript:ViewYearEnergy("+time+","+power+","+windowHeightPop+")");
				break;
			case "lifetime":
				chatTotalview.loadUrl("javascript:ViewAllEnergy("+time+","+power+","+windowHeightPop+")");
				break;
		}
	};
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Nulling the static view first makes a later onPageFinished skip initData.
		chatTotalview=null;
		finish();
	}

}
