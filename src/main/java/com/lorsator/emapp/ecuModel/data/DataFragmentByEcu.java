/*
 * Hosts two child chart fragments in one container and lets the user switch between them with a
 * wheel picker. onCreateView inflates the layout, binds the views and titles, then initFragments
 * removes any child fragments already held by the child manager and adds both charts, showing the
 * first. The picker's selection goes to switchTab, which hides the current child and shows or adds
 * the chosen one, keeping currentIndex and the title text in step. On each enter animation,
 * refreshChart redraws the visible chart, but it skips its first call.
 */
package com.lorsator.emapp.ecuModel.data;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

import ecu.EcuUtils;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import app.util2.CommUtils;

import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.List;

public class DataFragmentByEcu extends BaseFragmentByEcu {

    private Context context;

    private LinearLayout chooseTitleLayout;
    private TextView chooseTitleView;
    private ImageView dataListButton;
    private FrameLayout contentFrame;

    /**
     * Positions match titles: index 0 is the ECU chart and index 1 the meter chart, and
     * currentIndex indexes both lists.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private int currentIndex = 0;

    private List<String> titles = new ArrayList<>();
    /**
     * Set by an enter animation and cleared by any other, so a second enter call with no exit in
     * between does not refresh the chart again.
     */
    private boolean animationShown = false;

    /**
     * Makes refreshChart skip its first call, when the charts have only just been created.
     */
    private boolean firstShow = true;


    private EcuChartFragmentByEcu ecuFragment;

    private MeterChartFragmentByEcu meterFragment;


    private void initViews(View view) {
        chooseTitleLayout = view.findViewById(R.id.linearLayout_choose_title);
        chooseTitleView = view.findViewById(R.id.tv_choose_title);
        dataListButton = view.findViewById(R.id.btn_data_list);
        contentFrame = view.findViewById(R.id.content);
        // Cleared first so a recreated view does not append duplicate titles; the order must match
        // the fragments list.
        titles.clear();
        titles.add(CommUtils.getResStringOrDefault(R.string.ecu_history_data, ""));
        titles.add(CommUtils.getResStringOrDefault(R.string.meter_history_data, ""));

        dataListButton.setOnClickListener(v -> showDataPicker());
    }

    public static DataFragmentByEcu newInstance() {
        DataFragmentByEcu fragment = new DataFragmentByEcu();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_by_ecu, container, false);
        context = this.getContext();
        initViews(view);
        initFragments();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onVisible();
        }
    }

    private void onVisible(){
    }

    private void updateTitleVisibility() {
        // The title selector is shown only when EcuUtils reports a V2 series device.
        chooseTitleLayout.setVisibility(EcuUtils.isV2Series() ? View.VISIBLE : View.GONE);
    }


    private void showDataPicker() {
        // Only the first column index is used, because setPicker below is given a single list.
        OptionsPickerView pickerView = new OptionsPickerBuilder(getContext(), (OnOptionsSelectListener) (options1, options2, options3, v) ->
                switchTab(options1))
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .build();
        pickerView.setPicker(titles);
        pickerView.show();
        // Called after show so the wheel opens on the chart currently displayed.
        pickerView.setSelectOptions(currentIndex);
    }

    private void switchTab(int index) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment from = fragments.get(currentIndex);
        Fragment to = fragments.get(index);
        // Example: with currentIndex 0 and index 1, both children were already added by
        // initFragments, so the ecu chart is hidden and the meter chart is shown. When the same
        // tab is chosen, the child is added only if it is missing.
        if (from != to) {
            if (!to.isAdded()) {
                transaction.hide(from).add(R.id.content, to);
            } else {
                transaction.hide(from).show(to);
            }
        } else {
            if (!to.isAdded()) {
                transaction.add(R.id.content, to).show(to);
            }
        }
        // commit runs later, but currentIndex and the title are updated at once, so they reflect
        // the choice before the swap is visible.
        transaction.commit();
        currentIndex = index;
        chooseTitleView.setText(titles.get(index));
    }


    private void initFragments() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        // The child manager can still hold fragments, for example after the view is recreated.
        // They are removed with commitNow before new ones are added, so two fragments never share
        // the same tag. The loop reads a list that stays unchanged until the commit.
        if (!getChildFragmentManager().getFragments().isEmpty()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            for (int i = 0; i < getChildFragmentManager().getFragments().size(); i++) {
                transaction.remove(getChildFragmentManager().getFragments().get(i));
            }
            transaction.commitNow();
            fragments.clear();
        }

        ecuFragment = EcuChartFragmentByEcu.newInstance("ecuFragment");
        meterFragment = MeterChartFragmentByEcu.newInstance("meterFragment");

        fragments.add(ecuFragment);
        fragments.add(meterFragment);

        // Both charts are added in one transaction with the meter chart hidden, so switchTab later
        // only needs to hide and show them.
        getChildFragmentManager().beginTransaction()
                .add(R.id.content, ecuFragment, "ecuFragment")
                .add(R.id.content, meterFragment, "meterFragment")
                .hide(meterFragment)
                .show(ecuFragment)
                .commit();

        // Reset together with the title so they match the chart shown by the transaction above.
        currentIndex = 0;
        chooseTitleView.setText(titles.get(0));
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
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The chart refresh and the title-visibility check run only on an enter animation, which
        // happens each time this fragment comes back into view.
        if (enter && !animationShown) {
            animationShown = true;
            refreshChart(currentIndex);
            updateTitleVisibility();
        } else {
            animationShown = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    private void refreshChart(int index) {
        if (firstShow) {
            firstShow = false;
            return;
        }
        // The fragment is looked up by its tag rather than through the fields, so the call reaches
        // the instance the child manager actually holds; nothing happens if none is found.
        if (index == 0) {
            EcuChartFragmentByEcu fragByTag = (EcuChartFragmentByEcu) getChildFragmentManager().findFragmentByTag("ecuFragment");
            if (fragByTag != null) {
                fragByTag.redrawChart();
                fragByTag.resetToToday();
            }
        } else {
            MeterChartFragmentByEcu fragByTag = (MeterChartFragmentByEcu) getChildFragmentManager().findFragmentByTag("meterFragment");
            if (fragByTag != null) {
                fragByTag.redrawChart();
                fragByTag.refreshToday();
            }
        }
    }
}
