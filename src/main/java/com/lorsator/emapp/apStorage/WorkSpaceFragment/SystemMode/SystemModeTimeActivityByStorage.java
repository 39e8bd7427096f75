/*
 * Edits one peak or valley period, stored as a 12-digit string of start HHmmss followed by end
 * HHmmss, inside the period list passed in the intent extras. bindViews reads the extras and picks
 * a default period from timeType. It finds selectTime's index in periods, treating a missing one
 * as a new entry at the end, and decides whether a delete action is offered. Each confirmed time
 * pick writes startTime+endTime into periods at selectedIndex. Save and delete both merge periods
 * with otherPeriods for ListUtils.hasOverlap, and only a result with no overlap returns timeType
 * and the JSON periods through setResult.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import check.ListUtils;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.ParseUtils;

import skin.support.content.res.SkinCompatResources;
import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.builder.TimePickerBuilder;

public class SystemModeTimeActivityByStorage extends BaseActivityByEcu {

    private ClickInSettingUnitViewByEcu startTimeView;
    private ClickInSettingUnitViewByEcu endTimeView;
    private TextView titleView;
    private ActionBarByEcu actionBar;
    private Button saveButton;
    /**
     * Replaced in bindViews by timeType; the first six digits are the start and the last six the
     * end, as split in bindViews.
     */
    private String defaultPeriod = "080000220000";
    private String startTime = "080000";
    private String endTime = "220000";
    /**
     * All default to empty strings so a missing extra never leaves a null.
     */
    private String timeType = "", selectTime = "", period = "", otherPeriod = "", clickType = "";
    /**
     * allPeriods is scratch space, cleared and refilled before every overlap check.
     */
    private List<String> periods = new ArrayList<>(), otherPeriods = new ArrayList<>(), allPeriods = new ArrayList<>();
    /**
     * A value equal to periods.size() means the edit is a new entry appended at the end.
     */
    private int selectedIndex = -1; // selectTime 在 periods 中的索引

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_system_mode_time_by_storage);
        bindViews();
    }

    private void bindViews() {
        startTimeView = (ClickInSettingUnitViewByEcu) findView(R.id.cs_start_time);
        endTimeView = (ClickInSettingUnitViewByEcu) findView(R.id.cs_end_time);
        titleView = (TextView) findView(R.id.tv_title);
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        saveButton = (Button) findView(R.id.btn_save);

        // Without extras, periods stays an empty list, so selectedIndex ends up 0 and the edit
        // becomes an insert.
        Bundle data = getIntent().getExtras();
        if (data != null && !data.isEmpty()) {
            timeType = data.getString("timeType", "");
            selectTime = data.getString("selectTime", "");
            period = data.getString("period", "");
            otherPeriod = data.getString("otherPeriod", "");
            clickType = data.getString("clickType", "");
            periods = ParseUtils.parseStringList(period, "");
            otherPeriods = ParseUtils.parseStringList(otherPeriod, "");
        }

        // 设置默认时间
        if ("peak".equalsIgnoreCase(timeType)) {
            // Peak defaults to 08:00–22:00. Valley defaults to 22:00–08:00, which crosses
            // midnight.
            defaultPeriod = "080000220000";
            titleView.setText(R.string.peak_electricity_time);
        } else {
            defaultPeriod = "220000080000";
            titleView.setText(R.string.valley_electricity_time);
        }

        // 确保 selectTime 有效
        if (selectTime == null || selectTime.isEmpty()) {
            selectTime = defaultPeriod;
        }

        // 确保列表不为 null
        if (periods == null) {
            periods = new ArrayList<>();
            periods.add(defaultPeriod);
        }

        if (otherPeriods == null) {
            otherPeriods = new ArrayList<>();
        }

        // 找到 selectTime 在 periods 中的位置
        for (int i = 0; i < periods.size(); i++) {
            if (selectTime.equalsIgnoreCase(periods.get(i))) {
                selectedIndex = i;
                break;
            }
        }

        // 如果未找到，视为新增
        if (selectedIndex == -1) {
            // Example: with two periods and a selectTime not among them, selectedIndex becomes 2,
            // one past the last entry.
            selectedIndex = periods.size();
        }

        // 设置删除按钮
        if ("add".equalsIgnoreCase(clickType)) {
            // The default is appended before any pick. If selectTime was not found, selectedIndex
            // points at this new entry and the picker overwrites it. If the user saves without
            // picking, the default stays in the list.
            periods.add(defaultPeriod);
            actionBar.setNextNeed(false);
            actionBar.setNextName("");
        } else {
            // Delete is offered only when editing an existing list that has more than one period.
            if (periods.size() > 1) {
                actionBar.setNextNeed(true);
                actionBar.setNextName(R.string.ecu_delete);
                actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The index can equal periods.size() when selectTime was not found, so
                        // there is nothing to remove then.
                        if (selectedIndex < periods.size()) {
                            periods.remove(selectedIndex);
                        }
                        allPeriods.clear();
                        allPeriods.addAll(periods);
                        allPeriods.addAll(otherPeriods);
                        // On overlap an alert is shown and the screen stays open.
                        if (!ListUtils.hasOverlap(allPeriods)) {
                            setResultData();
                            finish();
                        } else {
                            showAlert(SystemModeTimeActivityByStorage.this, R.string.ess_peak_valley_time_overlap);
                        }
                    }
                });
            } else {
                actionBar.setNextNeed(false);
                actionBar.setNextName("");
            }
        }

        // selectTime must hold at least 12 characters, or substring throws.
        startTime = selectTime.substring(0, 6);
        endTime = selectTime.substring(6, 12);
        startTimeView.setUnitValue(DateUtils.convertDate(startTime, "HHmmss", "HH:mm"));
        // The HHmmss digits are compared as numbers, and a start later than the end means the
        // period ends the next day. Example: 220000 > 080000, so the end shows the next-day label
        // followed by "08:00".
        if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
            endTimeView.setUnitValue(getResources().getString(R.string.ess_time_next_day) + DateUtils.convertDate(endTime, "HHmmss", "HH:mm"));
        } else {
            endTimeView.setUnitValue(DateUtils.convertDate(endTime, "HHmmss", "HH:mm"));
        }

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("Start", startTime);
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("End", endTime);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allPeriods.clear();
                allPeriods.addAll(periods);
                allPeriods.addAll(otherPeriods);
                if (!ListUtils.hasOverlap(allPeriods)) {
                    setResultData();
                    finish();
                } else {
                    showAlert(SystemModeTimeActivityByStorage.this, R.string.ess_peak_valley_time_overlap);
                }
            }
        });
    }

    /**
     * Only this screen's periods are returned; otherPeriods are used just for the overlap check.
     */
    private void setResultData() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("timeType", timeType);
        resultIntent.putExtra("period", JSON.toJSONString(periods));
        setResult(RESULT_OK, resultIntent);
    }

    private void showTimePicker(String pickType, final String selectTime) {
        Calendar selectedDate = Calendar.getInstance();
        // The picker is seeded with hour and minute only; the seconds digits are ignored.
        selectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(selectTime.substring(0, 2)));
        selectedDate.set(Calendar.MINUTE, Integer.parseInt(selectTime.substring(2, 4)));
        Calendar startDate = Calendar.getInstance();
        // The year range does not matter here because only hour and minute are picked.
        startDate.set(1970, Calendar.JANUARY, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2099, Calendar.JANUARY, 1);

        new TimePickerBuilder(this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        switch (pickType) {
                            case "Start":
                                // Seconds are always written as "00", which keeps the value six
                                // digits long.
                                startTime = DateUtils.formatDate(date, "HHmm") + "00";
                                startTimeView.setUnitValue(DateUtils.formatDate(date, "HH:mm"));
                                if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
                                    endTimeView.setUnitValue(getResources().getString(R.string.ess_time_next_day) + DateUtils.convertDate(endTime, "HHmmss", "HH:mm"));
                                } else {
                                    endTimeView.setUnitValue(DateUtils.convertDate(endTime, "HHmmss", "HH:mm"));
                                }
                                break;
                            case "End":
                                endTime = DateUtils.formatDate(date, "HHmm") + "00";
                                if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
                                    endTimeView.setUnitValue(getResources().getString(R.string.ess_time_next_day) + DateUtils.formatDate(date, "HH:mm"));
                                } else {
                                    endTimeView.setUnitValue(DateUtils.formatDate(date, "HH:mm"));
                                }
                                break;
                        }
                        // Runs after every confirmed pick, so periods always holds the latest
                        // start+end. A new entry is appended once, and later picks replace it
                        // because the index is then inside the list.
                        if (selectedIndex >= periods.size()) { // 新增操作
                            periods.add(startTime + endTime); // 使用新选的时间
                        } else {
                            periods.set(selectedIndex, startTime + endTime); // 修改操作
                        }
                    }
                })
                .setRangDate(startDate, endDate)
                .setType(new boolean[]{false, false, false, true, true, false})
                .setDate(selectedDate)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag_ecu))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag_ecu))
                .setLabel("", "", "", "", "", "")
                .build().show();
    }

}
