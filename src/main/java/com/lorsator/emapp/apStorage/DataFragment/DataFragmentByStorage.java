/*
 * Hosts a set of child chart pages in one content frame and lets the user switch between them
 * through a picker opened from the title bar. initViews builds the picker titles and
 * setupFragments builds the page list, both in the same flag-driven order, so one picker index
 * selects the matching entry in each. switchTo hides the current page and shows or adds the chosen
 * one, and records it in selectedIndex and currentFragment. On resume and on an entering animation
 * the current page is reset to today, and firstLoad makes the first such call on a new instance do
 * nothing.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;
import com.lorsator.emapp.ecuModel.data.EcuChartFragmentByEcu;
import com.lorsator.emapp.ecuModel.data.MeterChartFragmentByEcu;

import app.util2.CommUtils;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.List;

import com.bigkoo.pickerview.view.OptionsPickerView;

import skin.support.content.res.SkinCompatResources;

public class DataFragmentByStorage extends BaseFragmentByEcu {

    private Context context;
    private LinearLayout chooseTitleLayout;
    private FamilyChartFragmentByStorage familyFragment;
    private StorageChartFragmentByStorage storageFragment;
    private EcuChartFragmentByStorage ecuFragment;
    private MeterChartFragmentByEcu meterFragment;
    private EcuChartFragmentByEcu ecuByEcuFragment;
    /**
     * The page currently shown; refreshCurrent and refreshOnEnter compare it by identity with each
     * page field to choose which refresh method to call.
     */
    private Fragment currentFragment;
    private TextView chooseTitleView;
    /**
     * Child pages in picker order and index-aligned with titles; switchTo uses the same picker
     * index for both lists, so the two must be built under the same flags.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Index in fragments and titles of the visible page; it is the picker's preselected row and
     * the page that switchTo hides.
     */
    private int selectedIndex = 0;
    private List<String> titles = new ArrayList<>();
    private FrameLayout contentFrame;
    /**
     * Set by the first entering animation and cleared by any other animation call, so back-to-back
     * enter calls with no exit between them refresh only once.
     */
    private boolean animationShown = false;
    /**
     * Shared by refreshCurrent and refreshOnEnter: whichever of them runs first on a new instance
     * clears it and returns without refreshing.
     */
    private boolean firstLoad = true;  // 第一次载入标志

    /**
     * Rebuilds titles from scratch on each view creation: the overview title is always index 0,
     * then storage when storageFlag is 1, then PV when pvFlag is 1; setupFragments must keep this
     * same order.
     */
    private void initViews(View v) {
        //titlebar
        chooseTitleLayout = (LinearLayout) v.findViewById(R.id.linearLayout_choose_title);
        chooseTitleView = (TextView) v.findViewById(R.id.tv_choose_title);
        contentFrame = v.findViewById(R.id.content);
        titles.clear();

        titles.add(getResources().getString(R.string.ess_overview_data));
        if (1 == BaseApplication.getApStorageInfo().getStorageFlag()) {
            titles.add(getResources().getString(R.string.ess_storage_data));
        }
        if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
            titles.add(getResources().getString(R.string.ess_pv_data));
        }

        LinearLayout choose_title = v.findViewById(R.id.data_title_change);
        // Tapping the title-change row opens the picker, whose chosen row index is passed on to
        // switchTo.
        choose_title.setOnClickListener(view -> onTitleClicked());
    }

    public DataFragmentByStorage() {
    }

    /**
     * Attaches an empty argument bundle; no arguments are read by the code here.
     */
    public static DataFragmentByStorage newInstance() {
        DataFragmentByStorage fragment = new DataFragmentByStorage();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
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
    public void onResume() {
        super.onResume();
        // Resets the visible page to today on every resume once the first refresh call has
        // consumed firstLoad.
        refreshCurrent();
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
        // Only an entering animation with animationShown clear triggers refreshOnEnter; any other
        // call clears the flag so the next entry refreshes again.
        if (enter && !animationShown) {
            animationShown = true;
            refreshOnEnter(selectedIndex);
        } else {
            animationShown = false;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    /**
     * Resets the current page to today and, only when the app type is emaApp, also reloads that
     * page's data; the family, storage, ECU and meter pages each use their own reload call, and a
     * failing reload is logged rather than thrown.
     */
    private void refreshOnEnter(int selectedIndex) {
        if (firstLoad) {
            firstLoad = false; // 第一次載入時，忽略
            return;  // 第一次載入不刷新
        }
        refreshCurrent();
        // The constant is the receiver of equalsIgnoreCase, so a null app type simply skips the
        // reload.
        if ("emaApp".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppType())) {
            try {
                if (currentFragment == familyFragment) {
                    familyFragment.reloadData();
                } else if (currentFragment == storageFragment) {
                    storageFragment.refreshData(true);
                } else if (currentFragment == ecuFragment) {
                    ecuFragment.reload();
                } else if (currentFragment == meterFragment) {
                    meterFragment.reloadData();
                }
            } catch (Exception e) {
                Log.e("DataFragmentByStorage", "Failed to reload page", e);
            }
        }
    }

    /**
     * 自動刷新當前頁
     */
    private void refreshCurrent() {
        if (firstLoad) {
            firstLoad = false; // 第一次載入時，忽略
            return;  // 第一次載入不刷新
        }
        // Each page type is reset to today through its own method; if currentFragment matches none
        // of the fields nothing happens, and any exception from the reset is logged.
        try {
            if (currentFragment == familyFragment) {
                familyFragment.resetToToday();
            } else if (currentFragment == storageFragment) {
                storageFragment.resetToToday();
            } else if (currentFragment == ecuFragment) {
                ecuFragment.resetToToday();
            } else if (currentFragment == meterFragment) {
                meterFragment.refreshToday();
            } else if (currentFragment == ecuByEcuFragment) {
                ecuByEcuFragment.resetToToday();
            }
        } catch (Exception e) {
            Log.e("DataFragmentByStorage", "Failed to reset page to today", e);
        }
    }

    private void showTitlePicker() {
        // options1 is the row chosen in the single-column picker and is used directly as the index
        // into fragments and titles.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), (options1, options2, options3, view) -> {
            onTitleChosen(this, options1);
        }).setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, "")).setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, "")).setCancelColor(SkinCompatResources.getColor(getContext(), R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(getContext(), R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dataTag_ecu)).build();
        pvOptions.setPicker(titles);
        pvOptions.show();
        // Preselects the current page's row so the picker opens on it.
        pvOptions.setSelectOptions(selectedIndex);
    }

    private void onTitleClicked() {
        showTitlePicker();
    }

    /**
     * Static entry point used by the picker callback; it only forwards the index to switchTo on
     * the given instance.
     */
    static void onTitleChosen(DataFragmentByStorage mainFragment, int optionIndex) {
        mainFragment.switchTo(optionIndex);
    }

    private void switchTo(int titleIndex) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment fromFragment = fragments.get(selectedIndex);
        Fragment targetFragment = fragments.get(titleIndex);

        // Three cases: a different page not yet added is added to the content frame after the old
        // one is hidden; a different page already added is just shown; choosing the current page
        // adds it only if it was never added, otherwise the transaction stays empty. Example:
        // going from index 0 to 1 with both added gives hide(family).show(storage).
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
        // commit() is asynchronous, so the fields and the title text below change before the
        // transaction has actually run.
        transaction.commit();
        selectedIndex = titleIndex;
        currentFragment = targetFragment;
        chooseTitleView.setText(titles.get(titleIndex));
    }

    /**
     * Runs on every onCreateView. If fragments still holds pages from an earlier view, or the child
     * manager holds restored pages, each child
     * fragment in the manager goes through one transaction and the list is emptied before new
     * instances are made.
     */
    private void setupFragments() {
        // 避免重复添加
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        if (fragments != null && (!fragments.isEmpty() || !getChildFragmentManager().getFragments().isEmpty())) {
            // 先移除旧的 Fragment（如果有）
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // Removals are only queued until commitNow, so the manager's list does not shrink
            // while the loop walks it and every child fragment present is removed.
            for (int i = 0; i < getChildFragmentManager().getFragments().size(); i++) {
                transaction = transaction.remove(getChildFragmentManager().getFragments().get(i));
            }
            // commitNow runs the removals synchronously, so the old pages are gone before new ones
            // are added under the same tags.
            transaction.commitNow();
            fragments.clear();
        }

        familyFragment = FamilyChartFragmentByStorage.newInstance("familyFragment");
        storageFragment = StorageChartFragmentByStorage.newInstance("storageFragment");
        ecuFragment = EcuChartFragmentByStorage.newInstance("ecuFragment");
        meterFragment = MeterChartFragmentByEcu.newInstance("meterFragment");
        // This page gets the tag "ecuFragment" just as ecuFragment does; only one of the two is
        // added in any branch below.
        ecuByEcuFragment = EcuChartFragmentByEcu.newInstance("ecuFragment");

        FragmentTransaction transaction;
        // List order is family at 0, then storage only when storageFlag is 1, matching titles. A PV
        // page is added last only when pvFlag
        // is 1: the ECU-by-ECU page when the online flag is not "online" (case-insensitive),
        // otherwise ecuFragment.
        fragments.add(familyFragment);
        if (1 == BaseApplication.getApStorageInfo().getStorageFlag()) {
            fragments.add(storageFragment);
        }
        if (1 == BaseApplication.getApStorageInfo().getPvFlag()) {
            if (!"online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
                fragments.add(ecuByEcuFragment);
                // storageFragment is added and hidden in every branch whether or not storageFlag
                // is 1; when the flag is not 1 it is absent from fragments, so switchTo never
                // shows it.
                transaction = getChildFragmentManager().beginTransaction()
                        .add(R.id.content, familyFragment, "familyFragment")
                        .add(R.id.content, storageFragment, "storageFragment")
                        .add(R.id.content, ecuByEcuFragment, "ecuFragment")
                        .hide(storageFragment)
                        .hide(ecuByEcuFragment);
            } else {
                fragments.add(ecuFragment);
                transaction = getChildFragmentManager().beginTransaction()
                        .add(R.id.content, familyFragment, "familyFragment")
                        .add(R.id.content, storageFragment, "storageFragment")
                        .add(R.id.content, ecuFragment, "ecuFragment")
                        .hide(storageFragment)
                        .hide(ecuFragment);
            }
        } else {
            // Without PV only the family and storage pages are placed in the frame, with storage
            // hidden.
            transaction = getChildFragmentManager().beginTransaction()
                    .add(R.id.content, familyFragment, "familyFragment")
                    .add(R.id.content, storageFragment, "storageFragment")
                    .hide(storageFragment);
        }
        // Family is shown last so it is the visible page once the asynchronous commit runs,
        // matching selectedIndex 0.
        transaction.show(familyFragment)
                .commit();

        // Index 0 is always present because initViews adds the overview title unconditionally.
        chooseTitleView.setText(titles.get(0));
        currentFragment = familyFragment;
        selectedIndex = 0;
    }


}
