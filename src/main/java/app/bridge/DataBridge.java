/*
 * Declares the contract for one data screen. An implementation reports its layout id and view
 * type, binds a day's data either into four unit views with their LinearLayouts or into a single
 * unit view, and loads a web page. It also builds request parameters from an ecuInfo object, and
 * loads tabs, requests data and schedules updates with results passed through an Android Handler,
 * and offers a refresh.
 */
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

public interface DataBridge {
    int getLayoutId();

    int getViewType();

    void bindDataViews(Object currentDay, Context context, String position, DataOneUnitView oneUnitView, DataUnitView twoUnitView, DataThreeUnitView threeUnitView, DataFourUnitView fourUnitView, LinearLayout oneLayout, LinearLayout twoLayout, LinearLayout threeLayout, LinearLayout fourLayout);

    void bindUnitView(Object currentDay, Context context, String position, DataUnitView unitView);

    void loadWebPage(Object currentDay, String position, OverWebView webView);

    Map<String, String> getParams(Object ecuInfo);

    void loadTabs(String graphDate, String graphPosition, boolean init, final Handler handler, String userId, DataSlidingTabsView slidingTabs);

    void requestData(String position, String graphDate, String selectedPosition, final Handler handler);

    void refresh();

    void scheduleUpdate(int position, final Handler handler);
}
