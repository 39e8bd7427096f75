/*
 * Hosts the data page's four chart pages, their sliding tab bar and the date controls, and reports
 * every date or page change to the Handler given to init as a Message whose Bundle holds string
 * values. The constructor inflates nothing, so init must run first; it fills the layout, binds the
 * pager to the tab bar and calls resetDate. Clicks on the previous, next and calendar controls go
 * through onClick, which disables both arrow buttons first. The date the handler sees is
 * chooseDate, which the picker, the setter and resetDate rewrite. Each page the pager creates
 * registers its OverWebView in chartViewMap and posts its own message, and destroyItem removes the
 * entry again.
 */
package com.lorsator.emapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.meltato.R;

import skin.support.content.res.SkinCompatResources;

import com.orhanobut.logger.Logger;

import skin.support.widget.SkinCompatSupportable;

import app.util.AppUtils;
import app.util.DensityUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.listener.CustomListener;

/**
 * 數據頁的分頁圖表與日期控制
 */
public class DataSlidingTabsView extends RelativeLayout implements View.OnClickListener, SkinCompatSupportable {
    private DataSlidingTabLayoutView tabView;
    private ChartPagerAdapter pagerAdapter;
    private ImageButton previousButton;
    private ImageButton afterButton;
    private TextView calendarText;
    private LinearLayout calendarLayout;
    /**
     * Set only by init; the page adapter inflates its pages with this context.
     */
    private Context context;
    private String title;
    /**
     * The selected day as a string; the value put under "chooseDate" in every date message.
     */
    private String chooseDate;
    // 當前日期
    private Date today;
    /**
     * Rebuilt by every showDatePicker call; resetDate and applySkin set it to null.
     */
    private TimePickerView picker;
    private Handler handler;
    /**
     * The chart views of the pages the pager currently holds, keyed by position as a string, for
     * example "2".
     */
    private HashMap<String, OverWebView> chartViewMap = new HashMap<>();

    public DataSlidingTabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once before any other method: every message goes to this handler, and
     * initViews needs the context to inflate the layout.
     */
    public void init(Context context, Handler handler, String title) {
        this.handler = handler;
        this.context = context;
        this.title = title;
        initViews();
    }

    /**
     * <p>
     * 描 述：初始化view 並設置ViewPager
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.data_sliding_tabs, this, true);
        // DatePicker 日期選擇器
        calendarLayout = findViewById(R.id.data_chart_calendar_div);
        if (pagerAdapter == null) {
            pagerAdapter = new ChartPagerAdapter();
        }
        // The width passed is the screen width less two DensityUtils.dp2px(context, 6);
        // setupWithViewPager then gives each tab a quarter of that width after subtracting a
        // further 24dp.
        OverViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        tabView = findViewById(R.id.sliding_tabs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Binding also sets a page listener on the pager that sends the handler its own messages
        // when a page is selected.
        tabView.setupWithViewPager(viewPager, (dm.widthPixels - 2 * DensityUtils.dp2px(context, 6)), handler);

        previousButton = findViewById(R.id.data_previous_btn);
        previousButton.setOnClickListener(this);
        calendarText = findViewById(R.id.data_calendar);
        findViewById(R.id.data_calendar_btn).setOnClickListener(this);
        findViewById(R.id.data_calendar_icon).setOnClickListener(this);
        calendarText.setOnClickListener(this);
        afterButton = findViewById(R.id.data_after_btn);
        afterButton.setOnClickListener(this);

        // Runs last so that both arrow buttons already exist when the first date message goes out.
        resetDate();
    }

    /**
     * <p>
     * 描 述：重設為當前日期並通知頁面
     */
    public void resetDate() {
        // Sends message 0 carrying today's date as chooseDate and rebuilds the picker around it;
        // if the date cannot be handled, the ParseException is only logged and no message is sent.
        try {
            picker = null;
            today = AppUtils.toDateOnly(new Date()); // get current date
            chooseDate = AppUtils.formatDate(today, AppUtils.FORMAT_DATE);  // formatted date
            Map<String, String> dateMap = new HashMap<>();
            dateMap.put("chooseDate", chooseDate);
            showDatePicker(today);
            this.sendPageMessage(0, dateMap);
        } catch (ParseException e) {
            Logger.e(e, getClass().getName());
        }
    }

    /**
     * <p>
     * 描 述：讓客戶端在使用日期選擇器、上一日、下一日等 控制功能時 同時間只能一個控制中，
     */
    private void disableButtons() {
        previousButton.setEnabled(false);
        afterButton.setEnabled(false);
    }

    /**
     * The previous and next paths of onClick leave both buttons disabled, so the code that handles
     * their messages must call this to turn them back on.
     */
    public void enableButtons() {
        previousButton.setEnabled(true);
        afterButton.setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Only the calendar path and a next day beyond today re-enable the buttons here.
        disableButtons();
        // 最後日期
        if (v != null) {
            // Refreshed on every click, so the next-day limit follows the clock even if the view
            // stays open past midnight.
            try {
                today = AppUtils.toDateOnly(new Date());
            } catch (ParseException e) {
                Logger.e(e, getClass().getName());
            }
            switch (v.getId()) {
                case R.id.data_calendar_icon:
                case R.id.data_calendar:
                case R.id.data_calendar_btn:
                    try {
                        showDatePicker(AppUtils.parseDate(this.chooseDate, AppUtils.FORMAT_DATE));
                    } catch (Exception e) {
                        // parseDate 未宣告 ParseException，但仍可能拋出
                        if (!(e instanceof ParseException)) {
                            throw e;
                        }
                        Logger.e(e, getClass().getName());
                    }
                    // The picker is shown only after showDatePicker has rebuilt it around the
                    // current chooseDate, so it opens on the selected day.
                    picker.show();
                    enableButtons();
                    break;
                case R.id.data_previous_btn:
                    // 前一日
                    Map<String, String> dateMap = new HashMap<>();
                    // Sends the current chooseDate, not the day before, with code 1; the receiver
                    // works out the target day.
                    dateMap.put("chooseDate", this.chooseDate);
                    this.sendPageMessage(1, dateMap);
                    break;
                case R.id.data_after_btn:
                    // 下一日
                    try {
                        // Example: if chooseDate is today, the next day is later than today, so
                        // nothing is sent and the buttons are enabled again.
                        Date after = AppUtils.parseDate(AppUtils.nextDay(this.chooseDate, AppUtils.FORMAT_DATE), AppUtils.FORMAT_DATE);
                        Map<String, String> afterDateMap = new HashMap<>();
                        if (after.getTime() > today.getTime()) {
                            enableButtons();
                            return;
                        }
                        // As with the previous button, the current chooseDate is sent, here with
                        // code 2.
                        afterDateMap.put("chooseDate", this.chooseDate);
                        this.sendPageMessage(2, afterDateMap);
                    } catch (Exception e) {
                        Logger.e(e, getClass().getName());
                    }
                    break;
            }
        }
    }

    /**
     * Copies each map entry into the Bundle as a string and uses index as msg.what; handler is
     * null until init has run.
     */
    private void sendPageMessage(int index, Map<String, String> dateMap) {
        Message msg = Message.obtain();
        msg.what = index;
        Bundle bundle = new Bundle();
        for (String key : dateMap.keySet()) {
            String value = dateMap.get(key);
            bundle.putString(key, value);
        }
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * <p>
     * 描 述：建立日期選擇器
     *
     * @param currentDate 當前日期
     */
    private void showDatePicker(Date currentDate) {
        // This local Calendar hides the field of the same name; endDate below reads the field
        // this.today.
        Calendar today = Calendar.getInstance(AppUtils.getDefaultZone());
        today.setTime(currentDate);
        // 可選的最早日期
        Calendar beginDate = Calendar.getInstance(AppUtils.getDefaultZone());
        String beginDateString = "2010-03-24";
        beginDate.setTime(AppUtils.parseDate(beginDateString, AppUtils.FORMAT_DATE));
        // 當前日期
        Calendar endDate = Calendar.getInstance(AppUtils.getDefaultZone());
        endDate.setTime(this.today);
        // The initial selection is currentDate, moved back to endDate if currentDate is later.
        Date todayTemp = today.getTime();
        Date max = endDate.getTime();
        // The latest selectable day, copied into a final local so the listener can use it.
        final Date finalMax = max;
        TimePickerView pvTime = new TimePickerBuilder(context, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // A picked date later than the latest selectable day is clamped to it, then stored
                // as chooseDate in yyyy-MM-dd form and sent with code 6.
                Date realDate = date;
                if (date.after(finalMax)) {
                    realDate = finalMax;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(AppUtils.timeZoneOf(null));
                chooseDate = sdf.format(realDate);
                Map<String, String> dateMap = new HashMap<>();
                dateMap.put("chooseDate", chooseDate);
                sendPageMessage(6, dateMap);
            }
        })
                .setDate(todayTemp.after(finalMax) ? endDate : today)
                // Start to End
                .setRangDate(beginDate, endDate)
                .setLayoutRes(R.layout.pickerview_custom_lunar, new CustomListener() {
                    @Override
                    public void customLayout(View v) {
                        final TextView tvFinish = v.findViewById(R.id.tv_finish);
                        final TextView ivCancel = v.findViewById(R.id.iv_cancel);

                        tvFinish.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // returnData passes the wheel selection to the
                                // OnTimeSelectListener above; the picker is then closed.
                                picker.returnData();
                                picker.dismiss();
                            }
                        });

                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                picker.dismiss();
                            }
                        });
                    }
                })
                .setType(new boolean[]{true, true, true, false, false, false})
                .isCenterLabel(false)
                .setDividerColor(SkinCompatResources.getColor(getContext(), R.color.dialog_text))
                .setTextColorCenter(SkinCompatResources.getColor(getContext(), R.color.dialog_text))
                .setTextColorOut(SkinCompatResources.getColor(getContext(), R.color.dialog_text))
                .setBgColor(SkinCompatResources.getColor(getContext(), R.color.dialog_bg))
                .setLabel("", "", "", "", "", "")
                .build();

        picker = pvTime;
    }

    /**
     * Changes only the stored string; no message is sent and the picker is not rebuilt.
     */
    public void setChooseDate(String date) {
        this.chooseDate = date;
    }

    public String getChooseDate() {
        return this.chooseDate;
    }

    /**
     * Passing true hides the calendar row (GONE) and false shows it.
     */
    public void setDataHide(boolean isVisible) {
        if (isVisible) {
            calendarLayout.setVisibility(GONE);
        } else {
            calendarLayout.setVisibility(VISIBLE);
        }
    }

    public TextView getDataText() {
        return this.calendarText;
    }

    /**
     * <p>
     * 描 述：依序產生各圖表頁面
     */
    private class ChartPagerAdapter extends PagerAdapter {
        /**
         * Loaded once from the data_head_list array; getCount is fixed at 4, so the array needs at
         * least four entries or getPageTitle throws.
         */
        String[] titles;

        private ChartPagerAdapter() {
            Context context = getContext();
            Objects.requireNonNull(context);
            titles = context.getResources().getStringArray(R.array.data_head_list);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return object == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page adds itself to the container, records its chart view and posts code 8 with
            // its position and chooseDate normalized to the daily format; a failure in any step is
            // logged and the page is still returned.
            View layout = LayoutInflater.from(context).inflate(R.layout.data_pager_item, container, false);
            try {
                container.addView(layout);
                OverWebView webView = (OverWebView) layout.findViewById(R.id.chat_view);
                chartViewMap.put(position + "", webView);
                Map<String, String> dateMap = new HashMap<>();
                dateMap.put("graphPosition", position + "");
                // 設定圖表日期
                dateMap.put("graphDate", AppUtils.normalizeDate(chooseDate, AppUtils.FORMAT_DAILY));
                sendPageMessage(8, dateMap);
            } catch (Exception ex) {
                Logger.e(ex, getClass().getName());
            }
            return layout;
        }

        @SuppressLint("LongLogTag")
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the entry keeps chartViewMap limited to pages the pager currently holds.
            chartViewMap.remove(position + "");
            container.removeView((View) object);
            Logger.i("DataSlidingTabsViewdestroyItem() [position: " + position + "]");
        }
    }

    public Map<String, OverWebView> getChartViewMap() {
        return this.chartViewMap;
    }

    /**
     * Measured heights are 0 until the first layout pass has measured the views.
     */
    public int getSelectTypeHeight() {
        return tabView.getMeasuredHeight();
    }

    public int getCalendarHeight() {
        return calendarLayout.getMeasuredHeight();
    }

    /**
     * Only drops the picker, whose colors were fixed when it was built; the calendar click path
     * builds a new one from the current skin colors.
     */
    @Override
    public void applySkin() {
      this.picker = null;
    }
}
