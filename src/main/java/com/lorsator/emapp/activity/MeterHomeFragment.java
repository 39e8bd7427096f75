/*
 * Shows a meter summary for the logged-in user. onCreateView binds the views and sets up
 * pull-to-refresh and a two-page banner. requestData runs on each resume and each pull. A
 * successful response fills labels for status, lifetime and current energy, meter percentage and
 * CO2, and rebuilds two value maps that feed the banner pages. Both onSuccess and onFailure stop
 * the refresh animation through onTimeout, and server numbers pass through parseFloatSafe, so
 * missing or malformed values show as zero instead of throwing.
 */
package com.lorsator.emapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.BannerViewBean;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.MeterHomeInfo;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnPageChangeListener;

import adapter.BannerViewAdapter;
import app.ui.widget.PowerStorageView;
import app.ui.widget.ProductionDataHolder;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;
import network.OkHttpRequester;
import network.ResponseCodes;
import network.ResultCallback;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.reflect.TypeToken;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;

public class MeterHomeFragment extends BaseFragmentByEcu {
    private TextView lastUpdateTimeView;

    private TextView systemModeView;

    private TextView co2ValueView;

    private TextView co2UnitView;

    private TextView selfValueView;

    private Banner banner;

    /**
     * Index of the banner page selected last; onPageSelected writes it.
     */
    private int currentPage = 1;

    private SmartRefreshLayout refreshLayout;

    private ProductionDataHolder productionDataHolder;

    private PowerStorageView productionData;

    /**
     * Production energy figures for banner page 1, rebuilt on each successful response and pushed
     * again when that page is selected; null until the first success.
     */
    private Map<String, Float> productionValues;

    /**
     * Consumption power figures for banner page 0, handled the same way as productionValues.
     */
    private Map<String, Float> consumptionValues;

    private TextView productValueView;

    private TextView productUnitView;

    private TextView consumValueView;

    private TextView consumUnitView;

    private TextView totalConsumedValueView;

    private TextView totalConsumedUnitView;

    private TextView powerSavedValueView;

    private TextView powerSavedUnitView;

    /**
     * Posts userId to the meter home endpoint and decodes the body as BaseData<MeterHomeInfo>.
     * Views are touched only inside runOnUiThread; if the activity is null the fragment is
     * detached and the result is dropped.
     */
    private void requestData() {
        Map<String, String> param = new HashMap();
        param.put("userId", BaseApplication.getLoginInfo().getUser().getId());
        new OkHttpRequester().post(getActivity(), ApiUrls.meterHomeUrl, param, new ResultCallback<BaseData<MeterHomeInfo>>() {
            @Override
            public Type getType() {
                return new TypeToken<BaseData<MeterHomeInfo>>() {
                }.getType();
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onSuccess(BaseData<MeterHomeInfo> result) {
                // Runs first so the refresh spinner stops even when the code is not a success or
                // the data is null.
                onTimeout();
                if (ResponseCodes.isSuccess(result.getCode())) {
                    if (result.getData() != null) {
                        MeterHomeInfo meterHomeInfo = result.getData();
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            // The time shown is the device clock at the moment the response is
                            // handled, not a value from the server.
                            lastUpdateTimeView.setText(CommUtils.getResString(R.string.ess_last_communication) + DateUtils.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
                            // Status reads normal if any of the four fields parses to a number
                            // above zero. If all are zero, negative, missing or malformed, it
                            // reads no communication.
                            if (isPositive(meterHomeInfo.getSEnergy()) || isPositive(meterHomeInfo.getBEnergy())
                                    || isPositive(meterHomeInfo.getUsageEnergy()) || isPositive(meterHomeInfo.getToday())) {
                                systemModeView.setText(R.string.normal);
                            } else {
                                systemModeView.setText(R.string.no_communication);
                            }
                            Float pLifetimeEnergy = parseFloatSafe(meterHomeInfo.getPLifetimeEnergy());
                            String[] powerSaved = AppUtils.formatEnergy(pLifetimeEnergy);
                            powerSavedValueView.setText(powerSaved[0]);
                            powerSavedUnitView.setText(powerSaved[1]);
                            Float uLifetimeEnergy = parseFloatSafe(meterHomeInfo.getULifetimeEnergy());
                            String[] consumed = AppUtils.formatEnergy(uLifetimeEnergy);
                            totalConsumedValueView.setText(consumed[0]);
                            totalConsumedUnitView.setText(consumed[1]);
                            // Example: "0.456" becomes 45.6 and is printed with two decimals as
                            // 45.60%. A missing field shows --%.
                            if (meterHomeInfo.getMeterPercent() != null) {
                                DecimalFormat df = new java.text.DecimalFormat("#.00");
                                Float meterPercent = parseFloatSafe(meterHomeInfo.getMeterPercent());
                                selfValueView.setText(df.format(meterPercent * 100) + "%");
                            } else {
                                selfValueView.setText("--%");
                            }
                            // A missing CO2 field shows "--" with unit t. Otherwise the number
                            // from formatWeight is shown without its sign, so -1.5 shows as 1.5.
                            if (meterHomeInfo.getPCo2() == null) {
                                co2ValueView.setText("--");
                                co2UnitView.setText("t");
                            } else {
                                Float co2 = parseFloatSafe(meterHomeInfo.getPCo2());
                                String[] pCo2 = AppUtils.formatWeight(co2);
                                co2ValueView.setText(formatAbs(pCo2[0]));
                                co2UnitView.setText(pCo2[1]);
                            }
                            Float uEnergy = parseFloatSafe(meterHomeInfo.getUEnergy());
                            String[] consum = AppUtils.formatEnergy(uEnergy);
                            consumValueView.setText(consum[0]);
                            consumUnitView.setText(consum[1]);
                            // Production goes through showEnergy, which shows "--" with unit kwh
                            // for a missing value. The consumption field above instead turns a
                            // missing value into 0.
                            showEnergy(meterHomeInfo.getPEnergy(), productValueView, productUnitView, "kwh");
                            Float pEnergy = parseFloatSafe(meterHomeInfo.getPEnergy());
                            Float sEnergy = parseFloatSafe(meterHomeInfo.getSEnergy());
                            Float bEnergy = parseFloatSafe(meterHomeInfo.getBEnergy());
                            Float pPower = parseFloatSafe(meterHomeInfo.getPPower());
                            Float cPower = parseFloatSafe(meterHomeInfo.getCPower());
                            Float uPower = parseFloatSafe(meterHomeInfo.getUPower());
                            // Power readings fill the consumption map for page 0 and energy
                            // readings the production map for page 1. Both are pushed to their
                            // views now, not only when a page is selected.
                            setConsumptionValues(uPower, pPower, cPower);
                            setProductionValues(uEnergy, pEnergy, sEnergy, bEnergy);
                        });
                    }
                }
            }

            @Override
            public void onFailure(String error, int code) {
                onTimeout();
            }

            @Override
            public void onError(String error, int code) {

            }

            @Override
            public void onFinish(String url) {

            }
        });
    }

    /**
     * Pull-to-refresh only, with load-more turned off. Each pull calls requestData, and onTimeout
     * closes the header when the response arrives.
     */
    private void initRefresh() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                requestData();
            }

        });
    }

    /**
     * Page 0 is the PowerStorageView with consumption power, and page 1 is the
     * ProductionDataHolder with production energy. Auto-loop is off, so pages change only by
     * swiping, and the lifecycle observer ties the banner to this fragment's lifecycle.
     */
    private void initBanner() {
        productionData = new PowerStorageView(getContext());
        productionDataHolder = new ProductionDataHolder(getContext());
        List<BannerViewBean> data = new ArrayList<>();
        data.add(new BannerViewBean(productionData, "", 1));
        data.add(new BannerViewBean(productionDataHolder, "", 1));
        BannerViewAdapter adapter = new BannerViewAdapter(data);
        banner.setAdapter(adapter, false);
        banner.addBannerLifecycleObserver(this);
        banner.setIndicator(new CircleIndicator(getContext()));
        banner.isAutoLoop(false);
        banner.setIndicatorSelectedWidth(20);
        banner.setIndicatorNormalWidth(20);
        banner.setIndicatorNormalColor(getContext().getColor(R.color.gray));
        banner.setIndicatorSelectedColor(getContext().getColor(R.color.orange_storage));
        banner.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Re-applies the stored map to the page that just became visible; before the first
                // successful response that map is still null.
                currentPage = position;
                if (1 == position) {
                    productionDataHolder.setValue(productionValues);
                } else {
                    productionData.setValue(consumptionValues);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Builds a new map on each call instead of editing the old one, then updates the holder at
     * once. The keys mPpower, mHpower, mIpower and mEpower receive pEnergy, uEnergy, bEnergy and
     * sEnergy respectively.
     */
    private void setProductionValues(Float uEnergy, Float pEnergy, Float sEnergy, Float bEnergy) {
        productionValues = new HashMap<>();
        productionValues.put("mPpower", pEnergy);
        productionValues.put("mHpower", uEnergy);
        productionValues.put("mIpower", bEnergy);
        productionValues.put("mEpower", sEnergy);
        productionDataHolder.setValue(productionValues);
    }

    private void setConsumptionValues(Float uPower, Float pPower, Float cPower) {
        consumptionValues = new HashMap<>();
        consumptionValues.put("mUpower", uPower);
        consumptionValues.put("mPpower", pPower);
        consumptionValues.put("mCpower", cPower);
        productionData.setValue(consumptionValues);
    }

    /**
     * Finishes the refresh only when one is running, so responses to resume-triggered requests,
     * which have no pull in progress, change nothing.
     */
    @Override
    public void onTimeout() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.finishRefresh();
        }
    }

    public MeterHomeFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is empty because the fragment takes no parameters.
     */
    public static MeterHomeFragment newInstance() {
        MeterHomeFragment fragment = new MeterHomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before any requestData, because the success path writes to all these views.
     * initRefresh and initBanner come last because they need refreshLayout and banner found first.
     */
    private void bindViews(View view) {
        lastUpdateTimeView = view.findViewById(R.id.tv_last_update_time);
        systemModeView = view.findViewById(R.id.tv_system_mode);
        productValueView = view.findViewById(R.id.tv_product_value);
        productUnitView = view.findViewById(R.id.tv_product_unit);
        consumValueView = view.findViewById(R.id.tv_consum_value);
        consumUnitView = view.findViewById(R.id.tv_consum_unit);
        selfValueView = view.findViewById(R.id.tv_self_value);
        powerSavedValueView = view.findViewById(R.id.tv_power_saved_value);
        powerSavedUnitView = view.findViewById(R.id.tv_power_saved_unit);
        totalConsumedUnitView = view.findViewById(R.id.tv_total_consumed_unit);
        totalConsumedValueView = view.findViewById(R.id.tv_total_consumed_value);
        co2ValueView = view.findViewById(R.id.tv_co2_value);
        co2UnitView = view.findViewById(R.id.tv_co2_unit);
        banner = view.findViewById(R.id.banner);
        refreshLayout = view.findViewById(R.id.smart_refresh_layout);
        initRefresh();
        initBanner();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meter_home, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Fetches again each time the fragment resumes, including the first time it is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestData();
    }

    /**
     * Returns 0 for null, empty or non-numeric text: "12.5" gives 12.5, while "abc" and null give
     * 0. Float.parseFloat throws on null, and the catch covers that too.
     */
    public Float parseFloatSafe(String s) {
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * True only for a value that parses above zero: "0.1" is true, while "0", "-2" and null are
     * false. parseFloatSafe already turns parse errors into 0, so they end up as false.
     */
    public Boolean isPositive(String s) {
        try {
            Float f = parseFloatSafe(s);
            if (f > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Drops the sign and prints the float's default text, for example "-1.50" becomes "1.5"; text
     * that does not parse gives "--".
     */
    private String formatAbs(String s) {
        try {
            float value = Math.abs(Float.parseFloat(s));
            return "" + value;
        } catch (Exception e) {
            return "--";
        }
    }

    /**
     * Null shows "--" with defaultUnit. Otherwise the magnitude is formatted, so "-3.2" is shown
     * like 3.2 with the unit chosen by formatEnergy, and a malformed non-null value shows as zero.
     */
    private void showEnergy(String value, TextView valueView, TextView unitView, String defaultUnit) {
        if (value == null) {
            valueView.setText("--");
            unitView.setText(defaultUnit);
        } else {
            float energy = Math.abs(parseFloatSafe(value));
            String[] formatEnergy = AppUtils.formatEnergy(energy);
            valueView.setText(formatEnergy[0]);
            unitView.setText(formatEnergy[1]);
        }
    }
}
