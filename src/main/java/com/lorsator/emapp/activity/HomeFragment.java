/*
 * Shows an energy summary on the home screen: current power in a wave view plus CO2, capacity,
 * today and total cards. fetchSummary stores the server's map and posts message 0 to handler,
 * which runs updateCards on the fetched data. Message 1 starts a loop that fetches only while the
 * fragment is started and posts itself again every five minutes until onDestroyView removes it. On
 * screens at least 1920 pixels high, adjustLayout resizes the views once per view. An upgrade
 * check runs on resume or when the fragment is shown again, until UpgradeCheckCallback sets
 * upgradeShown.
 */
package com.lorsator.emapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.SummaryInfo;
import com.lorsator.emapp.view.CardIndexView;
import com.lorsator.emapp.view.WaveView;

import app.util.ApiUrls;
import app.util.AppUtils;

import app.ui.ErrorToastHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.orhanobut.logger.Logger;

import com.google.gson.reflect.TypeToken;

import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;

public class HomeFragment extends Fragment {

    private long lastUpdateTime = System.currentTimeMillis();

    /**
     * Holds the last successful response; summaryKeys copies its key set so updateCards can take
     * the first key by index.
     */
    private Map<String, SummaryInfo> summaryMap;
    private ArrayList<String> summaryKeys = new ArrayList<>();

    //our view
    private TextView powerText;
    private WaveView waveView;
    private ConstraintLayout waveOuter;
    private LinearLayout infoOuter;
    private CardIndexView co2Card;
    private CardIndexView capacityCard;
    private CardIndexView todayCard;
    private CardIndexView totalCard;

    private ScrollView rootScroll;

    /**
     * Package-private so UpgradeCheckCallback can set it after its dialog is shown; once true,
     * onResume and onHiddenChanged skip the upgrade request.
     */
    boolean upgradeShown = false;
    /**
     * Stops adjustLayout from resizing twice for one view; onDestroyView resets it so a recreated
     * view is adjusted again.
     */
    private boolean layoutApplied = false;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }


    //fetch summary from server
    private void fetchSummary() {
        Map<String, String> param = new HashMap<>();
        param.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(
                this.getActivity(),
                ApiUrls.USER_SUMMARY,
                param,
                new ResultCallback<BaseData<Map<String, SummaryInfo>>>() {
                    @Override
                    public void onSuccess(BaseData<Map<String, SummaryInfo>> response) {
                        // Only a success code replaces the stored data; any other code sends 300
                        // to handler and keeps the old summary.
                        if (ResponseCodes.isSuccess(response.getCode())) {
                            summaryMap = response.getData();
                            summaryKeys.clear();
                            summaryKeys.addAll(summaryMap.keySet());
                            //try update interface
                            handler.sendEmptyMessage(0);
                            lastUpdateTime = System.currentTimeMillis();
                        } else {
                            handler.sendEmptyMessage(300);
                        }
                    }

                    @Override
                    public void onFailure(String s, int responseCode) {
                        //reset fetch time
                        handler.sendEmptyMessage(300);
                        lastUpdateTime = 0;
                    }

                    @Override
                    public void onError(String s, int responseCode) {
                        // Passes the server's response code on as the message what, so handler
                        // receives the error code itself rather than 300.
                        handler.sendEmptyMessage(responseCode);
                        lastUpdateTime = 0;
                    }

                    @Override
                    public void onFinish(String s) {

                    }

                    @Override
                    public Type getType() {
                        return new TypeToken<BaseData<Map<String, SummaryInfo>>>() {
                        }.getType();
                    }
                }
        );
    }

    private void fetchUpgradeNotification(){
        Map<String, String> param = new HashMap<>();
        param.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        ApiRequesterHolder.getRequester().request(
                this.getActivity(),
                ApiUrls.UPGRADE_NOTIFICATION,
                param,
                new UpgradeCheckCallback(this)
        );
    }

    private void updateCards() {
        try {
            // Only the entry under the first key is shown. An empty key list or null map throws,
            // and the catch below logs it, leaving the cards unchanged.
            SummaryInfo statistics = summaryMap.get(summaryKeys.get(0));

            //co2 emission
            List<String> units = AppUtils.formatUnitList("" + statistics.getCo2(), 5);
            co2Card.setValue(units.get(0));
            co2Card.setUnit(units.get(1));

            //today energy
            units = AppUtils.formatUnitList("" + statistics.getToday(), 0);
            todayCard.setValue(units.get(0));
            todayCard.setUnit(units.get(1));

            //total energy
            units = AppUtils.formatUnitList("" + statistics.getTotal(), 0);
            totalCard.setValue(units.get(0));
            totalCard.setUnit(units.get(1));

            //current power
            units = AppUtils.formatUnitList("" + statistics.getPower(), 2);
            waveView.setValue(units.get(0));
            // A zero capacity would divide by zero, so the card shows "0" and the wave is emptied
            // instead.
            if (0 == statistics.getCapacity()) {
                capacityCard.setValue("0");
                waveView.setWavePercent(0);
            } else {
                capacityCard.setValue(AppUtils.addThousandsSeparators("" + statistics.getCapacity()));
                // The ratio is clamped to 1 below. For example, power 10000 with capacity 5 gives
                // 10000 / 5 / 1000 = 2, which is drawn as a full wave.
                float percent = statistics.getPower() / statistics.getCapacity() / 1000;
                waveView.setWavePercent(percent > 1 ? 1 : percent);
            }
            //刷新界面
            waveView.startAnimation();
        } catch (Exception ex) {
            Logger.e(ex, TAG);
        }

    }

    private final String TAG = "HomeFragment";

    private final Handler handler = new ErrorToastHandler(new Handler.Callback() {

        /**
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {

             // Message 0 redraws from summaryMap, 1 drives the periodic refresh and 3 resets the
             // wave to empty.
             if(msg.what == 0){
                //update view with fetched data
                updateCards();
            } else if(msg.what == 1){
                 // The delayed message 1 is posted even when hidden, so the loop keeps running and
                 // resumes fetching once onStart sets visible again.
                 if(visible) {
                     fetchSummary();
                 }
                 //refresh again in five minutes
                 handler.sendEmptyMessageDelayed(1, 300000L);
            } else if(msg.what == 3){
                waveView.setWavePercent(0);
                waveView.startAnimation();
            }
            // Returning false lets the wrapping handler's own handleMessage also run for every
            // message, including 300 and the error codes from fetchSummary.
            return false;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, null);

        rootScroll = rootView.findViewById(R.id.home_root);
        powerText = rootView.findViewById(R.id.home_current_power);
        waveView = rootView.findViewById(R.id.home_wave_view);

        co2Card = rootView.findViewById(R.id.home_co2);
        capacityCard = rootView.findViewById(R.id.home_capacity);
        todayCard = rootView.findViewById(R.id.home_today);
        totalCard = rootView.findViewById(R.id.home_total);

        Logger.i(TAG+" == "+rootScroll.getTag()+"p");

        waveOuter = rootView.findViewById(R.id.home_wave_outer);
        infoOuter = rootView.findViewById(R.id.home_info_outer);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //初始化波浪界面
        handler.sendEmptyMessage(3);
        //start periodic summary refresh
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!upgradeShown) {
            fetchUpgradeNotification();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);

        // Being shown again triggers an immediate fetch instead of waiting for the next
        // five-minute tick.
        if(!hidden){
            fetchSummary();
        }

        if(!hidden && !upgradeShown){
            fetchUpgradeNotification();
        }
    }

    /**
     * True between onStart and onStop; the refresh loop checks it before each fetch.
     */
    private boolean visible = false;
    @Override
    public void onStart(){
        super.onStart();
        visible = true;
        adjustLayout();
    }

    private void adjustLayout(){
        if(layoutApplied){
            //args already changed, no need to alter layout
            return;
        }
        //only screens at least 1920 pixels high get their layout modified
        if(getResources().getDisplayMetrics().heightPixels < 1920) {
            return;
        }
        // Posting defers the work until rootScroll has been laid out, so its measured size is
        // known.
        rootScroll.post(new Runnable() {
            @Override
            public void run() {
                int ch = rootScroll.getMeasuredHeight()-rootScroll.getPaddingBottom()-rootScroll.getPaddingTop();
                int cw = rootScroll.getMeasuredWidth()-rootScroll.getPaddingStart()-rootScroll.getPaddingEnd();
                // If the height is negative the run leaves layoutApplied false, so the next
                // onStart tries again.
                if(ch < 0){
                    return;
                }
                layoutApplied = true;
                // Splits the content height 0.618 to 0.382; for ch = 1600 the wave area gets 988
                // pixels and the info area 611.
                waveOuter.getLayoutParams().height = (int)(ch*0.618);
                waveOuter.setLayoutParams(waveOuter.getLayoutParams());

                infoOuter.getLayoutParams().height = (int)(ch*0.382);
                infoOuter.setLayoutParams(infoOuter.getLayoutParams());

                //adjust waveValue layout
                waveView.getLayoutParams().height = (int)(cw*0.65);
                waveView.getLayoutParams().width = (int)(cw*0.65);
                waveView.setLayoutParams(waveView.getLayoutParams());

                //adjust font size
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Scales text against a 1080-pixel-wide screen: a width of 1440 multiplies both
                // text sizes by about 1.33, and a width of exactly 1080 skips scaling.
                float density = dm.widthPixels/1080.0f;
                if(density == 1){
                    return;
                }
                waveView.setTextSize(waveView.getTextSize()*density);
                waveView.setUnitTextSize(waveView.getUnitTextSize()*density);
            }
        });
    }

    @Override
    public void onStop(){
        super.onStop();
        visible = false;
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Removing message 1 ends the refresh loop; without this, each onActivityCreated would
        // start another loop alongside the old one.
        handler.removeMessages(1);
        layoutApplied = false;
    }
}
