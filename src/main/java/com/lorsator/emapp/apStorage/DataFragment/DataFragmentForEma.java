/*
 * Hosts two child chart pages, ECU history at index 0 and meter history at index 1, in one content
 * frame and switches between them through a picker opened by the data-list button. setupFragments
 * creates and adds both pages with the ECU page shown; switchTo hides the current page and shows
 * the chosen one, keeping selectedIndex and currentFragment in step. On an entering animation the
 * current page is reloaded, except the first time, which firstLoad skips. The stored meter record
 * then decides whether the title layout is visible.
 */
package com.lorsator.emapp.apStorage.DataFragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ecu.data.DataViewFactory;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.po.FullMeter;

import app.util.JsonUtils;
import app.locale.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommUtils;

import com.bigkoo.pickerview.view.OptionsPickerView;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import skin.support.content.res.SkinCompatResources;

public class DataFragmentForEma extends BaseFragmentByEcu {

    private Context context;
    private LinearLayout chooseTitleLayout;
    private EcuChartFragmentByStorage ecuFragment;
    private MeterChartFragmentByStorage meterFragment;
    private Fragment currentFragment;
    private TextView chooseTitleView;
    /**
     * Opens the page picker; in this class the title layout itself has no click listener.
     */
    private android.widget.ImageButton dataListButton;
    private List<Fragment> fragments = new ArrayList<>();
    private int selectedIndex = 0;
    private List<String> titles = new ArrayList<>();
    private FrameLayout contentFrame;
    /**
     * Set by the first entering animation and cleared by any other call, so only one refresh runs
     * per entry.
     */
    private boolean animationShown = false;
    private boolean firstLoad = true;  // 第一次载入标志

    private void initViews(View v) {
        //titlebar
        chooseTitleLayout = (LinearLayout) v.findViewById(R.id.linearLayout_choose_title);
        chooseTitleView = (TextView) v.findViewById(R.id.tv_choose_title);
        dataListButton = v.findViewById(R.id.btn_data_list);
        contentFrame = v.findViewById(R.id.content);
        titles.clear();
        // Fixed order of ECU history then meter history, matching the order in which
        // setupFragments adds pages to fragments.
        titles.add(getResources().getString(R.string.ecu_history_data));
        titles.add(getResources().getString(R.string.meter_history_data));

        dataListButton.setOnClickListener(view -> onTitleClicked());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_by_ecu, container, false);
        context = getContext();
        initViews(view);
        setupFragments();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onShown();
        }
    }

    private void onShown() {
        // 在Fragment显示时执行的操作
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter && !animationShown) {
            animationShown = true;
            refreshOnEnter(selectedIndex);
            // Unlike refreshOnEnter, this runs on every qualifying entry including the first,
            // because firstLoad does not gate it.
            refreshMeterVisibility();
        } else {
            animationShown = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * The first call only clears firstLoad; on later calls, and only when the app type is emaApp,
     * it reloads the ECU page or refreshes the meter page's ECU info and logs any exception.
     * Unlike the storage variant, there is no reset to today here.
     */
    private void refreshOnEnter(int selectedIndex) {
        if (firstLoad) {
            firstLoad = false; // 第一次載入時，忽略
            return;  // 第一次載入不刷新
        }
        if ("emaApp".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppType())) {
            try {
                if (currentFragment == ecuFragment) {
                    ecuFragment.reload();
                } else if (currentFragment == meterFragment) {
                    meterFragment.refreshEcuInfo();
                }
            } catch (Exception e) {
                Log.e("DataFragmentForEma", "Failed to reload page", e);
            }
        }
    }

    /**
     * Prepares DataViewFactory, first through the instance init and then through the static reset,
     * and then reads the meter record stored as JSON under the "meter" preference key.
     */
    private void refreshMeterVisibility() {
        DataViewFactory dataViewFactory = new DataViewFactory();
        dataViewFactory.init(-1, getActivity());
        DataViewFactory.reset();
        FullMeter meter = JsonUtils.fromJson(PrefsUtils.getString("meter"), FullMeter.class);
        // With no meter record, the title layout keeps whatever visibility it already had and
        // enabledTypes is not assigned.
        if (meter != null) {
            // Flag 1 enables both data types through the static enabledTypes array and shows the
            // title layout; any other flag hides the layout.
            if (meter.getFlag() == 1) {
                int[] eft = new int[]{1, 1};
                DataViewFactory.enabledTypes = eft;
                chooseTitleLayout.setVisibility(View.VISIBLE);
            } else {
                chooseTitleLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showTitlePicker() {
        // The picker's single column lists the two titles, and the chosen row index goes straight
        // to switchTo.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), (options1, options2, options3, view) -> {
            onTitleChosen(this, options1);
        }).setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, "")).setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, "")).setCancelColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dataTag)).build();
        pvOptions.setPicker(titles);
        pvOptions.show();
        // Preselects the row of the current page.
        pvOptions.setSelectOptions(selectedIndex);
    }

    private void onTitleClicked() {
        showTitlePicker();
    }

    static void onTitleChosen(DataFragmentForEma mainFragment, int optionIndex) {
        mainFragment.switchTo(optionIndex);
    }

    private void switchTo(int titleIndex) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment fromFragment = fragments.get(selectedIndex);
        Fragment targetFragment = fragments.get(titleIndex);
        // A different page is shown, or added if it never was, after the old one is hidden;
        // reselecting the current page adds it only if it was never added. setupFragments adds
        // both pages up front, so normally only the show path runs.
        if (fromFragment != targetFragment) {
            if (!targetFragment.isAdded()) {
                transaction.hide(fromFragment).add(R.id.content, targetFragment);
            } else {
                transaction.hide(fromFragment).show(targetFragment);
            }
        } else {
            if (!targetFragment.isAdded()) {
                transaction.add(R.id.content, targetFragment).show(targetFragment);
            }
        }
        // commit() is asynchronous, but selectedIndex, currentFragment and the title change
        // immediately.
        transaction.commit();
        selectedIndex = titleIndex;
        currentFragment = targetFragment;
        chooseTitleView.setText(titles.get(titleIndex));
    }

    private void setupFragments() {
        // 避免重复添加
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        if (fragments != null && (!fragments.isEmpty() || !getChildFragmentManager().getFragments().isEmpty())) {
            // 先移除旧的 Fragment（如果有）
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Removals are queued until commitNow, so the manager's list keeps its size during the
            // loop and every existing child is removed.
            for (int i = 0; i < getChildFragmentManager().getFragments().size(); i++) {
                transaction = transaction.remove(getChildFragmentManager().getFragments().get(i));
            }
            // Runs synchronously so the old pages are gone before the new ones are added under the
            // same tags.
            transaction.commitNow();
            fragments.clear();
        }

        ecuFragment = EcuChartFragmentByStorage.newInstance("ecuFragment");
        meterFragment = MeterChartFragmentByStorage.newInstance("meterFragment");
        fragments.add(ecuFragment);
        fragments.add(meterFragment);

        // Both pages enter the frame at once with the meter page hidden, so later switches only
        // toggle visibility.
        getChildFragmentManager().beginTransaction()
                .add(R.id.content, ecuFragment, "ecuFragment")
                .add(R.id.content, meterFragment, "meterFragment")
                .hide(meterFragment).show(ecuFragment)
                .commit();

        // Title index 0 is the ECU history title, matching the ECU page shown here.
        chooseTitleView.setText(titles.get(0));
        selectedIndex = 0;
        currentFragment = ecuFragment;
    }


}
