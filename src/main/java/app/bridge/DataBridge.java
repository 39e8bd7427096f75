package app.bridge;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import com.lorsator.emapp.view.DataFourUnitView;
import com.lorsator.emapp.view.DataOneUnitView;
import com.lorsator.emapp.view.DataSlidingTabsView;
import com.lorsator.emapp.view.DataThreeUnitView;
import com.lorsator.emapp.view.DataUnitView;
import com.lorsator.emapp.view.OverWebView;

import java.util.Map;

/**
 * Contract for one data screen. It supplies its layout and view type, fills the given top views
 * and layouts, loads its web page and tabs, and requests or schedules data through the caller's
 * Handler.
 */
public interface DataBridge {
    int getLayoutId();

    int getViewType();

    void bindDataViews(Object dtoParams, Context context, String titleView, DataOneUnitView dataTopOneUnitView, DataUnitView dataTopUnitView, DataThreeUnitView dataTopThreeUnitView, DataFourUnitView dataTopFourUnitView, LinearLayout dataOneTopLayout, LinearLayout dataTopOneLayout, LinearLayout dataTopTwoLayout, LinearLayout dataTopThreeLayout);

    void bindUnitView(Object dtoParams, Context context, String title, DataUnitView dataUnitView);

    void loadWebPage(Object dtoParams, String titleView, OverWebView dataWebView);

    Map<String, String> getParams(Object dtoParams);

    void loadTabs(String ecuId, String startDate, boolean historyResume, final Handler myHanlder, String tabId, DataSlidingTabsView slidingTabs);

    void requestData(String act, String ecu, String range, final Handler myHanlder);

    void refresh();

    void scheduleUpdate(int time, final Handler myHanlder);
}
