/*
 * Lets the user choose a daily wake-up window as a start and end time of day, then hands it back
 * to the calling activity. The window arrives and leaves as one "pvTime" extra of twelve digits:
 * start HHmmss followed by end HHmmss. The two halves live in fields that the pickers overwrite
 * and that the end label reads again. Saving measures the window in seconds, allowing it to cross
 * midnight. A window of at least twenty minutes sets RESULT_OK and finishes; a shorter one shows a
 * message and keeps the screen open.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.WakeUp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ClickInSettingUnitViewByEcu;

import app.util2.CommUtils;
import app.util2.DateUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;

import skin.support.content.res.SkinCompatResources;

public class WakeUpPeriodActivityByStorage extends BaseActivityByEcu {

    private ClickInSettingUnitViewByEcu startTimeView, endTimeView;

    private Button saveButton;

    /**
     * Both hold HHmmss text, so comparing them as numbers orders them within a day; after a pick
     * the seconds are always "00".
     */
    private String startTime = "070000", endTime = "170000";// 開始時間 & 結束時間

    private String intervalSeconds = "3600";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up_period_by_storage);
        initViews();
    }

    private void initViews() {
        startTimeView = findView(R.id.cs_start_time);
        endTimeView = findView(R.id.cs_end_time);
        saveButton = findView(R.id.btn_save);

        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            // The extra must be at least twelve characters long or substring throws; the default
            // applies only when the bundle has other extras but lacks "pvTime".
            startTime = extras.getString("pvTime", "070000170000").substring(0, 6);
            endTime = extras.getString("pvTime", "070000170000").substring(6, 12);
        }

        startTimeView.setUnitValue(DateUtils.convertDate(startTime, "HHmmss", "HH:mm"));
        updateEndTimeLabel();

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String checkTime = CommUtils.getResStringOrDefault(R.string.ess_at_last_intervals, "") + " 20 "
                        + CommUtils.getResStringOrDefault(R.string.ess_minute, "");

                // When start is earlier, the length is end minus start; otherwise the window wraps
                // past midnight and is 86400 minus (start minus end). For example, 220000 to
                // 060000 gives 86400 - (79200 - 21600) = 28800, which is eight hours. Equal times
                // fall into the wrap branch and count as a full 86400. The seconds digits are
                // ignored.
                double startTimeS = Double.parseDouble(startTime) < Double.parseDouble(endTime) ?
                        Double.parseDouble(endTime.substring(0, 2)) * 3600 + Double.parseDouble(endTime.substring(2, 4)) * 60 -
                                Double.parseDouble(startTime.substring(0, 2)) * 3600 - Double.parseDouble(startTime.substring(2, 4)) * 60
                        : (86400 - (Double.parseDouble(startTime.substring(0, 2)) * 3600 + Double.parseDouble(startTime.substring(2, 4)) * 60 -
                        Double.parseDouble(endTime.substring(0, 2)) * 3600 - Double.parseDouble(endTime.substring(2, 4)) * 60));
                // 1200 seconds, matching the 20 minutes named in the warning text.
                if(startTimeS>=(double)20*60){
                    putTimeResult();
                    finish();
                }else{
                    showMessage(WakeUpPeriodActivityByStorage.this, checkTime);
                }

            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("startTime", startTime);
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker("endTime", endTime);
            }
        });
    }

    /**
     * Returns the same twelve-digit layout that initViews reads, so reopening the screen with this
     * result restores both times.
     */
    private void putTimeResult() {
        Intent intent = new Intent();
        intent.putExtra("pvTime", startTime + endTime);
        setResult(RESULT_OK, intent);
    }

    private void updateEndTimeLabel() {
        String label = DateUtils.convertDate(endTime, "HHmmss", "HH:mm");
        // A start later than the end means the window ends on the following day, so the label gets
        // the next-day prefix; equal times get no prefix.
        if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
            label = getResources().getString(R.string.ess_time_next_day) + " " + label;
        }
        endTimeView.setUnitValue(label);
    }

    private void showTimePicker(String field, String value) {
        Calendar selectedDate = Calendar.getInstance();
        // Only the hour and minute of the current value preset the picker, since the date columns
        // are hidden.
        selectedDate.set(Calendar.HOUR_OF_DAY, Integer.parseInt(value.substring(0, 2)));
        selectedDate.set(Calendar.MINUTE, Integer.parseInt(value.substring(2, 4)));
        Calendar startDate = Calendar.getInstance();
        startDate.set(1970, Calendar.JANUARY, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.set(2099, Calendar.JANUARY, 1);
        new TimePickerBuilder(WakeUpPeriodActivityByStorage.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                switch (field) {
                    case "startTime":
                        startTime = DateUtils.formatDate(date, "HHmm") + "00";
                        startTimeView.setUnitValue(DateUtils.formatDate(date, "HH:mm"));
                        // Whether the end falls on the next day depends on both times, so changing
                        // the start has to redraw the end label as well.
                        updateEndTimeLabel();
                        break;
                    case "endTime":
                        endTime = DateUtils.formatDate(date, "HHmm") + "00";
                        // Repeats the wrap test from updateEndTimeLabel, but uses the freshly
                        // picked date for the shown time.
                        if (Double.parseDouble(startTime) > Double.parseDouble(endTime)) {
                            endTimeView.setUnitValue(getResources().getString(R.string.ess_time_next_day) + " " + DateUtils.formatDate(date, "HH:mm"));
                        } else {
                            endTimeView.setUnitValue(DateUtils.formatDate(date, "HH:mm"));
                        }
                        break;
                }
            }
        })
                .setRangDate(startDate, endDate)// 起始終止年月日設定
                .setType(new boolean[]{false, false, false, true, true, false})// 只显示时、分
                .setDate(selectedDate)
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag_ecu))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag_ecu))
                .setLabel("", "", "", "", "", "")// 单位
                .build()
                .show();
    }

}
