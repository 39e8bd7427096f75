/*
 * Drives the ECU data screen by fetching data over the network and reporting each result to a
 * caller-supplied Handler as Message codes. loadTabs fetches the user's ECU list into the parallel
 * infoList and labelList. It then posts the count mode (10 for several ECUs, 11 for one), the
 * label list (14), the refresh time (15) and the chosen ECU (4 or 12). getParams records the
 * chosen ECU's ids, and requestData reads them to fetch one chart period, posting it as 3 and, for
 * the selected tab, as 5. bindUnitView and loadWebPage render that day object into a unit view and
 * a chart page, and every failure path posts placeholder data in place of real results.
 */
package app.ecu.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import app.bridge.DataBridge;
import app.locale.StringUtils;
import app.util.ApiUrls;
import app.util.AppUtils;
import app.util.JsonUtils;

import com.meltato.R;
import com.lorsator.emapp.po.BaseData;
import com.lorsator.emapp.po.ECUInfo;
import com.lorsator.emapp.po.ECUPowerOnCurrentDay;
import com.lorsator.emapp.view.DataFourUnitView;
import com.lorsator.emapp.view.DataOneUnitView;
import com.lorsator.emapp.view.DataSlidingTabsView;
import com.lorsator.emapp.view.DataThreeUnitView;
import com.lorsator.emapp.view.DataUnitView;
import com.lorsator.emapp.view.OverWebView;

import com.orhanobut.logger.Logger;
import network.ApiRequesterHolder;
import network.ResponseCodes;
import network.ResultCallback;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.reflect.TypeToken;

public class EcuDataPresenter implements DataBridge {
    private final Activity activity;
    private final int mode = 0;

    /**
     * Parallel lists: the label at index i belongs to the ECU at index i, and getViewType and
     * scheduleUpdate work with these indices.
     */
    private ArrayList<ECUInfo> infoList = new ArrayList<>();
    private ArrayList<String> labelList = new ArrayList<>();
    /**
     * ecuId, showEcuId and systemId are set only by getParams; "--" in ecuId marks the placeholder
     * ECU.
     */
    private String ecuId = null;
    private String showEcuId = null;
    private String systemId;

    @Override
    public int getViewType() {
        // Returns -1 when no listed ECU carries showEcuId.
        for (int i = 0; i < infoList.size(); i++)
            if (showEcuId != null && showEcuId.equals(infoList.get(i).getShowEcuId())) return i;
        return -1;
    }
    @Override
    public int getLayoutId() {
        return 0;
    }
    public EcuDataPresenter(Activity activity) {
        this.activity = activity;
    }
    @Override
    public void refresh() {
        // Only the lists are cleared and the stored ids stay, so a later loadTabs can still
        // reselect the ECU shown before.
        infoList.clear();
        labelList.clear();
    }
    @Override
    public void loadTabs(String date, String interval,
                         boolean isBefore,
                         Handler handler,
                         String userId,
                         DataSlidingTabsView slidingTabs) {

        Logger.v(getClass().getName());

        Map<String, String> params = new HashMap<>();
        // The ECU list is requested per user. The callback runs later, so results reach the caller
        // only through handler.
        params.put("userId", userId);

        ResultCallback<BaseData<LinkedHashMap<String, ECUInfo>>> callback =
                new ResultCallback<BaseData<LinkedHashMap<String, ECUInfo>>>() {

                    @Override
                    public void onFailure(String errorMsg, int code) {
                        // The transport code itself is posted as the message what, ahead of the
                        // fallback messages.
                        handler.sendEmptyMessage(code);
                        notifyFallback();
                    }

                    @Override
                    public void onError(String error, int code) {
                        handler.sendEmptyMessage(code);
                        notifyFallback();
                    }

                    @Override
                    public Type getType() {
                        return new TypeToken<BaseData<LinkedHashMap<String, ECUInfo>>>() {
                        }.getType();
                    }

                    @Override
                    public void onFinish(String tag) {
                        // no-op
                    }

                    @Override
                    public void onSuccess(BaseData<LinkedHashMap<String, ECUInfo>> result) {

                        if (ResponseCodes.isSuccess(result.getCode())) {

                            // The lists are cleared only after a success code, so a failed reload
                            // keeps the previous list for notifyFallback to reuse.
                            infoList.clear();
                            labelList.clear();

                            long now = System.currentTimeMillis();
                            // Message 15 carries the current time on success; the fallback paths
                            // send 0 instead.
                            sendTime(now, handler);

                            Map<String, ECUInfo> data = result.getData();
                            // Entries follow the map's iteration order, which for a LinkedHashMap
                            // is insertion order. Each label is the show id and the name joined by
                            // a space.
                            for (Map.Entry<String, ECUInfo> entry : data.entrySet()) {
                                ECUInfo ecuInfo = entry.getValue();
                                infoList.add(ecuInfo);
                                labelList.add(StringUtils.joinWithSpace(
                                        ecuInfo.getShowEcuId(),
                                        ecuInfo.getEcuName()));
                            }
                            // An empty result falls back. Because the lists were just cleared,
                            // this adds the "--" placeholder.
                            if (infoList.isEmpty()) {
                                notifyFallback();
                                return;
                            }

                            Message msg = Message.obtain();
                            // 10 tells the caller there are several ECUs and 11 exactly one; for
                            // example, three entries send 10.
                            msg.what = infoList.size() > 1
                                    ? 10
                                    : 11;
                            handler.sendMessage(msg);

                            // The first ECU is chosen unless one still carries the previously
                            // shown id.
                            ECUInfo selected = infoList.get(0);
                            if (showEcuId != null) {
                                for (ECUInfo info : infoList)
                                    if (showEcuId.equals(info.getShowEcuId())) selected = info;
                            }

                            sendShowList(handler);

                            Message selectionMsg = Message.obtain();
                            Bundle bundle = new Bundle();

                            // With isBefore, message 4 carries only the ECU. Otherwise message 12
                            // also carries date and interval as graphDate and graphPosition.
                            if (isBefore) {
                                selectionMsg.what = 4;
                            } else {
                                selectionMsg.what = 12;
                                bundle.putString("graphDate", date);
                                bundle.putString("graphPosition", interval);
                            }

                            bundle.putParcelable("currentECUInfo", selected);
                            selectionMsg.setData(bundle);
                            handler.sendMessage(selectionMsg);

                        } else {
                            // A non-success response code is reported as 201 before the fallback.
                            handler.sendEmptyMessage(201);
                            notifyFallback();
                        }
                    }

                    // ⭐ 統一的 fallback
                    private void notifyFallback() {
                        // Fallback always sends time 0, count mode 11 and selection message 4,
                        // whatever isBefore is.
                        sendTime(0, handler);

                        ECUInfo fallbackECU = new ECUInfo();
                        // A list kept from an earlier load supplies the first ECU, unless one
                        // matches the stored ecuId (ecuId here, not showEcuId). With no list, a
                        // placeholder with id, show id and label "--" is added; getParams on it
                        // sets ecuId to "--", which sends requestData down its no-data branch.
                        if (infoList.size() > 0) {
                            fallbackECU = infoList.get(0);
                            for (ECUInfo info : infoList)
                                if (ecuId != null && ecuId.equals(info.getEcuId())) fallbackECU = info;
                        } else {
                            fallbackECU.setEcuId("--");
                            fallbackECU.setShowEcuId("--");
                            infoList.add(fallbackECU);
                            labelList.add("--");
                        }

                        Message msg = Message.obtain();
                        msg.what = 11;
                        handler.sendMessage(msg);

                        sendShowList(handler);

                        Message selectionMsg = Message.obtain();
                        selectionMsg.what = 4;

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("currentECUInfo", fallbackECU);
                        selectionMsg.setData(bundle);
                        handler.sendMessage(selectionMsg);

                        // graph
                        try {
                            // Only when isBefore: a missing chosen date becomes today, then it is
                            // normalized. Position "0" is sent first, then
                            // every other chart tag with the same date. Exceptions are only
                            // printed, so the messages already sent still stand.
                            if (isBefore) {
                                Map<String, OverWebView> chartView =
                                        slidingTabs.getChartViewMap();

                                String currentDate = slidingTabs.getChooseDate();
                                if (currentDate == null || "".equals(currentDate)) {
                                    currentDate = AppUtils.formatDate(
                                            AppUtils.toDateOnly(new Date()),
                                            AppUtils.FORMAT_DATE);
                                }
                                currentDate = AppUtils.normalizeDate(
                                        currentDate,
                                        AppUtils.FORMAT_DAILY);

                                sendGraphPosition("0", currentDate, handler);
                                // Tags come from the chart view map's key set, so their order
                                // follows that map.
                                for (String tag : chartView.keySet())
                                    if (!"0".equals(tag))
                                        sendGraphPosition(tag, currentDate, handler);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

        ApiRequesterHolder.getRequester().request(activity, ApiUrls.URL_ECU_LIST, params, callback);
    }
    @Override
    public void requestData(String position,
                            String ecudate,
                            String selectedPosition,
                            Handler handler) {

        // A: ECU 為 "--"，直接使用空資料
        if ("--".equals(ecuId)) {
            Logger.d("DataForECU", "systemId:" + systemId + ";ECUId:" + ecuId);
            // No request is made here. The branch sends time 0, then an empty day object as
            // message 3, then message 5 with the same empty data if this position is the selected
            // one.
            sendTime(0, handler);

            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putParcelable("currentDay", new ECUPowerOnCurrentDay());
            bundle.putString("position", position);
            msg.what = 3;
            msg.setData(bundle);
            handler.sendMessage(msg);

            Map<String, ECUPowerOnCurrentDay> data = new HashMap<>();
            data.put(position, new ECUPowerOnCurrentDay());
            if (position.equals(selectedPosition)) {
                sendCurrentDay(selectedPosition, handler, data);
            }
        }
        // B: 正常抓資料
        else {
            // Any other ecuId goes to the network, including null when getParams has not yet run.
            List<HashMap<String, String>> params =
                    buildRequestParams(ecuId, systemId, ecudate, position);
            // An empty list means building the query failed, and the method returns without
            // posting anything.
            if (params.size() == 0)
                return;

            ResultCallback<BaseData<ECUPowerOnCurrentDay>> callback =
                    new ResultCallback<BaseData<ECUPowerOnCurrentDay>>() {

                        @Override
                        public void onFailure(String errorMsg, int code) {
                            handler.sendEmptyMessage(code);
                            notifyFallback();
                        }

                        @Override
                        public void onError(String error, int code) {
                            handler.sendEmptyMessage(code);
                            notifyFallback();
                        }

                        @Override
                        public Type getType() {
                            return new TypeToken<BaseData<ECUPowerOnCurrentDay>>() {
                            }.getType();
                        }

                        @Override
                        public void onFinish(String tag) {
                            // no-op
                        }

                        @Override
                        public void onSuccess(BaseData<ECUPowerOnCurrentDay> result) {

                            if (ResponseCodes.isSuccess(result.getCode())) {
                                // A success sends time now, then message 3 with the result for
                                // this position, then message 5 only when position equals
                                // selectedPosition; for example, position "1" with selected "0"
                                // sends only 3.
                                sendTime(System.currentTimeMillis(), handler);

                                Message msg = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("currentDay", result.getData());
                                bundle.putString("position", position);
                                msg.what = 3;
                                msg.setData(bundle);
                                handler.sendMessage(msg);

                                Map<String, ECUPowerOnCurrentDay> data = new HashMap<>();
                                data.put(position, result.getData());

                                if (position.equals(selectedPosition)) {
                                    sendCurrentDay(selectedPosition, handler, data);
                                }

                            } else {
                                // Unlike in loadTabs, the code of a non-success response is not
                                // posted as its own message; only placeholder data is sent.
                                notifyFallback();
                            }
                        }

                        // ⭐ 統一 fallback
                        private void notifyFallback() {
                            // Sends the same messages as the "--" branch: time 0 and an empty day
                            // object for this position.
                            sendTime(0, handler);

                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("currentDay", new ECUPowerOnCurrentDay());
                            bundle.putString("position", position);
                            msg.what = 3;
                            msg.setData(bundle);
                            handler.sendMessage(msg);

                            Map<String, ECUPowerOnCurrentDay> data = new HashMap<>();
                            data.put(position, new ECUPowerOnCurrentDay());
                            if (position.equals(selectedPosition)) {
                                sendCurrentDay(selectedPosition, handler, data);
                            }
                        }
                    };

            // Element 0 of the built list holds only the URL, and element 1 holds the query
            // parameters.
            ApiRequesterHolder.getRequester().request(
                    activity,
                    params.get(0).get("url"),
                    params.get(1),
                    callback
            );
        }
    }
    /**
     * Returns a URL holder followed by a query map for the given period tab. "0" sends the raw
     * date to the day chart, and "1" and "2" send start and end values built from date parts. "3"
     * switches to the year chart and sends only the ids. Any other pos keeps the day chart URL and
     * sends no date.
     */
    private List<HashMap<String, String>> buildRequestParams(
            String ecuId,
            String systemId,
            String queryDate,
            String pos) {

        List<HashMap<String, String>> params = new ArrayList<>();

        try {
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("ecuId", ecuId);
            paramsMap.put("systemId", systemId);

            String url = ApiUrls.URL_DAY_CHART_DATA;
            String normal = null;
            // A failed normalization is only printed, which leaves normal null for the end values
            // built below.
            try {
                normal = AppUtils.normalizeDate(queryDate, AppUtils.FORMAT_DATE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch (pos) {
                case "0":
                    paramsMap.put("date", queryDate);
                    break;

                case "2":
                    try {
                        // start is the year followed by the month of the date shifted by 12
                        // months, and end is the same from the normalized date. A parse failure
                        // skips start, but end is still set.
                        String minus = AppUtils.shiftMonths(queryDate, 12, AppUtils.FORMAT_DAILY, AppUtils.FORMAT_DATE);
                        paramsMap.put("start", AppUtils.extractYear(minus) + AppUtils.extractMonth(minus));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    paramsMap.put("end", AppUtils.extractYear(normal) + AppUtils.extractMonth(normal));
                    url = ApiUrls.URL_MONTH_CHART_DATA;
                    break;

                case "1":
                    try {
                        // Follows the same pattern with a 30-day shift, joining year, month and
                        // day.
                        String minus = AppUtils.shiftDays(queryDate, 30, AppUtils.FORMAT_DAILY, AppUtils.FORMAT_DATE);
                        paramsMap.put("start",
                                AppUtils.extractYear(minus)
                                        + AppUtils.extractMonth(minus)
                                        + AppUtils.extractDay(minus));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    paramsMap.put("end",
                            AppUtils.extractYear(normal)
                                    + AppUtils.extractMonth(normal)
                                    + AppUtils.extractDay(normal));
                    url = ApiUrls.URL_DAILY_CHART_DATA;
                    break;

                case "3":
                    url = ApiUrls.URL_YEAR_CHART_DATA;
                    break;
            }

            HashMap<String, String> urlWrapper = new HashMap<>();
            urlWrapper.put("url", url);

            // The order matters: requestData reads the URL from index 0 and the parameters from
            // index 1.
            params.add(urlWrapper);
            params.add(paramsMap);

        } catch (Exception e) {
            // An exception thrown before both adds leaves the list empty.
            Logger.e(e, getClass().getName());
        }

        return params;
    }
    private void sendShowList(Handler handler) {
        Message msg = Message.obtain();
        msg.what = 14;
        Bundle bundle = new Bundle();
        // Message 14 carries the current label list.
        bundle.putStringArrayList("showList", labelList);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    private void sendTime(long time, Handler handler) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putLong("time", time);
        // Message 15 carries 0 on the fallback paths and the response time on a successful one.
        msg.what = 15;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    private void sendCurrentDay(String position, Handler handler, Map<String, ECUPowerOnCurrentDay> dayMap) {
        Message msg = Message.obtain();
        // Message 5 carries the day object stored for position in dayMap.
        msg.what = 5;

        Bundle bundle = new Bundle();
        ECUPowerOnCurrentDay info = dayMap.get(position);
        // A missing entry for position is sent as an empty object, never as null.
        if (info == null) info = new ECUPowerOnCurrentDay();

        bundle.putParcelable("currentDay", info);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    private void sendGraphPosition(String pos, String date, Handler handler) {
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("graphPosition", pos);
        bundle.putString("graphDate", date);
        // Message 8 carries a chart position and its date under the graphPosition and graphDate
        // keys.
        msg.what = 8;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    @Override
    public Map<String, String> getParams(Object data) {
        // The cast throws ClassCastException for anything but an ECUInfo. Storing the three ids
        // here prepares requestData, getViewType and scheduleUpdate for this ECU.
        ECUInfo info = (ECUInfo) data;
        ecuId = info.getEcuId();
        showEcuId = info.getShowEcuId();
        systemId = info.getSystemId();

        // The show id, timezone name and alias are returned under fixed keys.
        Map<String, String> params = new HashMap<>();
        params.put("currentShowId", info.getShowEcuId());
        params.put("timezoneName", info.getTimezone_name());
        params.put("ecuAlias", info.getEcuName());
        return params;
    }
    /**
     * Has no body: DataViewFactory.bindDataViews sends every type other than 1 to bindUnitView,
     * and setupPresenter creates this presenter only for those types.
     */
    @Override
    public void bindDataViews(
            Object o,
            Context context,
            String position,
            DataOneUnitView oneView,
            DataUnitView twoView,
            DataThreeUnitView threeView,
            DataFourUnitView fourView,
            LinearLayout layoutOne,
            LinearLayout layoutTwo,
            LinearLayout layoutThree,
            LinearLayout layoutFour
    ) {
    }
    @Override
    public void bindUnitView(Object o, Context context, String position, DataUnitView unitView) {
        // total and the right-hand statistic both go through AppUtils.formatUnitList, with an
        // empty string passed as null. Only the first two entries of each formatted list are
        // shown.
        ECUPowerOnCurrentDay info = (ECUPowerOnCurrentDay) o;
        List<String> statsList = new ArrayList<>();

        String total = info.getTotal();
        List<String> totalList = AppUtils.formatUnitList(
                "".equals(total) ? null : total, 9);

        String titleLeft = null;
        String titleRight = null;

        Resources resources = context.getResources();

        // Tab "0" pairs total energy with maximum power (max, argument 4); tabs "1" to "3" pair it
        // with average energy (argument 9).
        switch (position) {
            case "0":
                titleLeft = resources.getString(R.string.total_energy);
                titleRight = resources.getString(R.string.power_generation_max);
                String max = info.getMax();
                statsList = AppUtils.formatUnitList(
                        "".equals(max) ? null : max, 4);
                break;

            case "1":
            case "2":
            case "3":
                titleLeft = resources.getString(R.string.total_energy);
                titleRight = resources.getString(R.string.daily_energy);
                String avg = info.getAverage();
                statsList = AppUtils.formatUnitList(
                        "".equals(avg) ? null : avg, 9);
                break;
        }

        unitView.setValues(
                totalList.get(0),
                totalList.get(1),
                statsList.get(0),
                statsList.get(1),
                titleLeft,
                titleRight
        );
    }
    @Override
    public void loadWebPage(Object o, String position, OverWebView webView) {
        ECUPowerOnCurrentDay info = (ECUPowerOnCurrentDay) o;

        // Missing or empty time data still calls dataView, with empty series and all three flags
        // false.
        if (info == null ||
                info.getTime() == null ||
                info.getTime().size() == 0) {
            webView.loadUrl("javascript:dataView('','',false,'',false,'',false,'')");
            return;
        }

        List<Long> time = info.getTime();
        List<String> index = new ArrayList<>();

        // Each time is formatted, then labelled as hour:minute, day, month or year by
        // position. Other position values add no label.
        for (Long t : time) {
            String fmt = AppUtils.formatMillis(t, AppUtils.FORMAT_DATETIME);
            switch (position) {
                case "0":
                    String h = AppUtils.extractHour(fmt);
                    String mi = AppUtils.extractMinute(fmt);
                    index.add(h + ":" + mi);
                    break;
                case "1":
                    index.add(AppUtils.extractDay(fmt));
                    break;
                case "2":
                    index.add(AppUtils.extractMonth(fmt));
                    break;
                case "3":
                    index.add(AppUtils.extractYear(fmt));
                    break;
            }
        }

        boolean isFirstPower = false;
        List<String> powerList = new ArrayList<>();
        // Each non-null power value is parsed and formatted with argument 0, and a null value
        // stays null. A non-numeric string throws NumberFormatException out of this method.
        if (info.getPower() != null && info.getPower().size() > 0) {
            for (String s : info.getPower())
                powerList.add(s != null ? AppUtils.formatDecimal(Double.parseDouble(s), 0) : null);
            isFirstPower = true;
        }
        String power = JsonUtils.toJson(powerList);

        boolean isFirstEnergy = false;
        List<Object> energyList = new ArrayList<>();
        if (info.getEnergy() != null && info.getEnergy().size() > 0) {
            for (String s : info.getEnergy()) {
                if (s != null) {
                    Double value = Double.parseDouble(s);
                    // Exact zero becomes "0". For position other than "0", |value| below 0.001 gets 4,
                    // below 0.01 gets 3, and otherwise 2; for example 0.0004 gets 4, 0.005 gets 3
                    // and 1.5 gets 2. Position "0" passes null. Null entries stay null, keeping
                    // positions aligned with the time labels.
                    if (value == 0) energyList.add("0");
                    else {
                        Integer gap = null;
                        if (!"0".equals(position)) {
                            if (value < 0.01 && value > -0.01) gap = (value < 0.001 && value > -0.001) ? 4 : 3;
                            else gap = 2;
                        }
                        energyList.add(AppUtils.formatDecimal(value, gap));
                    }
                } else energyList.add(null);
            }
            isFirstEnergy = true;
        }
        String energy = JsonUtils.toJson(energyList);


        // Price is serialized as given, and its flag is true only for a non-null, non-empty list.
        String price = JsonUtils.toJson(info.getPrice());
        boolean isFirstPrice = info.getPrice() != null && !info.getPrice().isEmpty();

        // position is inserted unquoted as the first JavaScript argument, so it must already be a
        // valid literal such as "0".
        webView.loadUrl(
                "javascript:dataView(" +
                        position + "," +
                        JsonUtils.toJson(index) + "," +
                        isFirstEnergy + "," +
                        energy + "," +
                        isFirstPower + "," +
                        power + "," +
                        isFirstPrice + "," +
                        price + ")"
        );
    }
    @Override
    public void scheduleUpdate(int position, Handler handler) {
        // position is used as an index into infoList. Message 4 is sent only when that ECU's show id
        // differs from the current showEcuId.
        ECUInfo ecuInfo = infoList.get(position);
        // An index outside infoList throws IndexOutOfBoundsException from the get above.
        if (!ecuInfo.getShowEcuId().equals(showEcuId)) {
            Message msg = Message.obtain();
            msg.what = 4;
            Bundle bundle = new Bundle();
            bundle.putParcelable("currentECUInfo", ecuInfo);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

}
