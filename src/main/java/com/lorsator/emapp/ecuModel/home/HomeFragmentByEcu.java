/*
 * Shows an ECU's home dashboard: power, inverters online, today's and lifetime energy, a CO2
 * figure, and status lines for the ECU and internet links. On its first enter animation, or on
 * pull-to-refresh, it loads ECU data on a worker thread. Worker threads write dataMap,
 * internetStatus or ecuTime and then post a message to messageHandler. After message 1 fills the
 * views, showHomeData may ask for internet status (message 3). That reply asks for the ECU clock
 * (message 4), and the phone's time is pushed to the ECU when the two differ too much.
 */
package com.lorsator.emapp.ecuModel.home;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.LocalConnectionActivityByEcu;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.myView.CardIndexViewFromEMA;
import com.lorsator.emapp.ecuModel.myView.WaveViewByEcu;

import app.util.AppUtils;
import app.locale.PrefsUtils;

import app.util2.EcuApi;
import app.util2.CommUtils;

import ecu.EcuUtils;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeFragmentByEcu extends BaseFragmentByEcu {
    private LinearLayout rootLayout;

    private TextView currentPowerText;
    private WaveViewByEcu waveView;
    private CardIndexViewFromEMA co2Card;
    private CardIndexViewFromEMA capacityCard;
    private CardIndexViewFromEMA totalCard;
    private CardIndexViewFromEMA todayCard;
    private RefreshLayout smartRefreshLayout;
    private ConstraintLayout waveOuterLayout;
    private ConstraintLayout infoOuterLayout;
    private TextView ecuCommunicationText;
    private TextView internetCommunicationText;
    private final String tag = "HomeFragment";
    /**
     * Makes sure one enter animation triggers one load; exit animations and onPause clear it so
     * the next entry loads again.
     */
    private boolean animated = false;
    /**
     * Replaced wholesale by the worker in fetchEcuData; whether it is empty decides which branch
     * message 1 takes.
     */
    private Map<String, Object> dataMap = new HashMap<String, Object>();
    private String internetStatus;
    /**
     * Fourteen digits in the same yyyyMMddHHmmss pattern that syncEcuTime parses; overwritten by
     * getEcuTime before message 4.
     */
    private String ecuTime = "19700101000025";
    /**
     * Set only when a usable ECU time arrives, so every internet-status reply asks for the time
     * again until one does.
     */
    private boolean timeChecked = false;
    private boolean ready = true;
    /**
     * Filled in showHomeData and shown beside the icon in the ECU status line.
     */
    private String ecuId = "";
    private boolean pending = false;

    public HomeFragmentByEcu() {
    }

    // 1: ECU data loaded, 3: internet status loaded, 4: ECU time loaded
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // Closes both the dialog opened in onCreateAnimation and a pull-to-refresh
                    // spinner, since either can start this load; the internet line stays hidden
                    // until message 3 shows it again.
                    dismissDialog();
                    if (smartRefreshLayout.isRefreshing()) {
                        smartRefreshLayout.finishRefresh();
                    }
                    internetCommunicationText.setVisibility(View.GONE);

                    if (!dataMap.isEmpty()) {
                        // Records app-wide that a data load has succeeded, which the empty-data
                        // branch below reads.
                        BaseApplication.setFlag(true);
                        // The image getter calls getResources, which needs the fragment attached.
                        if(isAdded()){
                            showHomeData();
                            Html.ImageGetter imgGetter = new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    // Html passes the img src string, a drawable resource id
                                    // written in decimal, so parseInt turns it back into the id;
                                    // bounds are set to the intrinsic size because Html draws an
                                    // image inside its bounds.
                                    int drawableId = Integer.parseInt(source);
                                    Drawable drawable = getResources().getDrawable(drawableId);
                                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                    return drawable;
                                }
                            };
                            String source = " <img src=\"2131624068\"/> " + ecuId;
                            ecuCommunicationText.setText(Html.fromHtml(source, imgGetter, null));
                        }
                    } else {
                        // With no success recorded yet, the user is sent to
                        // LocalConnectionActivityByEcu with toActivity "0"; after an earlier
                        // success only the unconnected status is shown and the internet line is
                        // cleared.
                        if (!BaseApplication.isFlag()) {
                            // A reply after the user has left the screen opens nothing.
                            if (!isAdded()) {
                                break;
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("toActivity", "0");

                            openActivityNewTaskWithBundle(LocalConnectionActivityByEcu.class, bundle);

                        } else {
                            if(isAdded()){
                                Html.ImageGetter imgGetter = new Html.ImageGetter() {
                                    @Override
                                    public Drawable getDrawable(String source) {
                                        int drawableId = Integer.parseInt(source);
                                        Drawable drawable = getResources().getDrawable(drawableId);
                                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                        return drawable;
                                    }

                                };
                                String source = " <img src=\"2131624070\"/> " + CommUtils.getResStringOrDefault(R.string.ecu_unconnected, "");
                                ecuCommunicationText.setText(Html.fromHtml(source, imgGetter, null));
                                internetCommunicationText.setText("");
                            }
                        }
                    }
                    break;

                case 3:
                    if (!isAdded()) {
                        break;
                    }
                    // Case 3 follows fetchInternetStatus; only the exact string "1" counts as
                    // connected, and null or any other value shows the unconnected text.
                    internetCommunicationText.setVisibility(View.VISIBLE);
                    Html.ImageGetter imgGetter = null;
                    String source = null;
                    if (internetStatus != null && internetStatus.equals("1")) {
                        source = " <img src=\"2131624068\"/> " + CommUtils.getResStringOrDefault(R.string.internet_connected, "");
                        imgGetter = new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                int drawableId = Integer.parseInt(source);
                                Drawable drawable = getResources().getDrawable(drawableId);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                return drawable;
                            }
                        };
                        internetCommunicationText.setText(Html.fromHtml(source, imgGetter, null));

                    } else {
                        source = " <img src=\"2131624070\"/> " + CommUtils.getResStringOrDefault(R.string.internet_unconnected, "");
                        imgGetter = new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                int drawableId = Integer.parseInt(source);
                                Drawable drawable = getResources().getDrawable(drawableId);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                return drawable;
                            }
                        };
                        internetCommunicationText.setText(Html.fromHtml(source, imgGetter, null));

                    }
                    // Asks for the ECU clock after each internet-status reply until timeChecked is
                    // set.
                    if (!timeChecked) {
                        fetchEcuTime();
                    }
                    break;
                case 4:
                    // A null or "fail" answer skips the sync and leaves timeChecked false, so the
                    // next status reply retries.
                    if (ecuTime != null && !"fail".equalsIgnoreCase(ecuTime)) {
                        timeChecked = true;
                        syncEcuTime();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * The worker writes internetStatus before posting message 3, so the handler reads the new
     * value.
     */
    private void fetchInternetStatus() {
        new Thread(new Runnable() {
            // Each call makes a new thread with its own Message, so no message is sent twice.
            Message message = new Message();

            @Override
            public void run() {
                EcuApi api = new EcuApi();
                internetStatus = api.getInternetStatus(2);
                message.what = 3;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    private void fetchEcuTime() {
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi api = new EcuApi();
                ecuTime = api.getEcuTime();
                message.what = 4;
                messageHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * A null field can only come from an earlier getEcuData result, since nothing else assigns
     * null; the worker then replaces the map with a new result.
     */
    private void fetchEcuData() {
        if (dataMap == null) {
            dataMap = new HashMap<String, Object>();
        } else {
            dataMap.clear();
        }
        new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi api = new EcuApi();
                dataMap = api.getEcuData();
                message.what = 1;
                messageHandler.sendMessage(message);
            }
        }).start();
    }


    /**
     * Pull-down only; load-more is off, and the pull runs the same fetch as first entry, which
     * case 1 finishes.
     */
    private void setupRefreshLayout() {
        smartRefreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        smartRefreshLayout.setEnableLoadMore(false);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                fetchEcuData();
            }
        });
    }

    /**
     * Passes an empty Bundle as arguments.
     */
    public static HomeFragmentByEcu newInstance() {
        HomeFragmentByEcu fragment = new HomeFragmentByEcu();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The first enter call shows the dialog and loads data; any other call, exit included,
        // clears the flag.
        if (enter && !animated) {
            animated = true;
            showDialog(getActivity());
            fetchEcuData();
        } else {
            animated = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // Pushes the phone's time to the ECU when the ECU clock is off by more than five minutes
    private void syncEcuTime() {
        // ecuTimeS is the phone's current time in the ECU pattern, the value sent if a push is
        // needed.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        final String ecuTimeS = sdf.format(new Date(System.currentTimeMillis()));
        long ecuTimeL = 0;
        long time = System.currentTimeMillis() / 1000;
        try {
            // Both times are read in the device's default time zone, so the gap is plain clock
            // drift in seconds. If parsing fails, ecuTimeL stays 0, the gap is huge, and the time
            // is pushed.
            ecuTimeL = sdf.parse(ecuTime).getTime() / 1000;
        } catch (ParseException e) {
            System.out.println(e.toString());
        }

        // Example: phone 12:00:00 and ECU 11:54:00 gives 360 s, more than 300, so it pushes; ECU
        // 11:56:00 gives 240 s and nothing is sent.
        if (Math.abs(time - ecuTimeL) > 5 * 60) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EcuApi api = new EcuApi();
                    api.setEcuTime(ecuTimeS);
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_by_ecu, null);
        rootLayout = rootView.findViewById(R.id.home_root);
        currentPowerText = rootView.findViewById(R.id.home_current_power);
        waveView = rootView.findViewById(R.id.home_wave_view);
        co2Card = rootView.findViewById(R.id.home_co2);
        capacityCard = rootView.findViewById(R.id.home_capacity);
        todayCard = rootView.findViewById(R.id.home_today);
        totalCard = rootView.findViewById(R.id.home_total);
        smartRefreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        waveOuterLayout = rootView.findViewById(R.id.home_wave_outer);
        infoOuterLayout = rootView.findViewById(R.id.home_info_outer);
        ecuCommunicationText = rootView.findViewById(R.id.tv_ecu_communication);
        internetCommunicationText = rootView.findViewById(R.id.tv_internet_communication);

        // The wave stays empty until showHomeData supplies power.
        waveView.setWavePercent(0);
        setupRefreshLayout();

        return rootView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }


    /**
     * Each value is read through String.valueOf, so a missing key becomes "null"; for
     * lift_time_energy that makes parseDouble throw NumberFormatException.
     */
    public void showHomeData() {
        ecuId = String.valueOf(dataMap.get("ecu_id"));
        BaseApplication.getApStorageInfo().setCurrentDeviceId(ecuId);
        BaseApplication.setExtraInfo(String.valueOf(dataMap.get("software_version")));
        // When the firmware check fails, message 3 never comes, so the internet line stays hidden
        // and the ECU clock is never synced.
        if (EcuUtils.isFirmwareSupported()) {
            fetchInternetStatus();
        }

        waveView.setUnit("W");
        waveView.setValue(String.valueOf(dataMap.get("last_system_power")));
        // The wave fill is not proportional to power: exactly "0" gives 0, anything else, even
        // "0.0", gives 0.618.
        waveView.setWavePercent("0".equals(String.valueOf(dataMap.get("last_system_power"))) ? 0.0f : 0.618f);
        waveView.beginAnimating();
        capacityCard.setUnit("");
        // Online over total inverters, for example "3/4".
        capacityCard.setValue(dataMap.get("inverter_number_online") + "/" + dataMap.get("inverter_number"));
        // Below 10000 kWh the raw string is shown. Otherwise it is divided by 1000 and formatted
        // to two decimals, so 12345.6 kWh shows as "12.35" MWh.
        if (Double.parseDouble(String.valueOf(dataMap.get("lift_time_energy"))) < 10000) {
            totalCard.setValue(String.valueOf(dataMap.get("lift_time_energy")));
            totalCard.setUnit("kWh");
        } else {
            PrefsUtils.get("language");

            totalCard.setUnit("MWh");
            totalCard.setValue(String.format(Locale.US, "%.2f",
                    Double.parseDouble(String.valueOf(dataMap.get("lift_time_energy"))) / 1000));
        }
        todayCard.setUnit("kWh");
        todayCard.setValue(String.valueOf(dataMap.get("current_day_energy")));
        // Lifetime energy divided by 1.36, so 1360 gives "1000.0"; formatValueUnits with 5 returns
        // the value first and its unit second.
        List<String> cvaValue = AppUtils.formatValueUnits(String.valueOf(Double.parseDouble(String.valueOf(dataMap.get("lift_time_energy"))) / 1.36), 5);
        co2Card.setValue(cvaValue.get(0));
        co2Card.setUnit(cvaValue.get(1));
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets the next enter animation reload data after the fragment comes back.
        animated = false;
    }
}
