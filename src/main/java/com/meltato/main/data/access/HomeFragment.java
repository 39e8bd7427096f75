/*
 * Drives a home screen that shows current power, energy totals for a chosen period with three
 * derived benefit figures, and a ball view whose fill level follows current power and which tilts
 * with the accelerometer. onCreateView inflates the layout, init wires the views, button and
 * sensor, and stored user data starts a data request. A what 1 message to HomeActivityHandler
 * updates power, fill, energy text and benefits, then saves the four totals so the period button
 * can redisplay them later. onResume starts the tilt animation chain and a thread that requests
 * data every five minutes; onPause, onStop and onDestroy ask that thread to stop. View and data
 * state sit in static fields shared by the fragment, its inner classes and the static handler.
 */
package com.meltato.main.data.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.processer.server.EMAServer;
import com.meltato.util.format.BaseFragment;
import com.meltato.util.home.MySinkingView;
import com.meltato.util.popwindow.MyPopupWindowForNotice;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;

public class HomeFragment extends BaseFragment {
    /**
     * All fields below except the sensor pair are static, so every instance, the static handler
     * and the helper threads share one copy; the last fragment to run init or onCreateView owns
     * the views.
     */
    private static String userId;
    private static String inverterNum;
    private static Context context;
    public static HomeActivityHandler handler;
    private static SharedPreferences preferences;
    private static MyPopupWindowForNotice myPopupWindowForNotice;
    private static TextView carView, treeView, carbonView;
    private static Button switch_button;
    private static TextView timelisttext;
    private static TextView energyval;
    private static TextView energyunit;
    public static ImageView ringView, ballBackground;
    private static MySinkingView sinkingView;
    private static View rootView;
    /**
     * Label arrays from resources, indexed by switchButtonFlag, so each needs at least four
     * entries.
     */
    private static String[] timelist = null;
    private static String tokenId;
    private static String[] timebuttonlist = null;
    /**
     * Selected period: 0 day, 1 month, 2 year, 3 all, matching the preference and bundle keys read
     * for each value.
     */
    private static int switchButtonFlag;

    private static Configuration config;

    /**
     * Latest accelerometer x and y readings, written by the sensor listener and read by
     * GetAngleAndAnimation.
     */
    private static float leanX = 0, leanY = 0;
    /**
     * Target rotation for the current animation step and the rotation reached by the previous
     * step, in degrees.
     */
    private static float angle, angBefore;
    /**
     * Keeps the animation chain going; onAnimationEnd starts the next step only while this is
     * true.
     */
    private static boolean animRun;
    /**
     * True when no fill thread is running, so the handler starts at most one waterGo thread at a
     * time.
     */
    private static boolean waterRefresh;
    private static TextView power;
    /**
     * Fill fraction that waterGo climbs toward, set from current power in the handler.
     */
    private static float waterHeight;
    private static RefreshDataThread myThreadRefresh;
    private SensorManager sensorMgr;
    private SensorEventListener lsn;

    /**
     * The flag is stored in the fragment arguments under "clearFrgamnetListFlag" and is not read
     * inside this class.
     */
    public static HomeFragment newInstance(String clearFrgamnetListFlag) {
        HomeFragment f = new HomeFragment();
        Bundle args = new Bundle();
        args.putString("clearFrgamnetListFlag", clearFrgamnetListFlag);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops accelerometer updates registered in init, then detaches the inflated root from its
        // parent.
        sensorMgr.unregisterListener(lsn);
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root from an earlier inflation is dropped and replaced, because the static views must
        // point at the new layout.
        if (rootView != null) {
            rootView = null;
        }
        rootView = inflater.inflate(R.layout.home, container, false);
        init(rootView);
        /*Handler for the Activity thread*/
        handler = new HomeActivityHandler(this);
        // context was set by init just above, so init must run before this preference lookup.
        preferences = context.getSharedPreferences("EMAAppUserInfo", Context.MODE_PRIVATE);
        userId = preferences.getString("userId", null);
        tokenId = preferences.getString("tokenId", null);
        // The inverter count divides current power in the handler; it defaults to "20" when
        // missing or empty.
        inverterNum = preferences.getString("inverterNum", "20");

        String defaultlanguage = preferences.getString("defaultLanguage", "en");
        /*judge the language is Chinese or not, which is zh will show the popwindow for notice*/
        if (defaultlanguage.equals("zh")) {
            // For the "zh" language setting, a notice popup appears at the bottom centre, 10
            // pixels up, two seconds after the view is built.
            myPopupWindowForNotice = new MyPopupWindowForNotice(context, null);
            rootView.postDelayed(new Runnable() {
                public void run() {
                    myPopupWindowForNotice.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                }
            }, 2000);
        }
        if (inverterNum.equals("")) {
            inverterNum = "20";
        }
        // With no stored userId no request is made and the views keep their initial values.
        if (userId != null) {
            initData(userId);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // close only clears the loop flag; the thread finishes after its current five-minute
        // sleep.
        myThreadRefresh.close();
    }

    @Override
    public void onStop() {
        super.onStop();
        myThreadRefresh.close();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new refresh thread and starts another animation step.
        threadsInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myThreadRefresh.close();
        Log.w("Destroyed", "HomeFragment is destroyed!");
    }

    /**
     * Init the view
     * @param view
     */
    private void init(View view) {
        //The three benefit values
        carView = (TextView) view.findViewById(R.id.carval);
        treeView = (TextView) view.findViewById(R.id.treeval);
        carbonView = (TextView) view.findViewById(R.id.carbonval);
        //There is only one Button
        switch_button = (Button) view.findViewById(R.id.switch_button);
        //There is only one TextView
        timelisttext = (TextView) view.findViewById(R.id.timelist);
        energyval = (TextView) view.findViewById(R.id.energyval);
        energyunit = (TextView) view.findViewById(R.id.energyunnit);
        sinkingView = (MySinkingView) view.findViewById(R.id.sink);
        ringView = (ImageView) view.findViewById(R.id.ring);
        ballBackground = (ImageView) view.findViewById(R.id.ballBackground);
        sinkingView.setPercent((float) 0.05);
        sinkingView.setRotation(0);
        TextView powerTitle = (TextView) view.findViewById(R.id.powertitle);
        TextView powerUnit = (TextView) view.findViewById(R.id.unitw);
        power = (TextView) view.findViewById(R.id.power);

        // context must be set here, before the WindowManager lookup below and before onCreateView
        // reads preferences.
        context = getActivity();


        animRun = true;
        waterRefresh = true;
        switchButtonFlag = 0;

        /*Size the ball views relative to the screen*/
        int WidthForBall;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     // Screen width (pixels)
        int height = metric.heightPixels;
        WidthForBall = metric.widthPixels;
        // The ball side is the screen width, capped at half the height; on a 1080 by 1920 screen
        // it is 960.
        if (width > (height / 2)) {
            WidthForBall = height / 2;
        }
        ViewGroup.LayoutParams lpForSink = sinkingView.getLayoutParams();
        // With a 960 base the ball and background become 576 pixels square and the ring 595, two
        // percent wider.
        lpForSink.width = (int) ((double) WidthForBall * 0.6);
        lpForSink.height = (int) ((double) WidthForBall * 0.6);
        sinkingView.setLayoutParams(lpForSink);
        sinkingView.invalidate();
        ViewGroup.LayoutParams lpForRing = ringView.getLayoutParams();
        lpForRing.width = (int) ((double) WidthForBall * 0.62);
        lpForRing.height = (int) ((double) WidthForBall * 0.62);
        ringView.setLayoutParams(lpForRing);
        ringView.invalidate();
        ViewGroup.LayoutParams lpForBallBackGround = ballBackground.getLayoutParams();
        lpForBallBackGround.width = (int) ((double) WidthForBall * 0.6);
        lpForBallBackGround.height = (int) ((double) WidthForBall * 0.6);
        ballBackground.setLayoutParams(lpForBallBackGround);
        ballBackground.invalidate();


        Typeface mytype = Typeface.createFromAsset(getResources().getAssets(), getResources().getString(R.string.textfont2));
        carView.setTypeface(mytype);
        treeView.setTypeface(mytype);
        carbonView.setTypeface(mytype);
        timelisttext.setTypeface(mytype);
        energyval.setTypeface(mytype);
        timelist = getResources().getStringArray(R.array.timelist);
        powerTitle.setTypeface(mytype);
        power.setTypeface(mytype);

        timebuttonlist = getResources().getStringArray(R.array.timebuttonlist);
        String unitList[] = getResources().getStringArray(R.array.unitList);
        powerTitle.setText(getResources().getString(R.string.currentpower));
        powerUnit.setText(getResources().getString(R.string.unitw));
        carView.getPaint().setFakeBoldText(true);
        treeView.getPaint().setFakeBoldText(true);
        carbonView.getPaint().setFakeBoldText(true);
        timelisttext.getPaint().setFakeBoldText(true);
        // Initial labels use index 0, matching switchButtonFlag 0 for the day period.
        timelisttext.setText(timelist[0]);
        //button
        switch_button.setText(timebuttonlist[0]);
        energyunit.setText(unitList[0]);
        //judge which language is currently used
        Resources resource = getResources();
        config = resource.getConfiguration();

        switch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press advances the period 0, 1, 2, 3 and wraps back to 0, then shows totals
                // saved by the handler, defaulting to "0" before any data arrives.
                switchButtonFlag = switchButtonFlag + 1;
                if (switchButtonFlag > 3) {
                    switchButtonFlag = 0;
                }
                switch_button.setText(timebuttonlist[switchButtonFlag]);
                timelisttext.setText(timelist[switchButtonFlag]);
                switch (switchButtonFlag) {
                    case 0:
                        String DayEnergy = preferences.getString("DayEnergy", "0");
                        adjustUnitsForPower(DayEnergy);
                        calculateBenefits(DayEnergy);
                        break;
                    case 1:
                        String MonthEnergy = preferences.getString("MonthEnergy", "0");
                        adjustUnitsForPower(MonthEnergy);
                        calculateBenefits(MonthEnergy);
                        break;
                    case 2:
                        String YearEnergy = preferences.getString("YearEnergy", "0");
                        adjustUnitsForPower(YearEnergy);
                        calculateBenefits(YearEnergy);
                        break;
                    case 3:
                        String AllEnergy = preferences.getString("AllEnergy", "0");
                        adjustUnitsForPower(AllEnergy);
                        calculateBenefits(AllEnergy);
                        break;
                }
            }
        });
        sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Only the x and y components are kept; they feed the rotation angle of the ball.
        lsn = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                leanX = e.values[0];
                leanY = e.values[1];
            }

            public void onAccuracyChanged(Sensor s, int accuracy) {
            }
        };
        sensorMgr.registerListener(lsn, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    /**
     * Fills the three benefit views from one energy string: the first divides by 12 (times 3.785
     * in most locales), the second by 27.2 and the third by 1.36, each rounded by
     * adjustUnitsForBenefits. A non-numeric string throws NumberFormatException from
     * Double.valueOf.
     */
    private static void calculateBenefits(String energy) {
        String energyStr[] = {"0", "0", "0"};
        for (int i = 0; i < energyStr.length; i++) {
            switch (i) {
                case 0:
                    // The locale is matched by identity against Locale.ENGLISH, by the string
                    // "en_US", or by the French language. With energy 120 these locales show "10",
                    // and all others show 120 / 12 * 3.785 = 37.85, which is "38".
                    if (config.locale == Locale.ENGLISH || config.locale.toString().equals("en_US") || Locale.FRENCH.getLanguage().equals(config.locale.getLanguage())) {
                        energyStr[0] = adjustUnitsForBenefits((Double.valueOf(energy)) / 12.0);
                    } else {
                        energyStr[0] = adjustUnitsForBenefits((Double.valueOf(energy) / 12.0) * 3.785);
                    }
                    break;
                case 1:
                    // For energy 136 this gives 5.0, shown as "5".
                    energyStr[1] = adjustUnitsForBenefits((Double.valueOf(energy)) / 27.2);
                    break;
                case 2:
                    // For energy 136 this gives 100.0, shown as "100".
                    energyStr[2] = adjustUnitsForBenefits((Double.valueOf(energy)) / 1.36);
                    break;
            }
        }
        carView.setText(energyStr[0]);
        treeView.setText(energyStr[1]);
        carbonView.setText(energyStr[2]);
    }

    /**
     * Rounds to the nearest whole number by adding 0.5 and truncating, with B, M or K suffixes
     * above 10 billion, 10 million and ten thousand; 12,345 becomes 12.845 and then "12K".
     */
    private static String adjustUnitsForBenefits(Double benefits) {
        String afterAdjusted;
        long tenBillion = 10000000000L;
        if (benefits >= tenBillion) {
            afterAdjusted = String.valueOf((int) ((benefits / 1000000000) + 0.5)) + "B";
        } else if (benefits >= 1E07 && benefits < tenBillion) {
            afterAdjusted = String.valueOf((int) ((benefits / 1000000) + 0.5)) + "M";
        } else if (benefits >= 10000.0 && benefits < 1E07) {
            afterAdjusted = String.valueOf((int) ((benefits / 1000) + 0.5)) + "K";
        } else {
            //adjust the unit;
            String powerStr = String.valueOf((double) (benefits) + 0.5);
            // Below ten thousand the value plus 0.5 prints in plain decimal form with a dot, so
            // cutting at the dot keeps the rounded integer; 4.6 gives "5.1" and then "5".
            afterAdjusted = powerStr.substring(0, powerStr.indexOf("."));
        }
        return afterAdjusted;
    }

    /**
     * Writes only the number into energyval with a G, M or K suffix and one decimal, or two
     * decimals below 1000; the unit text set in init stays unchanged. DecimalFormat uses the
     * default locale's decimal separator.
     */
    private static void adjustUnitsForPower(String energyStr) {
        DecimalFormat twoDecimals = new DecimalFormat("0.00"); //保留两位小数
        DecimalFormat oneDecimal = new DecimalFormat("0.0"); //保留一位小数

        Double energy = Double.valueOf(energyStr);
        String afterAdjusted;
        // For 2500 the K branch gives "2.5K"; for 1,500,000 the M branch gives "1.5M".
        if (energy >= 1E09) {
            afterAdjusted = oneDecimal.format(energy / 1E09) + "G";
            energyval.setText(afterAdjusted);
        } else if (energy >= 1E06 && energy < 1E09) {
            afterAdjusted = oneDecimal.format(energy / 1E06) + "M";
            energyval.setText(afterAdjusted);
        } else if (energy >= 1000.0 && energy < 1E06) {
            afterAdjusted = oneDecimal.format(energy / 1000.0) + "K";
            energyval.setText(afterAdjusted);
        } else {
            //adjust the unit;
            afterAdjusted = String.valueOf(twoDecimals.format(energy));
            // Values up to 0.006 show "0" rather than "0.00" or "0.01"; 0.5 shows "0.50".
            if (energy > 0.006) {
                energyval.setText(afterAdjusted);
            } else {
                energyval.setText("0");
            }
        }
    }

    /**
     * Rotates the ball toward an angle derived from the latest tilt and, through
     * WaterAnimationListener, repeats itself after each step until animRun is false.
     */
    private void GetAngleAndAnimation() {
        // Below Android N nothing is animated and the ball keeps its last rotation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (leanY < -1) {
                if (leanX > -1) {
                    // leanY below -1 counts as upside down, so the angle is measured from 180;
                    // leanX 2 gives 162 and leanX -2 gives -162 in the else branch, while upright
                    // the angle is 9 times leanX.
                    angle = 180 - 9 * leanX;
                } else {
                    angle = -180 - 9 * leanX;
                }
            } else {
                angle = 9 * leanX;
            }
			/*take the shorter way when crossing the +/-180 boundary*/
            float turnedAngle;
            // Going from -162 to 162 upside down turns 162 + 162 - 360 = -36 degrees instead of
            // 324.
            if (angle > 0 && angBefore < 0 && leanY < -1) {
                turnedAngle = (angle - angBefore - 360);
            } else if (angle < 0 && angBefore > 0 && leanY < -1) {
                turnedAngle = (angle - angBefore + 360);
            } else {
                turnedAngle = (angle - angBefore);
            }

            //initial the animation object
            RotateAnimation rotateAnimation = new RotateAnimation(0, turnedAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // The listener applies the final rotation and schedules the next step when this
            // animation ends.
            rotateAnimation.setAnimationListener(new WaterAnimationListener());
            sinkingView.setAnimation(rotateAnimation);
            //set the duration according to angle
            long aniDuring = Math.abs((long) turnedAngle);
            // Turns under 25 degrees are timed as 25, and over 120 as 80; at 12 ms per degree the
            // durations run from 300 ms, and 36 degrees takes 432 ms.
            if (aniDuring < 25) {
                aniDuring = 25;
            } else if (aniDuring > 120) {
                aniDuring = 80;
            }
            rotateAnimation.setDuration(12 * aniDuring);
            rotateAnimation.start();
            // The next step measures its turn from this angle, matching the rotation set in
            // onAnimationEnd.
            angBefore = angle;
        }
    }

    private class WaterAnimationListener implements Animation.AnimationListener {

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The view's rotation is set to the target before clearing the animation, so the next
            // step starts from where this one ended.
            sinkingView.setRotation(angle);
            sinkingView.clearAnimation();
            if (animRun) {
                GetAngleAndAnimation();
            }
        }

    }

    /**
     * set the height of water
     */
    private static void waterGo() {
        // Raises the fill in 0.02 steps every 50 ms from 0 up to just below waterHeight; for 0.27
        // that is 14 steps, about 0.7 seconds.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Cleared for the whole climb so the handler does not start an overlapping fill
                // thread.
                waterRefresh = false;
                for (float i = 0; i < waterHeight; i += (float) 0.02) {
                    sinkingView.setPercent(i);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        System.out.println("fail to sleep of waterGo");
                    }
                }
                // An interrupted sleep is only logged; the loop carries on and this flag is still
                // restored.
                waterRefresh = true;
            }
        });
        thread.start();
    }

    /**
     * Called on every resume; the thread field is replaced, so earlier threads stay reachable only
     * through their own loop flag.
     */
    private void threadsInit() {
        GetAngleAndAnimation();
        myThreadRefresh = new RefreshDataThread();
        myThreadRefresh.start();
    }

    /**
     * A nested class to handle the refresh thread of data
     */
    private class RefreshDataThread extends Thread {

        private boolean refreshthreadRun = false;

        @Override
        public void run() {
            refreshthreadRun = true;
            // A close during the sleep lets one more request run before the loop ends.
            while (refreshthreadRun) {
                try {
                    // Waits five minutes (300,000 ms) before each request, so the first refresh
                    // comes five minutes after start.
                    Thread.sleep(300000);
                    if (userId != null) {
                        initData(userId);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.out.println("fail to sleep of RefreshDataThread");
                }
            }
        }

        public void close() {
            refreshthreadRun = false;
        }

    }

    /**
     * Only starts the server request for the day, month, year and total figures; the views change
     * when a what 1 message reaches HomeActivityHandler.
     */
    private void initData(String userId) {
        EMAServer.GetDayEnergy(userId, "total", tokenId);
    }

    /**
     * Holds the fragment weakly and ignores messages once it is gone, but updates the shared
     * static views and preferences.
     */
    public static class HomeActivityHandler extends Handler {
        WeakReference<HomeFragment> mActivityReference;

        public HomeActivityHandler(HomeFragment activity) {
            mActivityReference = new WeakReference<HomeFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference != null && mActivityReference.get() != null) {
                switch (msg.what) {
                    case 1:
                        Bundle bundle = msg.getData();
                        power.setText(bundle.getString("CurrentEnergy"));
                        // CurrentEnergy and inverterNum must parse as integers, else
                        // NumberFormatException; an inverter count of 0 throws ArithmeticException
                        // below.
                        int currentenergyint = Integer.valueOf(bundle.getString("CurrentEnergy", "0"));
                        int inverternumint = Integer.valueOf(inverterNum);
                        // The division is integer before the float cast: 1000 over 20 inverters is
                        // 50, then 50 / 250 + 0.07 = 0.27; 1010 gives the same result.
                        waterHeight = ((float) (currentenergyint / inverternumint) / 250) + 0.07f;
                        // If a fill is already running the new height is kept and shown only by
                        // the next fill.
                        if (waterRefresh) {
                            waterGo();
                        }
                        // Only the total for the selected period is displayed, though all four are
                        // saved below.
                        switch (switchButtonFlag) {
                            case 0:
                                adjustUnitsForPower(bundle.getString("DayEnergy"));
                                calculateBenefits(bundle.getString("DayEnergy"));
                                break;
                            case 1:
                                adjustUnitsForPower(bundle.getString("MonthEnergy"));
                                calculateBenefits(bundle.getString("MonthEnergy"));
                                break;
                            case 2:
                                adjustUnitsForPower(bundle.getString("YearEnergy"));
                                calculateBenefits(bundle.getString("YearEnergy"));
                                break;
                            case 3:
                                adjustUnitsForPower(bundle.getString("AllEnergy"));
                                calculateBenefits(bundle.getString("AllEnergy"));
                                break;
                        }
                        /*store the data into the sharedPreferences*/
                        SharedPreferences.Editor editor = preferences.edit();
                        // Saved totals are what the period button reads, so a press shows the
                        // latest received values without a new request.
                        editor.putString("DayEnergy", bundle.getString("DayEnergy"));
                        editor.putString("MonthEnergy", bundle.getString("MonthEnergy"));
                        editor.putString("YearEnergy", bundle.getString("YearEnergy"));
                        editor.putString("AllEnergy", bundle.getString("AllEnergy"));
                        editor.apply();
                        break;
                }
            } else {
                Log.w("outer", "HomeFragment is finished");
            }
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible shows the fragment, requests fresh data and restarts the wave and
        // rotation chain.
        if (isVisibleToUser) {
            getFragmentManager().beginTransaction().show(this).commit();
            if (userId != null) {
                initData(userId);
            }
            sinkingView.setStatus(MySinkingView.Status.RUNNING);
            animRun = true;
            GetAngleAndAnimation();
        } else {
            // Clearing animRun lets the running animation finish, then the chain stops in
            // onAnimationEnd.
            animRun = false;
            sinkingView.setStatus(MySinkingView.Status.NONE);
            getFragmentManager().beginTransaction().hide(this).commit();
        }
    }
}
