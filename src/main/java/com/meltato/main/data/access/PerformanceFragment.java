/*
 * Shows a chart of an ECU's power or energy for one day, month, year or lifetime inside a WebView
 * that loads a bundled HTML chart page. onCreateView reads the signed-in user's preferences,
 * builds the ECU list and wires every button. Each change of period, date or ECU ends in
 * getChatByChooseFlag, which sends a request through EMAServer. The public static handlers take
 * the incoming messages: PerformanceActivityHandler passes chart data to JavaScript functions in
 * the page, and the others apply picker choices or restore the buttons. All views and state live
 * in static fields shared by the fragment and its static Handler classes, so onCreateView must run
 * before any handler gets a message.
 */
package com.meltato.main.data.access;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.meltato.R;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseFragment;
import com.meltato.util.format.BaseUtilClass;
import com.meltato.util.popwindow.MyPopupWindowForDatepicker;
import com.meltato.util.popwindow.MyPopupWindowForECUList;
import com.meltato.util.popwindow.MyPopupWindowForSearch;
import com.meltato.util.upgrade.MyWebView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PerformanceFragment extends BaseFragment {
	private static Context context;
	private static SharedPreferences perference;
	private static MyWebView chatview;
	private static Button backTimeButton, nextTimeButton, timebutton,dayPower, monthEnergy, yearEnergy, lifeTimeEnergy;
	private static String timezone;
	private static String access_token;
	private static TextView ecuId;
	private static String defaultECU;
	/**
	 * Raw strings from the last chart reply, kept so the total-chart activity can be started with
	 * the same data.
	 */
	private static String power, time;
	private static String chooseFlag;
	/**
	 * Shared formatter for stepping the shown date; its pattern matches what java.sql.Date.valueOf
	 * parses in the arrow-button listeners.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private static ImageButton totalChatButton;
	private static MyPopupWindowForECUList myPopupWindowForECUList;
	private static MyPopupWindowForSearch myPopupWindowForSearch;
	private static MyPopupWindowForDatepicker myDatepicker;
	private static boolean myDatepickerFlag = true;
	/**
	 * Public so code outside this class can post chart replies, date choices and ECU choices to
	 * the fragment; each is replaced with a new instance on every onCreateView.
	 */
	public static PerformanceActivityHandler handler;
	public static DatepickerHandler datepickerHandler;
	public static ECUListHandler ecuListHandler;
	private static ButtonHandler buttonHandler;
	private static ArrayList<String> ecuNoList;
	private static String ecuIdValue;
	private static View rootView;
	/**
	 * Chart height in density-independent pixels, passed as the third argument to every JavaScript
	 * chart call.
	 */
	public static int windowHeight;
	private static ProgressBar progress;
	private static ProgressHandler progressHandler;

	/**
	 * The flag is only stored in the arguments bundle; nothing in this class reads it back.
	 */
	public static PerformanceFragment newInstance(String clearFrgamnetListFlag) {
		PerformanceFragment f = new PerformanceFragment();
		Bundle args = new Bundle();
		args.putString("clearFrgamnetListFlag", clearFrgamnetListFlag);
		f.setArguments(args);

		return f;
	}

	/**
	 * Detaches the static root view from its container so the view is not still attached to an old
	 * parent when the fragment is shown again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((ViewGroup) rootView.getParent()).removeView(rootView);
	}

	/**
	 * Always inflates a fresh layout, because the previous static root is cleared first. Order
	 * matters: init needs ecuNoList, initECUDataToShow needs the ECU label view, and
	 * initTimebutton needs the timezone that initECUDataToShow loads.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (rootView != null) {
			rootView = null;
		}
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.performance, container, false);
		}
		context = getActivity();
		perference = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
		String ecuIdList = perference.getString("ecuId", null);
		String systemId = perference.getString("systemId", null);
		access_token = perference.getString("tokenId", null);
		ecuNoList = new ArrayList<String>();
		// Only the first system id is used to filter the stored ECU list; with no stored ECUs the
		// list stays empty.
		if (ecuIdList != null && !ecuIdList.equals("")) {
			JSONArray systemIdArrayList = JSON.parseArray(systemId);
			if (systemIdArrayList != null) {
				String firstSystemId = (String) systemIdArrayList.get(0);
				ecuNoList = BaseUtilClass.dealWithJSONObjectAboutECUList(ecuIdList, firstSystemId);
			}
		}
		init(rootView);
		initECUDataToShow();
		initTimebutton();
		handler = new PerformanceActivityHandler(this);
		progressHandler = new ProgressHandler(this);
		datepickerHandler = new DatepickerHandler(this);
		ecuListHandler = new ECUListHandler(this);
		buttonHandler = new ButtonHandler(this);
		return rootView;
	}

	/**
	 * Picks the ECU to show: a stored default wins, otherwise the first ECU in the list becomes
	 * both the shown and the default ECU.
	 */
	private void initECUDataToShow() {
		defaultECU = perference.getString("defultECU", null);
		if (defaultECU != null && !defaultECU.equals("")) {
			ecuIdValue = defaultECU;
		} else if (ecuNoList != null) {
			ecuIdValue = ecuNoList.get(0);
			defaultECU = ecuIdValue;
		}
		String ecuIdRes = BaseUtilClass.changeSharedECU(ecuIdValue);
		ecuId.setText(ecuIdRes);
		// Each ECU's timezone is stored in preferences under the ECU id itself; a missing entry
		// leaves it null, and getCurrentTime then falls back to its own zone.
		timezone = perference.getString(ecuIdValue, null);
	}

	/**
	 * Shows today's date in the ECU's zone; this text is the date that every later request and day
	 * step reads back.
	 */
	private void initTimebutton() {
		timebutton.setText(getCurrentTime(timezone));
	}

	/**
	 * Finds the views, sets fonts, loads the chart page and attaches every listener. The chart is
	 * first requested only when the page finishes loading.
	 */
	private void init(View view) {
		chatview = (MyWebView) view.findViewById(R.id.chatview);
		ecuId = (TextView) view.findViewById(R.id.ecuId);
		timebutton = (Button) view.findViewById(R.id.timebutton);
		backTimeButton = (Button) view.findViewById(R.id.backTimeButton);
		nextTimeButton = (Button) view.findViewById(R.id.nextTimeButton);
		dayPower = (Button) view.findViewById(R.id.dayPower);
		monthEnergy = (Button) view.findViewById(R.id.monthEnergy);
		yearEnergy = (Button) view.findViewById(R.id.yearEnergy);
		lifeTimeEnergy = (Button) view.findViewById(R.id.lifeTimeEnergy);
		Button chooseECUButton = (Button) view
				.findViewById(R.id.chooseECUButton);
		totalChatButton = (ImageButton) view
				.findViewById(R.id.totalChatButton);
		progress = (ProgressBar) view.findViewById(R.id.performance_progressbar);
		myPopupWindowForSearch = new MyPopupWindowForSearch(context,
				(ViewGroup) view.findViewById(R.id.myPopupWindowForSearch));

		// Progress marks the active period: 25 for day, 50 for month, 75 for year and 100 for
		// lifetime. It starts on day, matching the initial chooseFlag.
		progress.setMax(100);
		progress.setVisibility(ProgressBar.VISIBLE);
		progress.setProgress(25);

		dayPower.setTextColor(context.getResources().getColor(
				R.color.switchEnergyButtonBg));
		Typeface font2Type = Typeface.createFromAsset(getResources()
				.getAssets(), getResources().getString(
				R.string.textfont2));
		Typeface fontType = Typeface.createFromAsset(
				getResources().getAssets(), getResources().getString(
						R.string.textfont));
		ecuId.setTypeface(font2Type);
		timebutton.setTypeface(fontType);
		dayPower.setTypeface(fontType);
		monthEnergy.setTypeface(fontType);
		yearEnergy.setTypeface(fontType);
		lifeTimeEnergy.setTypeface(fontType);

		// The ECU chooser only appears when there is more than one ECU to pick from.
		if (ecuNoList.size() > 1) {
			chooseECUButton.setVisibility(View.VISIBLE);
		}
		// Captured once, so the forward button compares against the date that was current when the
		// view was built.
		final String updateDate = getCurrentTime(timezone);
		nextTimeButton.setEnabled(false);
		nextTimeButton.getBackground().setAlpha(100);
		chooseFlag = "day";
		// JavaScript must be on, because chart data is delivered by loading javascript: URLs that
		// call functions defined in the page.
		chatview.getSettings().setJavaScriptEnabled(true);
		String lan = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE).getString("defaultLanguage", "en");
		if (lan.equals("zh")) {
			chatview.loadUrl("file:///android_asset/chart_zh_CN.html");
		} else if (lan.equals("en")) {
			chatview.loadUrl("file:///android_asset/chart.html");
		} else {
			chatview.loadUrl("file:///android_asset/chart_fr_FR.html");
		}

		DisplayMetrics metric = new DisplayMetrics();
		WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metric);

		int height = metric.heightPixels;
		float density = metric.density;
		// Screen height in pixels divided by density gives dp, then 55 percent is kept. For
		// example, 1920 px at density 3 gives 640 dp and a chart height of 352.
		windowHeight = (int) (height / density * 0.55);

		final Button chooseECUButton1 = (Button) view.findViewById(R.id.chooseECUButton);
		chooseECUButton1.setOnClickListener(new Button.OnClickListener() {
			public void onClick(final View v) {
				myPopupWindowForECUList = new MyPopupWindowForECUList(context, ecuNoList, defaultECU, "", 0.0, 1);
				myPopupWindowForECUList.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
		});
		// totalChatButton监听事件
		totalChatButton.setOnClickListener(new ImageButton.OnClickListener() {
			public void onClick(View v) {
				// Hands the last reply's raw time and power strings and the current period to the
				// full-screen chart.
				Intent intent = new Intent();
				intent.setClass(getActivity(), TotalChatViewActivity.class);
				intent.putExtra("power", power);
				intent.putExtra("time", time);
				intent.putExtra("chooseFlag", chooseFlag);
				startActivity(intent);
			}
		});
		// Requesting only after onPageFinished ensures the JavaScript chart functions exist when
		// the reply arrives; the period is reset to day for each load.
		chatview.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				String currentday = timebutton.getText().toString();
				chooseFlag = "day";
				getChatByChooseFlag(chooseFlag, defaultECU, currentday);
			}
		});
		// backTimeButton监听事件
		backTimeButton.setOnClickListener(new Button.OnClickListener() {
			// Enables forward and disables back until deailwithEnableButton runs on the reply, so
			// a second tap cannot stack requests.
			public void onClick(View v) {

				nextTimeButton.setEnabled(true);
				backTimeButton.setEnabled(false);
				nextTimeButton.getBackground().setAlpha(255);
				String currentday = timebutton.getText().toString();

				// java.sql.Date.valueOf accepts only year-month-day text, which is what the button
				// always holds. Calendar handles month and year rollover, so the first of a month
				// steps back to the previous month's last day.
				Date date = java.sql.Date.valueOf(currentday);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DATE, -1);
				String datebeforeDay = sdf.format(cal.getTime());
				timebutton.setText(datebeforeDay);

				ecuIdValue = defaultECU;
				// The search popup stays up as a busy overlay until deailwithEnableButton
				// dismisses it.
				myPopupWindowForSearch.showAtLocation(v, Gravity.CENTER, 0, -100);

				getChatByChooseFlag(chooseFlag, defaultECU, datebeforeDay);
			}
		});
		// nextTimeButton监听事件
		nextTimeButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The button is disabled at once so repeated taps do not skip several days before
				// the reply comes back.
				String currentday = timebutton.getText().toString();
				nextTimeButton.setEnabled(false);

				Date date = java.sql.Date.valueOf(currentday);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DATE, 1);
				String datebeAfterDay = sdf.format(cal.getTime());
				timebutton.setText(datebeAfterDay);

				// Reaching the captured date dims and disables the button, so the user cannot step
				// into the future.
				if (datebeAfterDay.equals(updateDate)) {
					nextTimeButton.setEnabled(false);
					nextTimeButton.getBackground().setAlpha(100);
					timebutton.setText(datebeAfterDay);
				} else {
					nextTimeButton.getBackground().setAlpha(255);
				}

				ecuIdValue = defaultECU;
				myPopupWindowForSearch.showAtLocation(v, Gravity.CENTER, 0, -100);

				getChatByChooseFlag(chooseFlag, defaultECU, datebeAfterDay);
			}
		});
		// timebutton监听事件
		timebutton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared and set again within the same call, so it only blocks a
				// click that re-enters while the picker is being built.
				if (myDatepickerFlag) {
					myDatepickerFlag = false;
					// Makes the picker popup use the app's resource language rather than the
					// previous default locale.
					Locale locale = getResources().getConfiguration().locale;
					Locale.setDefault(locale);// 设置系统默认显示的语言
					String currentday = timebutton.getText().toString();
					myDatepicker = new MyPopupWindowForDatepicker(context, currentday, "1");
					myDatepicker.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					myDatepickerFlag = true;
				}
			}
		});
		// Each period button does the same thing with its own flag and progress target. It locks
		// all four period buttons, switches the period, requests the chart, and animates the
		// progress bar, which unlocks the buttons when the animation ends.
		dayPower.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!chooseFlag.equals("day")) {
					Message buttonMessage = Message.obtain();
					buttonMessage.what = 1;
					buttonHandler.sendMessage(buttonMessage);
					chooseFlag = "day";
					String currentday = timebutton.getText().toString();
					myPopupWindowForSearch.showAtLocation(v, Gravity.CENTER, 0, -100);
					getChatByChooseFlag(chooseFlag, defaultECU, currentday);

					Message message = Message.obtain();
					message.what = 25;
					progressHandler.sendMessage(message);
				}
			}
		});
		monthEnergy.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!chooseFlag.equals("month")) {
					Message buttonMessage = Message.obtain();
					buttonMessage.what = 1;
					buttonHandler.sendMessage(buttonMessage);
					chooseFlag = "month";
					String currentday = timebutton.getText().toString();
					myPopupWindowForSearch.showAtLocation(v, Gravity.CENTER, 0, -100);
					getChatByChooseFlag(chooseFlag, defaultECU, currentday);

					Message message = Message.obtain();
					message.what = 50;
					progressHandler.sendMessage(message);
				}
			}
		});
		yearEnergy.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!chooseFlag.equals("year")) {
					Message buttonMessage = Message.obtain();
					buttonMessage.what = 1;
					buttonHandler.sendMessage(buttonMessage);
					chooseFlag = "year";
					String currentday = timebutton.getText().toString();
					myPopupWindowForSearch.showAtLocation(v, Gravity.CENTER, 0, -100);
					getChatByChooseFlag(chooseFlag, defaultECU, currentday);

					Message message = Message.obtain();
					message.what = 75;
					progressHandler.sendMessage(message);
				}
			}
		});
		lifeTimeEnergy.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				if (!chooseFlag.equals("lifetime")) {
					Message buttonMessage = Message.obtain();
					buttonMessage.what = 1;
					buttonHandler.sendMessage(buttonMessage);
					chooseFlag = "lifetime";
					String currentday = timebutton.getText().toString();
					myPopupWindowForSearch.showAtLocation(v, Gravity.CENTER, 0, -100);
					getChatByChooseFlag(chooseFlag, defaultECU, currentday);

					Message message = Message.obtain();
					message.what = 100;
					progressHandler.sendMessage(message);
				}
			}
		});
	}

	// requests the chart data for the chosen period (day, month, year or lifetime)
	public static void getChatByChooseFlag(String chooseFlag, String ecuNo, String updatetime) {
		// The shown date is reformatted by BaseUtilClass before sending, and every request uses
		// the token read in onCreateView.
		String updateDate = BaseUtilClass.changeDateFormat(updatetime, "2");
		switch (chooseFlag) {
			case "day":
				EMAServer.GetDayPower(ecuNo, "power", updateDate, access_token);
				break;
			case "month":
				EMAServer.GetMonthEnergy(ecuNo, "day_of_month", updateDate, access_token);
				break;
			case "year":
				EMAServer.GetYearEnergy(ecuNo, "month_of_year", updateDate, access_token);
				break;
			// Lifetime data covers all years, so no date is sent.
			case "lifetime":
				EMAServer.GetLifetimeEnergy(ecuNo, "years", access_token);
				break;
			// An unknown flag sends no request, so no reply arrives and the busy popup stays up.
			default:
				break;
		}
	}

	/**
	 * Formats today's date in the zone held in the static timezone field. If that field is null or
	 * empty, it is first set to Asia/Shanghai, which also changes the zone that later calls see.
	 */
	public static String getCurrentTime(String timeZone) {
		if (timezone == null || timezone.equals("")) {
			timezone = "Asia/Shanghai";
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone(timezone));
		String currentTime = format.format(new Date());
		return currentTime;
	}

	/**
	 * Restores the navigation state after a reply: it closes the busy popup, enables back, and
	 * enables forward only when the shown date is not today. A flag of "1" shows the total-chart
	 * button and any other value hides it.
	 */
	public static void deailwithEnableButton(String currentday, String totalChatButtonFlag) {
		String today = getCurrentTime(timezone);
		if(myPopupWindowForSearch != null)
			myPopupWindowForSearch.dismiss();
		backTimeButton.setEnabled(true);
		if (currentday.equals(today)) {
			nextTimeButton.setEnabled(false);
			nextTimeButton.getBackground().setAlpha(100);
		} else {
			nextTimeButton.setEnabled(true);
			nextTimeButton.getBackground().setAlpha(255);
		}
		if (totalChatButtonFlag.equals("1")) {
			totalChatButton.setVisibility(View.VISIBLE);
		} else {
			totalChatButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Re-requests the current period, ECU and date without changing any selection.
	 */
	public static void refresh() {
		String currentday = timebutton.getText().toString();
		getChatByChooseFlag(chooseFlag, defaultECU, currentday);
	}

	/**
	 * When the fragment becomes visible, it reloads the ECU choice if several ECUs exist and
	 * re-reads the stored default ECU, keeping the current one if none is stored. It then requests
	 * fresh chart data and shows the fragment; when hidden, it hides it through a transaction.
	 */
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (ecuNoList.size() > 1) {
				initECUDataToShow();
			}
			String currentday = timebutton.getText().toString();
			defaultECU = com.meltato.main.data.access.PerformanceFragment.perference
					.getString("defultECU", defaultECU);
			getChatByChooseFlag(chooseFlag, defaultECU, currentday);
			getFragmentManager().beginTransaction().show(this).commit();
		} else {
			getFragmentManager().beginTransaction().hide(this).commit();
		}
	}

	/**
	 * Receives chart replies. The what code picks the page function: 1 for day power, 2 for month,
	 * 3 for year, 4 for lifetime and 0 for no data. The time and power strings are spliced
	 * unquoted into the JavaScript call, so they must already be valid script literals such as
	 * array text.
	 */
	public static class PerformanceActivityHandler extends
			Handler {
		WeakReference<PerformanceFragment> mActivityReference;

		public PerformanceActivityHandler(
				PerformanceFragment activity) {
			mActivityReference = new WeakReference<PerformanceFragment>(
					activity);

		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference only tells whether the fragment still exists; the work itself
			// uses the static views.
			if (mActivityReference != null
					&& mActivityReference.get() != null) {
				Bundle bundle = msg.getData();
				// Read before handling, so the button state is decided against the date the user
				// is looking at.
				String currentday = timebutton.getText().toString();
				switch (msg.what) {

				// Day replies carry their values under "power", while the other periods use
				// "energy"; all are stored in the same power field.
				case 1:
					time = bundle.getString("time");
					power = bundle.getString("power");
					try {
						chatview.loadUrl("javascript:ViewDayPower(" + time + ","
								+ power + "," + windowHeight + ")");
					} catch (Exception e) {
						e.printStackTrace();
					}
					deailwithEnableButton(currentday, "1");
					break;
				case 2:
					time = bundle.getString("time");
					power = bundle.getString("energy");
					try {
						chatview.loadUrl("javascript:ViewMonthEnergy(" + time
								+ "," + power + "," + windowHeight + ")");
					} catch (Exception e) {
						e.printStackTrace();
					}
					deailwithEnableButton(currentday, "1");
					break;
				case 3:
					time = bundle.getString("time");
					power = bundle.getString("energy");
					try {
						chatview.loadUrl("javascript:ViewYearEnergy(" + time + ","
								+ power + "," + windowHeight + ")");
					} catch (Exception e) {
						e.printStackTrace();
					}
					deailwithEnableButton(currentday, "1");
					break;
				case 4:
					time = bundle.getString("time");
					power = bundle.getString("energy");
					try {
						chatview.loadUrl("javascript:ViewAllEnergy(" + time + ","
								+ power + "," + windowHeight + ")");
					} catch (Exception e) {
						e.printStackTrace();
					}
					deailwithEnableButton(currentday, "1");
					break;
				// With no data, the total-chart button is hidden and the page draws its empty
				// state.
				case 0:
					deailwithEnableButton(currentday, "0");
					chatview.loadUrl("javascript:noData()");
					break;
				default:
					break;

				}

			}else {
				Log.w("outer", "PerformanceFragment is finished");
			}
		}
	}

	/**
	 * Locks (what 1) or unlocks (what 0) all four period buttons together. Locking comes from a
	 * period click, and unlocking comes from the progress animation thread once it finishes.
	 */
	private static class ButtonHandler extends
			Handler {
		WeakReference<PerformanceFragment> mActivityReference;

		public ButtonHandler(
				PerformanceFragment activity) {
			mActivityReference = new WeakReference<PerformanceFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivityReference != null
					&& mActivityReference.get() != null) {
				switch (msg.what) {
					case 1:
						dayPower.setEnabled(false);
						monthEnergy.setEnabled(false);
						yearEnergy.setEnabled(false);
						lifeTimeEnergy.setEnabled(false);
						break;
					case 0:
						dayPower.setEnabled(true);
						monthEnergy.setEnabled(true);
						yearEnergy.setEnabled(true);
						lifeTimeEnergy.setEnabled(true);
						break;
					default:
						break;
				}
			}else {
				Log.w("outer", "PerformanceFragment is finished");
			}
		}
	}

	/**
	 * A message with what 1 carries the picked date under "date" and triggers a request for it;
	 * any message closes the picker and drops its reference.
	 */
	public static class DatepickerHandler extends
			Handler {
		WeakReference<PerformanceFragment> mActivityReference;

		public DatepickerHandler(
				PerformanceFragment activity) {
			mActivityReference = new WeakReference<PerformanceFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivityReference != null
					&& mActivityReference.get() != null) {
				switch (msg.what) {
					case 1:
						String date = msg.getData().getString("date");
						timebutton.setText(date);
						getChatByChooseFlag(chooseFlag, defaultECU, date);
						break;
					default:
						break;
				}
				if (myDatepicker != null) {
					myDatepicker.dismiss();
				}
				myDatepicker = null;
			}else {
				Log.w("outer", "PerformanceFragment is finished");
			}
		}
	}

	/**
	 * Applies an ECU picked in the list popup. It closes the popup, shows the formatted id, makes
	 * it the default, loads that ECU's stored timezone and requests the current period for the
	 * shown date.
	 */
	public static class ECUListHandler extends
			Handler {
		WeakReference<PerformanceFragment> mActivityReference;

		public ECUListHandler(
				PerformanceFragment activity) {
			mActivityReference = new WeakReference<PerformanceFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivityReference != null
					&& mActivityReference.get() != null) {
				if (myPopupWindowForECUList != null) {
					myPopupWindowForECUList.dismiss();
				}
				myPopupWindowForECUList = null;

				String ecuDevId = msg.getData().getString("ecuId");

				String ecuIdRes = BaseUtilClass.changeSharedECU(ecuDevId);
				ecuId.setText(ecuIdRes);
				ecuIdValue = ecuDevId;
				defaultECU = ecuDevId;
				// A null zone here makes the next getCurrentTime call fall back to its own
				// default.
				timezone = perference.getString(ecuDevId, null);

				String date = timebutton.getText().toString();
				getChatByChooseFlag(chooseFlag, ecuDevId, date);
			}else {
				Log.w("outer", "PerformanceFragment is finished");
			}
		}
	}

	/**
	 * The what value is the target progress (25, 50, 75 or 100). A background thread moves the bar
	 * one step every 15 ms toward it, so going from 25 to 100 takes 75 steps, about 1.1 seconds.
	 * It then tells ButtonHandler to unlock the period buttons.
	 */
	private static class ProgressHandler extends
			Handler {
		WeakReference<PerformanceFragment> mActivityReference;

		public ProgressHandler(
				PerformanceFragment activity) {
			mActivityReference = new WeakReference<PerformanceFragment>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivityReference != null
					&& mActivityReference.get() != null) {
				final int aimProgress = msg.what;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (progress.getProgress() < aimProgress) {
								progress.incrementProgressBy(1);
								Thread.sleep(15);
							}
							while (progress.getProgress() > aimProgress) {
								progress.incrementProgressBy(-1);
								Thread.sleep(15);
							}
							// Unlocking only after the bar reaches its target keeps another period
							// change from starting a second animation mid-way.
							Message message = Message.obtain();
							message.what = 0;
							buttonHandler.sendMessage(message);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				thread.start();
				// All labels are reset to black and then the one matching the target is
				// highlighted; any target other than 25, 50 or 75 highlights lifetime.
				dayPower.setTextColor(context.getResources().getColor(
						R.color.black));
				monthEnergy.setTextColor(context.getResources().getColor(
						R.color.black));
				yearEnergy.setTextColor(context.getResources().getColor(
						R.color.black));
				lifeTimeEnergy.setTextColor(context.getResources().getColor(
						R.color.black));
				if (aimProgress == 25) {
					dayPower.setTextColor(context.getResources().getColor(
							R.color.switchEnergyButtonBg));
				} else if (aimProgress == 50) {
					monthEnergy.setTextColor(context.getResources().getColor(
							R.color.switchEnergyButtonBg));
				} else if (aimProgress == 75) {
					yearEnergy.setTextColor(context.getResources().getColor(
							R.color.switchEnergyButtonBg));
				} else {
					lifeTimeEnergy.setTextColor(context.getResources().getColor(
							R.color.switchEnergyButtonBg));
				}
			}else {
				Log.w("outer", "PerformanceFragment is finished");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();  // Always call the superclass method first
		Log.w("Destroyed", "PerformanceFragment is destroyed");
	}
}
