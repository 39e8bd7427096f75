/*
 * Loads data for ECUs that have meters from the network and turns the results into Handler
 * messages, chart scripts and summary views. loadTabs fetches the user's meter list and fills
 * meters and showEcuIds side by side, then posts the MeterInfo to select. getParams stores ecuId,
 * showEcuId and systemId from a MeterInfo, and requestData and scheduleUpdate read those fields,
 * so getParams must run before them for them to see a selection. requestData fetches one
 * MeterPowerOnCurrentDay per graph position, which loadWebPage draws into an OverWebView and
 * bindDataViews shows in one to four unit views. Failed requests post empty results or a "--"
 * placeholder meter instead of stopping.
 */
package app.ecu.data;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import com.meltato.R;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.FullMeter;
import com.lorsator.emapp.po.MeterInfo;
import com.lorsator.emapp.po.MeterPowerOnCurrentDay;
import com.lorsator.emapp.view.DataFourUnitView;
import com.lorsator.emapp.view.DataOneUnitView;
import com.lorsator.emapp.view.DataSlidingTabsView;
import com.lorsator.emapp.view.DataThreeUnitView;
import com.lorsator.emapp.view.DataUnitView;
import com.lorsator.emapp.view.OverWebView;

import app.bridge.DataBridge;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.JsonUtils;

import com.orhanobut.logger.Logger;

import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 带Meter的ECU设备数据加载策略
 */
public class MeterDataLoader implements DataBridge {
    /**
     * Passed as the context of every network request made here.
     */
    private final Activity        activity;
    /**
     * Kept parallel to showEcuIds: index i in both lists refers to the same meter, because every
     * add happens to both together, and the restore in loadTabs, loadFallback and getViewType
     * relies on that alignment.
     */
    private       ArrayList<MeterInfo> meters  = new ArrayList<MeterInfo>();
    private       ArrayList<String>    showEcuIds          = new ArrayList<String>();
    /**
     * Set only by getParams. The value "--" comes from the placeholder meter and makes requestData
     * skip the network. While it is still null it does not equal "--", so requestData sends a
     * request.
     */
    private       String               ecuId               = null;
    /**
     * Remembered selection. It survives refresh, so a reload can reselect the same meter, and
     * scheduleUpdate compares against it.
     */
    private       String               showEcuId           = null;
    private       String               systemId;
    /**
     * Passed as the last argument of the chart script in loadWebPage after its slashes are
     * replaced.
     */
    private       String               defaultImageUrl     = "file:///android_asset/chartImages/question.png";

    public MeterDataLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * 数据转化成Json格式字符串
     */
    private String formatEnergyList(List<String> energyList) {
        // Each non-null entry is parsed as a double. Exactly zero becomes "0". Values strictly
        // between -0.01 and 0.01 get 4 decimals and all others get 2, so "0.005" is formatted with
        // 4 places and "12.3456" with 2. Null entries are kept as null in the output list. A
        // non-numeric entry throws NumberFormatException from parseDouble, because nothing here
        // catches it.
        List<String> list = new ArrayList<String>();
        boolean data = false;
        if (energyList != null && energyList.size() > 0) {
            data = true;
            for (Iterator<String> iter = energyList.iterator(); iter.hasNext(); ) {
                String battery = iter.next();
                if (battery != null) {
                    Double b = Double.parseDouble(battery);
                    if (b.doubleValue() == 0) {
                        battery = "0";
                    } else {
                        battery = AppUtils.formatDecimal(b, b.doubleValue() < 0.01 && b.doubleValue() > -0.01 ? 4 : 2);
                    }
                }
                list.add(battery);
            }
        }
        // A null or empty input gives null instead of "[]", and loadWebPage uses that null to hide
        // the series.
        return data ? JsonUtils.toJson(list) : null;
    }

    /**
     * Unlike formatEnergyList, every entry passes through formatDecimal with a null second
     * argument. A null or unparseable entry makes parseDouble throw, and the catch replaces it
     * with formatted 0d, so the output list always has as many entries as the input.
     */
    private String formatPowerList(List<String> powerList) {
        String powerData = null;
        List<String> list = new ArrayList<String>();
        boolean data = false;

        if (powerList != null && powerList.size() > 0) {
            data = true;
            for (Iterator<String> iter = powerList.iterator(); iter.hasNext(); ) {
                String pvPower = iter.next();
                String power = null;
                try {
                    power = AppUtils.formatDecimal(Double.parseDouble(pvPower), null);
                } catch (Exception e) {
                    power = AppUtils.formatDecimal(0d, null);
                }
                list.add(power);
            }
        }

        // powerData is never assigned after its declaration, so a null or empty input returns
        // null.
        return data ? JsonUtils.toJson(list) : powerData;
    }

    /**
     * 构建网络请求的地址和参数
     *
     * @param ecuId      当前ecu
     * @param systemId   当前ecu所属systemId
     * @param graphDate  图表时间
     * @param graphPosition 请求类型
     */
    private List<HashMap<String, String>> buildRequest(String ecuId, String systemId, String graphDate, String graphPosition) {

        // The result has two entries read by position in requestData: index 0 is a map holding
        // only "url" and index 1 is the query parameters. Any exception in this block leaves the
        // list empty.
        List<HashMap<String, String>> requests = new ArrayList<HashMap<String, String>>();
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            String url;
            params.put("ecuId", ecuId);
            params.put("systemId", systemId);

            // If normalization fails, normalDate stays null and is still passed to the extract
            // calls for positions 1 and 2.
            String normalDate = null;
            try {
                normalDate = AppUtils.normalizeDate(graphDate,AppUtils.FORMAT_DATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null graphPosition throws here. The outer catch then returns an empty list, and
            // requestData returns without sending any message.
            switch (graphPosition) {
                // Position 0 sends graphDate as given, not the normalized form.
                case "0":
                    url = ApiUrls.METER_POWER_DAY;
                    params.put("date", graphDate);
                    break;
                case "1":
                    url = ApiUrls.METER_ENERGY_DAILY;
                    //查询节点与天
                    try {
                        // The start key is graphDate shifted by 30 days in shiftDays, written as
                        // year, month and day joined with no separator. On ParseException start is
                        // left out while end is still added.
                        String last30Date = AppUtils.shiftDays(graphDate, 30, AppUtils.FORMAT_DAILY,AppUtils.FORMAT_DATE);
                        params.put("start", AppUtils.extractYear(last30Date)
                                + AppUtils.extractMonth(last30Date) + AppUtils.extractDay(last30Date));

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    params.put("end", AppUtils.extractYear(normalDate) + AppUtils.extractMonth(normalDate)
                            + AppUtils.extractDay(normalDate));


                    break;
                case "2":
                    // 当前节点与月
                    try {
                        // Same pattern with a 12-month shift, but start and end carry only year
                        // and month.
                        String last12Month = AppUtils.shiftMonths(graphDate, 12, AppUtils.FORMAT_DAILY, AppUtils.FORMAT_DATE);
                        params.put("start", AppUtils.extractYear(last12Month)
                                + AppUtils.extractMonth(last12Month));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    params.put("end", AppUtils.extractYear(normalDate)
                            + AppUtils.extractMonth(normalDate));

                    url = ApiUrls.METER_ENERGY_MONTHLY;
                    break;
                // Position 3 sends only ecuId and systemId, with no date range.
                case "3":
                    url = ApiUrls.METER_ENERGY_YEARLY;
                    break;
                // Any other position uses the day-power URL, but without the date parameter that
                // case 0 adds.
                default:
                    url = ApiUrls.METER_POWER_DAY;
            }
            // The URL travels in its own map so the params map holds only query keys.
            HashMap<String, String> u = new HashMap<String, String>();
            u.put("url", url);
            requests.add(u);
            requests.add(params);
        } catch (Exception e) {
            Logger.e(e, this.getClass().getName());
        }
        return requests;
    }

    /**
     * 向UI发送ECUId列表消息
     */
    private void sendShowList(Handler handler) {
        // Posts what 14 with the current showEcuIds under key "showList". Callers send it after
        // the lists are filled so the list matches the selection message that follows.
        Message msg = Message.obtain();
        msg.what = 14;
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("showList", showEcuIds);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * 发送最新刷新时间
     */
    private void sendTime(long millis, Handler handler) {
        Message msg = Message.obtain();

        Bundle bundle = new Bundle();
        bundle.putLong("time", millis);

        msg.what = 15;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * 向UI发送当前统计数据信息
     */
    private void sendCurrentDay(String showEcuId, Handler handler, Map<String, MeterPowerOnCurrentDay> meterPowerOnCurrentDayMap) {
        // The lookup key is the showEcuId argument, which callers pass as selectedPosition, and
        // the map is keyed by graphPosition. A missing entry is replaced by an empty
        // MeterPowerOnCurrentDay, so the message never carries a null parcel.
        Message msg = Message.obtain();
        msg.what = 5;
        Bundle bundle = new Bundle();
        MeterPowerOnCurrentDay currentDay = meterPowerOnCurrentDayMap.get(showEcuId);
        if (currentDay == null) {
            currentDay = new MeterPowerOnCurrentDay();
        }
        bundle.putParcelable("currentDay", currentDay);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void sendGraphPosition(String graphPosition, String graphDate, Handler handler) {
        // Posts what 8 with a position and date pair. loadFallback sends one per chart tab on
        // first load.
        Message msg = Message.obtain();
        msg.what = 8;
        Bundle bundle = new Bundle();
        bundle.putString("graphPosition", graphPosition);
        bundle.putString("graphDate", graphDate);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void refresh() {
        // Only the lists are cleared. ecuId, showEcuId and systemId are kept, so the next loadTabs
        // can reselect the same meter by its showEcuId.
        meters.clear();
        showEcuIds.clear();
    }

    @Override
    public int getLayoutId() {
        return 1;
    }


    @Override
    public void loadTabs(final String graphDate, final String graphPosition, final boolean init, final Handler handler, String userId, final DataSlidingTabsView dataSlide) {
        Logger.d(this.getClass().getName());
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", userId);
        // The response type comes from getType, which the requester uses to parse into
        // BaseData<FullMeter>.
        ApiRequesterHolder.getRequester().request(activity, ApiUrls.METER_LIST, params, new ResultCallback<BaseData<FullMeter>>() {
            @Override
            public void onError(String msg, int resultCode) {
                // The error code is forwarded as the message what, then the fallback still posts a
                // selection.
                handler.sendEmptyMessage(resultCode);
                loadFallback();
            }

            @Override
            public Type getType() {
                return new TypeToken<BaseData<FullMeter>>() {
                }.getType();
            }

            @Override
            public void onFinish(String msg) {
            }

            @Override
            public void onFailure(String msg, int errCode) {
                handler.sendEmptyMessage(errCode);
                loadFallback();
            }

            @Override
            public void onSuccess(final BaseData<FullMeter> result) {
                if (!ResponseCodes.isSuccess(result.getCode())) {

                    // A response that arrives but carries a non-success code is reported as what
                    // 201 before the fallback runs.
                    handler.sendEmptyMessage(201);

                    loadFallback();
                } else {

                    // The lists are rebuilt from scratch, so loading twice without refresh does
                    // not duplicate meters.
                    meters.clear();
                    showEcuIds.clear();
                    // 设置最后更新时间
                    sendTime(System.currentTimeMillis(),
                            handler);


                    LinkedHashMap<String, MeterInfo> tMeters = result.getData().getThirdMeter();
                    LinkedHashMap<String, MeterInfo> oMeters = result.getData().getMeter();
                    // Own meters are inserted first and third-party meters after them. If a key is
                    // in both maps, the third-party value replaces the own value but keeps the own
                    // entry's position, because LinkedHashMap keeps the insertion order of an
                    // existing key.
                    LinkedHashMap<String, MeterInfo> allMeters = new LinkedHashMap<String, MeterInfo>();
                    allMeters.putAll(oMeters);
                    allMeters.putAll(tMeters);
                    for (Map.Entry<String, MeterInfo> meter : allMeters.entrySet()) {


                        MeterInfo meterInfo = meter.getValue();
                        meters.add(meterInfo);
                        showEcuIds.add(meterInfo.getShowEcuId());
                    }

                    // With no meters the fallback adds the "--" placeholder, so the selection
                    // message below never indexes an empty list.
                    if (meters.isEmpty()) {
                        loadFallback();
                        return;
                    }

                    Message msg = Message.obtain();

                    // what 10 is posted when there is more than one meter and 11 for exactly one.
                    msg.what = meters.size() > 1 ? 10 : 11;
                    handler.sendMessage(msg);

                    // 设置第一个ECUInfo
                    MeterInfo meter = meters.get(0);

                    // The previous selection is found by its index in showEcuIds and the same
                    // index is used in meters. If it is not found, or none was made, the first
                    // meter stays selected.
                    if (showEcuId != null) {
                        if (!showEcuIds.contains(showEcuId)) {
                            // 不包含之前选中的
                        } else {
                            int index = showEcuIds.indexOf(showEcuId);
                            meter = meters.get(index);
                        }
                    }

                    sendShowList(handler);

                    Message selectionMsg = Message.obtain();
                    Bundle bundle = new Bundle();
                    // The first load posts what 4. A later load posts what 12 and also carries
                    // graphDate and graphPosition in the bundle.
                    if (init) {
                        selectionMsg.what = 4;
                    } else { // 刷新时要有刷新时间和日期
                        selectionMsg.what = 12;
                        bundle.putString("graphDate", graphDate);
                        bundle.putString("graphPosition", graphPosition);
                    }

                    bundle.putParcelable("currentECUInfo", meter);
                    selectionMsg.setData(bundle);
                    handler.sendMessage(selectionMsg);
                }
            }

            // If meters already hold entries, for example when an earlier load succeeded and no
            // refresh has run since, the stored selection is kept. Otherwise a placeholder with
            // ecuId "--" is added, and once getParams stores it, requestData skips the network.
            // This path always posts what 11 and then a what 4 selection.
            private void loadFallback() {
                // 设置最后更新时间,0为无最新时间
                sendTime(0, handler);

                MeterInfo meter = new MeterInfo();
                if (meters.size() > 0) {
                    // indexOf returns -1 when showEcuId is null or absent, which falls back to the
                    // first meter.
                    int index = showEcuIds.indexOf(showEcuId);
                    meter = meters.get(index < 0 ? 0 : index);
                } else {
                    meter.setEcuId("--");
                    meter.setShowEcuId("--");
                    meters.add(meter);
                    showEcuIds.add("--");
                }
                Message msg = Message.obtain();

                msg.what = 11;
                handler.sendMessage(msg);
                sendShowList(handler);
                Message selectionMsg = Message.obtain();
                selectionMsg.what = 4;
                Bundle bundle = new Bundle();
                bundle.putParcelable("currentECUInfo", meter);
                selectionMsg.setData(bundle);
                handler.sendMessage(selectionMsg);
                // Only on first load, position 0 is sent first and then every other chart key with
                // the same date. Any exception is swallowed, so a failure partway leaves the
                // remaining positions unsent.
                try {
                    if (init) {
                        Map<String, OverWebView> chartViews = dataSlide.getChartViewMap();
                        String chooseDate = dataSlide.getChooseDate();
                        if (chooseDate == null || "".equals(chooseDate)) {
                            // With no chosen date, today is formatted in FORMAT_DATE and then
                            // normalized to FORMAT_DAILY on the next line.
                            chooseDate = AppUtils.formatDate(AppUtils.toDateOnly(new Date()), AppUtils.FORMAT_DATE);
                        }
                        chooseDate = AppUtils.normalizeDate(chooseDate, AppUtils.FORMAT_DAILY);
                        sendGraphPosition("0", chooseDate, handler);
                        for (String position : chartViews.keySet()) {
                            if (!"0".equals(position)) {
                                sendGraphPosition(position, chooseDate, handler);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void requestData(final String graphPosition, final String graphDate, final String selectedPosition, final Handler handler) {

        // 有systemId但无ecuId时不请求网络，直接发送空数据
        if (!"--".equals(ecuId)) {
            final List<HashMap<String, String>> requestList = buildRequest(ecuId, systemId, graphDate,
                    graphPosition);
            // An empty list means buildRequest failed, and nothing is posted for this position.
            if (requestList.size() == 0) {
                return;
            }
            // The URL comes from index 0 and the parameters from index 1 of the list built above.
            ApiRequesterHolder.getRequester().request(activity, requestList.get(0).get("url"), requestList.get(1), new ResultCallback<BaseData<MeterPowerOnCurrentDay>>() {
                @Override
                public void onError(String msg, int resultCode) {
                    handler.sendEmptyMessage(resultCode);
                    loadFallback();

                }

                // Posts an empty MeterPowerOnCurrentDay as what 3 for this position, with time 0,
                // so the chart and summary show empty values.
                private void loadFallback() {
                    // 设置最后更新时间,0为无最新时间
                    sendTime(0, handler);

                    Message msg = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("currentDay", new MeterPowerOnCurrentDay());
                    bundle.putString("position", graphPosition);
                    msg.what = 3;
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                    Map<String, MeterPowerOnCurrentDay> map = new HashMap<String, MeterPowerOnCurrentDay>();
                    map.put(graphPosition, new MeterPowerOnCurrentDay());

                    // The summary numbers are updated only when this response belongs to the tab
                    // selectedPosition. The map lookup in sendCurrentDay succeeds because the key equals
                    // selectedPosition here.
                    if (graphPosition.equals(selectedPosition)) {
                        sendCurrentDay(selectedPosition, handler, map);
                    }
                }

                @Override
                public Type getType() {
                    return new TypeToken<BaseData<MeterPowerOnCurrentDay>>() {
                    }.getType();
                }

                @Override
                public void onFinish(String msg) {
                }

                @Override
                public void onFailure(String msg, int errCode) {
                    handler.sendEmptyMessage(errCode);
                    loadFallback();
                }

                @Override
                public void onSuccess(BaseData<MeterPowerOnCurrentDay> result) {
                    Logger.d(result);
                    // A non-success code posts no error code, unlike loadTabs, and goes straight
                    // to the fallback.
                    if (!ResponseCodes.isSuccess(result.getCode())) {

                        loadFallback();
                    } else {
                        // 设置最后更新时间

                        sendTime(System.currentTimeMillis(), handler);

                        // what 3 carries the parsed data under "currentDay" and the position it
                        // belongs to, so the receiver can route it to the right tab.
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("currentDay", result.getData());
                        bundle.putString("position", graphPosition);
                        msg.what = 3;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        Map<String, MeterPowerOnCurrentDay> map = new HashMap<String, MeterPowerOnCurrentDay>();
                        map.put(graphPosition, result.getData());

                        if (graphPosition.equals(selectedPosition)) {
                            sendCurrentDay(selectedPosition, handler, map);
                        }
                    }
                }
            });
        } else {
            // The placeholder meter gets the same messages as a failed request, with no network
            // call.
            Logger.i("DataForMeter", "systemId:" + systemId + ";ECUId:" + ecuId);
            // 设置最后更新时间,0为无最新时间
            sendTime(0, handler);

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putParcelable("currentDay", new MeterPowerOnCurrentDay());
            bundle.putString("position", graphPosition);
            msg.what = 3;
            msg.setData(bundle);
            handler.sendMessage(msg);

            Map<String, MeterPowerOnCurrentDay> map = new HashMap<String, MeterPowerOnCurrentDay>();
            map.put(graphPosition, new MeterPowerOnCurrentDay());

            if (graphPosition.equals(selectedPosition)) {
                sendCurrentDay(selectedPosition, handler, map);
            }
        }
    }

    @Override
    public void loadWebPage(Object data, final String position, OverWebView owv) {
        // A null data object, or one with no timestamps, produces the blank script call at the
        // end.
        MeterPowerOnCurrentDay meterPowerOnCurrentDay = (MeterPowerOnCurrentDay) data;
        if (meterPowerOnCurrentDay != null) {
            List<Long> dateTime = meterPowerOnCurrentDay.getTime();
            if (dateTime != null && dateTime.size() != 0) {
                List<String> time = new ArrayList<String>();
                for (Iterator<Long> iter = dateTime.iterator(); iter.hasNext(); ) {
                    // Each timestamp is first formatted with FORMAT_DATETIME and then cut down by
                    // position: 0 keeps hour and minute joined by ":", 1 the day, 2 the month and
                    // 3 the year.
                    String today = AppUtils.formatMillis(iter.next(), AppUtils.FORMAT_DATETIME);
                    switch (position) {
                        case "0":
                            today = AppUtils.extractHour(today) + ":"
                                    + AppUtils.extractMinute(today);
                            break;
                        case "1":
                            today = AppUtils.extractDay(today);
                            break;
                        case "2":
                            today = AppUtils.extractMonth(today);
                            break;
                        case "3":
                            today = AppUtils.extractYear(today);
                            break;
                        default:
                            // An unrecognised position adds no label for that timestamp, so the
                            // label list ends up empty.
                            continue;
                    }
                    time.add(today);
                }

                boolean productionVisible;
                String productionData ;
                boolean consumptionVisible = false;
                String consumptionData = null;
                boolean buyVisible;
                String buyData ;
                boolean sellVisible;
                String sellData ;
                boolean useVisible;
                String useData ;
                // Position 0 charts power for production, consumption and usage and hides sell and
                // buy. Other positions chart energy for production, usage, sell and buy.
                // Consumption keeps its initial false and null there, so it stays hidden.
                if ("0".equals(position)) {
                    productionData = formatPowerList(meterPowerOnCurrentDay.getProductionPower());
                    // Each series is visible only when its formatter returned a JSON array, that
                    // is when its list had entries.
                    productionVisible = (productionData != null);
                    consumptionData = formatPowerList(meterPowerOnCurrentDay.getConsumptionPower());
                    consumptionVisible = (consumptionData != null);
                    useData = formatPowerList(meterPowerOnCurrentDay.getUsagePower());
                    sellVisible = false;
                    sellData = null;
                    buyVisible = false;

                    useVisible = (useData != null);
                    buyData = null;
                } else {
                    productionData = formatEnergyList(meterPowerOnCurrentDay.getProductionEnergy());
                    productionVisible = (productionData != null);
                    useData = formatEnergyList(meterPowerOnCurrentDay.getUsageEnergy());

                    useVisible = (useData != null);
                    sellData = formatEnergyList(meterPowerOnCurrentDay.getSellEnergy());
                    sellVisible = (sellData != null);
                    buyData = formatEnergyList(meterPowerOnCurrentDay.getBuyEnergy());
                    buyVisible = (buyData != null);

                }
                // The data arguments are either JSON arrays or the literal null, so they are
                // inserted unquoted. position is also unquoted and reaches the script as a
                // number. Slashes in the image URL are replaced by '&' before it is quoted.
                owv.loadUrl("javascript:dataView(" + position + "," + JsonUtils.toJson(time) +
                        "," + productionVisible + "," + productionData + "," + consumptionVisible + "," + consumptionData +
                        "," + useVisible + "," + useData + "," + sellVisible + "," + sellData +
                        "," + buyVisible + "," + buyData + ",\"" +
                        defaultImageUrl.replaceAll("/", "&") + "\")");

            } else {
                // Blank call: every flag is false and every data argument is an empty string.
                owv.loadUrl("javascript:dataView('','',false,'',false,'',false,'',false,'',false,'','')");
            }
        } else {
            owv.loadUrl("javascript:dataView('','',false,'',false,'',false,'',false,'',false,'','')");
        }
    }


    @Override
    public void bindUnitView(Object data, Context context, String position, DataUnitView dataUnitView) {

    }

    /**
     * 设置当前显示的统计数据信息
     */
    @Override
    public void bindDataViews(Object mPowerOnCurrentDay, Context context, String position, DataOneUnitView oneUnitView, DataUnitView dataTwoUnitView, DataThreeUnitView threeUnitView,
                              DataFourUnitView fourUnitView, LinearLayout oneLayout, LinearLayout twoLayout, LinearLayout threeLayout, LinearLayout fourLayout) {
        // Up to four value, unit and name triples are collected in the order production, usage,
        // sell and buy. A total is included only when it is non-null. An empty string is still
        // included, but it is passed to formatUnitList as null.
        MeterPowerOnCurrentDay myPowerOnCurrentDay = (MeterPowerOnCurrentDay) mPowerOnCurrentDay;
        List<String> dataList = new ArrayList<String>();
        List<String> unitList = new ArrayList<String>();
        List<String> nameList = new ArrayList<String>();

        String production = myPowerOnCurrentDay.getProductionTotal();
        // formatUnitList returns the display value at index 0 and its unit at index 1.
        List<String> dataLists = AppUtils.formatUnitList("".equals(production) ? null : production, 0);
        String name = context.getResources().getString(R.string.data_production);
        if (production != null) {
            dataList.add(dataLists.get(0));
            unitList.add(dataLists.get(1));

            nameList.add(name);
        }

        String usage = myPowerOnCurrentDay.getUsageTotal();
        dataLists = AppUtils.formatUnitList("".equals(usage) ? null : usage, 0);
        name = context.getResources().getString(R.string.data_usage);
        String nameValue = dataLists.get(0);

        if (!"--".equals(nameValue)) {
            if (nameValue.contains("-")) {
                nameValue.substring(1);
                name = context.getResources().getString(R.string.data_usage);
            }

        }
        if (usage != null) {
            dataList.add(dataLists.get(0));
            unitList.add(dataLists.get(1));
            nameList.add(name);
        }
        String sell = myPowerOnCurrentDay.getSellTotal();
        dataLists = AppUtils.formatUnitList("".equals(sell) ? null : sell, 0);
        name = context.getResources().getString(R.string.data_consumption_negative);
        if (sell != null) {
            dataList.add(dataLists.get(0));
            unitList.add(dataLists.get(1));
            nameList.add(name);
        }
        String buy = myPowerOnCurrentDay.getBuyTotal();
        dataLists = AppUtils.formatUnitList("".equals(buy) ? null : buy, 0);
        name = context.getResources().getString(R.string.total_sell_energy);
        if (buy != null) {
            dataList.add(dataLists.get(0));
            unitList.add(dataLists.get(1));
            nameList.add(name);
        }


        // All four layouts are hidden first, so only the one matching the entry count becomes
        // visible. With zero entries all stay hidden.
        oneLayout.setVisibility(View.GONE);
        twoLayout.setVisibility(View.GONE);
        threeLayout.setVisibility(View.GONE);
        fourLayout.setVisibility(View.GONE);
        if (dataList.size() == 3) {
            threeLayout.setVisibility(View.VISIBLE);
            threeUnitView.setValues(dataList.get(0), unitList.get(0), dataList.get(1), unitList
                            .get(1), dataList.get(2), unitList.get(2),
                    nameList.get(0), nameList.get(1), nameList.get(2));
        } else if (dataList.size() == 1) {
            oneLayout.setVisibility(View.VISIBLE);
            oneUnitView.setValues(dataList.get(0), unitList.get(0), nameList
                    .get(0));
        } else if (dataList.size() == 2) {
            twoLayout.setVisibility(View.VISIBLE);
            dataTwoUnitView.setValues(dataList.get(0), unitList.get(0), dataList.get(1), unitList
                    .get(1), nameList.get(0), nameList.get(1));

        } else if (dataList.size() == 4) {
            fourLayout.setVisibility(View.VISIBLE);

            fourUnitView.setValues(dataList.get(0), unitList.get(0), dataList.get(1), unitList
                            .get(1), dataList.get(2), unitList.get(2),
                    dataList.get(3), unitList.get(3), nameList.get(0), nameList.get(1), nameList
                            .get(2), nameList.get(3));

        }
    }


    @Override
    public void scheduleUpdate(int position, Handler handler) {
        // position indexes meters, so it must be within the list or get throws.
        MeterInfo info = meters.get(position);
        // 如果目标ID和当前ID 不同则执行，否则取消执行
        if (!info.getShowEcuId().equals(showEcuId)) {
            Message msg = Message.obtain();
            msg.what = 4;
            Bundle bundle = new Bundle();
            bundle.putParcelable("currentECUInfo", info);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }


    @Override
    public int getViewType() {

        // Index of the current selection in showEcuIds, or -1 when showEcuId is null or not in the
        // list.
        return showEcuIds.indexOf(showEcuId);
    }

    @Override
    public Map<String, String> getParams(Object currentECUInfo) {
        // Stores the selection fields that requestData, scheduleUpdate and getViewType read, then
        // returns the show id and timezone name as parameters.
        MeterInfo ecuInfo = (MeterInfo) currentECUInfo;
        ecuId = ecuInfo.getEcuId();
        showEcuId = ecuInfo.getShowEcuId();
        systemId = ecuInfo.getSystemId();
        Map<String, String> params = new HashMap<String, String>();
        params.put("currentShowId", ecuInfo.getShowEcuId());
        params.put("timezoneName", ecuInfo.getTimezone_name());
        return params;
    }
}
