/*
 * Lets the user view and edit two lists of time entries, peak and valley, which arrive as strings
 * in the launching Intent and go back to the caller on save. initViews parses the "peakTime" and
 * "valleyTime" extras into lists, each shown in its own RecyclerView. The add buttons, the
 * action-bar dialog and taps on an entry all open SystemModeTimeActivityByStorage with request
 * code 1003, passing both raw period strings. onActivityResult then replaces one list from the
 * returned "period" string. Save joins the two lists, rejects any overlap, and returns both period
 * strings with RESULT_OK.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.apStorage.BasePackage.RecyclerViewNoBugLinearLayoutManager;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import java.util.ArrayList;
import java.util.List;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import check.ListUtils;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SystemModePeakValleyActivityByStorage extends BaseActivityByEcu {
    private ActionBarByEcu actionBar;
    private RecyclerView peakRecyclerView;
    private RecyclerView valleyRecyclerView;
    private RefreshLayout refreshLayout;
    private ImageView addPeakButton;
    private ImageView addValleyButton;
    private Button saveButton;

    /**
     * Parsed entries of each period string, used for the five-entry cap, the adapters and the
     * overlap check; onActivityResult swaps these for new list objects, so the adapters get each
     * new list through setItems.
     */
    private List<String> peakTimes = new ArrayList<>();
    private List<String> valleyTimes = new ArrayList<>();
    private SystemModePeakValleyAdapter peakAdapter;
    private SystemModePeakValleyAdapter valleyAdapter;
    /**
     * Raw period strings as received or last returned by the time editor; these are what get
     * passed to the editor and what returnResult sends back, not the lists.
     */
    private String peakPeriod = "";
    private String valleyPeriod = "";

    /**
     * Combined peak and valley entries, rebuilt from both lists before each use so it never holds
     * entries from a replaced list.
     */
    List<String> allTimes = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_mode_peak_valley_by_storage);
        initViews();
    }

    private void initViews() {
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        peakRecyclerView = (RecyclerView) findView(R.id.recyclerView_peak);
        valleyRecyclerView = (RecyclerView) findView(R.id.recyclerView_valley);
        refreshLayout = (RefreshLayout) findView(R.id.smart_refresh_layout);
        addPeakButton = (ImageView) findView(R.id.iv_peak_add);
        addValleyButton = (ImageView) findView(R.id.iv_valley_add);
        saveButton = (Button) findView(R.id.btn_save);

        // Without extras both lists stay empty and both periods stay "", so the screen starts
        // blank and saving returns two empty strings.
        Bundle getBundle = getIntent().getExtras();
        if (getBundle != null && !getBundle.isEmpty()) {
            peakPeriod = getBundle.getString("peakTime", "");
            valleyPeriod = getBundle.getString("valleyTime", "");
            // The parse result can be null, which the checks below turn into an empty list so that
            // size() and the adapters never see null.
            peakTimes = ParseUtils.parseStringList(peakPeriod, "");
            valleyTimes = ParseUtils.parseStringList(valleyPeriod, "");
            if (peakTimes == null) {
                peakTimes = new ArrayList<>();
            }
            if (valleyTimes == null) {
                valleyTimes = new ArrayList<>();
            }
        }
        allTimes.clear();
        allTimes.addAll(peakTimes);
        allTimes.addAll(valleyTimes);

        // The action-bar button offers the same two add actions as the image buttons through a
        // bottom dialog: position 0 adds to peak and position 1 adds to valley.
        actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View v) {
                String[] contents = new String[]{CommUtils.getResStringOrDefault(R.string.peak_electricity_time, ""), CommUtils.getResStringOrDefault(R.string.valley_electricity_time, "")};
                new DialogBuilder(SystemModePeakValleyActivityByStorage.this, "BOTTOM").setCancelable(Boolean.FALSE).setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null).setItems(contents, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle bundle;
                        switch (position) {
                            case 0:
                                // Each list is capped at five entries: with 4 peak entries the
                                // editor opens, with 5 an alert is shown instead.
                                if (peakTimes.size() < 5) {
                                    bundle = new Bundle();
                                    bundle.putString("clickType", "add");
                                    bundle.putString("timeType", "peak");
                                    bundle.putString("selectTime", "");
                                    // The editor gets this list's own period string as "period"
                                    // and the other list's as "otherPeriod", and it returns the
                                    // new string for this list in its result.
                                    bundle.putString("period", peakPeriod);
                                    bundle.putString("otherPeriod", valleyPeriod);
                                    // Every launch of the editor uses request code 1003;
                                    // onActivityResult tells peak from valley by the "timeType"
                                    // the editor sends back.
                                    openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1003);
                                } else {
                                    showAlert(SystemModePeakValleyActivityByStorage.this, R.string.ess_max_number_peak_electricity_time);
                                }
                                break;
                            case 1:
                                if (valleyTimes.size() < 5) {
                                    bundle = new Bundle();
                                    bundle.putString("clickType", "add");
                                    bundle.putString("timeType", "valley");
                                    bundle.putString("selectTime", "");
                                    bundle.putString("period", valleyPeriod);
                                    bundle.putString("otherPeriod", peakPeriod);
                                    openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1003);
                                } else {
                                    showAlert(SystemModePeakValleyActivityByStorage.this, R.string.ess_max_number_valley_electricity_time);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).build().show();
            }
        });

        // Same flow as dialog item 0, except the bundle is built before the cap is checked.
        addPeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("clickType", "add");
                bundle.putString("timeType", "peak");
                bundle.putString("selectTime", "");
                bundle.putString("period", peakPeriod);
                bundle.putString("otherPeriod", valleyPeriod);
                if (peakTimes.size() < 5) {
                    openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1003);
                } else {
                    showAlert(SystemModePeakValleyActivityByStorage.this, R.string.ess_max_number_peak_electricity_time);
                }
            }
        });

        addValleyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("clickType", "add");
                bundle.putString("timeType", "valley");
                bundle.putString("selectTime", "");
                // For valley the two strings swap roles: the valley string is "period" and the
                // peak string is "otherPeriod".
                bundle.putString("period", valleyPeriod);
                bundle.putString("otherPeriod", peakPeriod);
                if (valleyTimes.size() < 5) {
                    openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1003);
                } else {
                    showAlert(SystemModePeakValleyActivityByStorage.this, R.string.ess_max_number_valley_electricity_time);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lists may have been replaced since allTimes was last built, so it is rebuilt
                // just before the check.
                allTimes.clear();
                allTimes.addAll(peakTimes);
                allTimes.addAll(valleyTimes);
                // Peak and valley periods may only be saved when none of them overlap
                if(!ListUtils.hasTimeOverlap(allTimes)){
                    // The result must be set before finish() so that the caller receives it.
                    returnResult();
                    finish();
                } else {
                    showAlert(SystemModePeakValleyActivityByStorage.this, R.string.ess_peak_valley_time_overlap);
                }
            }
        });


        // Each RecyclerView gets its own layout manager, because RecyclerView does not allow one
        // LayoutManager to be attached to two views.
        RecyclerViewNoBugLinearLayoutManager peakLayoutManager = new RecyclerViewNoBugLinearLayoutManager(this);
        RecyclerViewNoBugLinearLayoutManager valleyLayoutManager = new RecyclerViewNoBugLinearLayoutManager(this);
        peakRecyclerView.setLayoutManager(peakLayoutManager);
        valleyRecyclerView.setLayoutManager(valleyLayoutManager);

        peakAdapter = new SystemModePeakValleyAdapter(this, peakTimes);
        peakRecyclerView.setAdapter(peakAdapter);
        valleyAdapter = new SystemModePeakValleyAdapter(this, valleyTimes);
        valleyRecyclerView.setAdapter(valleyAdapter);
        // Listeners are registered only after both adapters exist, since registerItemListeners
        // dereferences them.
        registerItemListeners();
        peakAdapter.setItems(peakTimes);
        valleyAdapter.setItems(valleyTimes);
        initRefreshLayout();
    }

    /**
     * Taps on a peak or valley entry open the editor in "edit" mode with the tapped entry as
     * "selectTime"; only the TIME click target acts, and any other target is ignored.
     */
    private void registerItemListeners() {
        peakAdapter.setOnItemClickListener(new SystemModePeakValleyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SystemModePeakValleyAdapter.ClickTarget type, int position) {
                switch (type) {
                    case TIME:
                        // The bounds check drops a tap whose position no longer exists in the
                        // current list, for example position 3 when the list now holds 3 entries.
                        if (peakTimes.size() > position) {
                            Bundle bundle = new Bundle();
                            bundle.putString("clickType", "edit");
                            bundle.putString("timeType", "peak");
                            bundle.putString("selectTime", peakTimes.get(position));
                            bundle.putString("period", peakPeriod);
                            bundle.putString("otherPeriod", valleyPeriod);
                            openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1003);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        valleyAdapter.setOnItemClickListener(new SystemModePeakValleyAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SystemModePeakValleyAdapter.ClickTarget type, int position) {
                switch (type) {
                    case TIME:
                        // Same edit flow as peak, with the valley string as "period" and the peak
                        // string as "otherPeriod".
                        if (valleyTimes.size() > position) {
                            Bundle bundle = new Bundle();
                            bundle.putString("clickType", "edit");
                            bundle.putString("timeType", "valley");
                            bundle.putString("selectTime", valleyTimes.get(position));
                            bundle.putString("period", valleyPeriod);
                            bundle.putString("otherPeriod", peakPeriod);
                            openActivityForResult(SystemModeTimeActivityByStorage.class, bundle, 1003);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }


    /**
     * Pull-to-refresh loads nothing new; it only pushes the current lists back into the adapters,
     * and load-more is switched off.
     */
    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                peakAdapter.setItems(peakTimes);
                valleyAdapter.setItems(valleyTimes);
                // The refresh indicator is closed at once, because there is no asynchronous work
                // to wait for.
                refreshLayout.finishRefresh();
            }
        });
    }

    /**
     * Only the raw period strings are returned, so the caller sees exactly what the editor last
     * sent back for each type, or the original extras if nothing was edited.
     */
    private void returnResult(){
        Intent mIntent = new Intent();
        mIntent.putExtra("peakTime", peakPeriod);
        mIntent.putExtra("valleyTime", valleyPeriod);
        setResult(RESULT_OK, mIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled editor changes nothing; on RESULT_OK with code 1003 the returned Intent is
        // read directly.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1003) {
                // A "timeType" other than peak or valley, compared without regard to case, leaves
                // both lists unchanged, although allTimes is still rebuilt.
                String timeType = data.getStringExtra("timeType");

                if ("peak".equalsIgnoreCase(timeType)) {
                    // The old list is emptied and then replaced by a newly parsed one; setItems
                    // hands the new list object to the adapter, since the adapter's earlier list
                    // is no longer the field.
                    peakTimes.clear();
                    peakPeriod = data.getStringExtra("period");
                    peakTimes = ParseUtils.parseStringList(peakPeriod, "");
                    peakAdapter.setItems(peakTimes);
                }

                if ("valley".equalsIgnoreCase(timeType)) {
                    valleyTimes.clear();
                    valleyPeriod = data.getStringExtra("period");
                    valleyTimes = ParseUtils.parseStringList(valleyPeriod, "");
                    valleyAdapter.setItems(valleyTimes);
                }

                // allTimes is kept in step with the replaced list, although the save handler
                // rebuilds it again before its check.
                allTimes.clear();
                allTimes.addAll(peakTimes);
                allTimes.addAll(valleyTimes);

            }
        }
    }
}
