/*
 * Shows a paged two-pane list of records for one ECU, with each record's uid on the left and the
 * parameters of the selected record on the right. fetchData runs the "01" request off the main
 * thread and posts the reply to resultHandler as message 0, which appends rows to leftItems and
 * rowDetails and derives totalPages from "allnum". Pull-to-refresh restarts at page one, and
 * load-more on the second layout asks for the next page until currentPage passes totalPages. The
 * action bar button sends a "05" request whose reply comes back as message 1 and only shows a
 * toast. Both replies pass through the shared responseData field.
 */
package com.lorsator.emapp.ecuModel.setting.zalleRio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.ActivityStack;
import app.util2.EcuApi;

import adapter.GridProfileLeftAdapter;
import adapter.GridProfileRightAdapter;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.footer.ClassicsFooter;

public class ZalleRioDataActivityByEcu extends BaseActivityByEcu {
    private ActionBarByEcu actionBar;

    private List<Map<String, Object>> requestParams = new ArrayList<>();
    private List<Map<String, Object>> responseData = new ArrayList<>();

    private List<Map<String, Object>> leftItems = new ArrayList<>();
    private List<Map<String, Object>> rightItems = new ArrayList<>();
    private List<Map<String, Object>> rowDetails = new ArrayList<>();

    private ListView leftListView;
    private ListView rightListView;
    private GridProfileLeftAdapter leftAdapter;
    private GridProfileRightAdapter rightAdapter;

    private RefreshLayout refreshLayout;
    private RefreshLayout parameterRefreshLayout;

    private String ecuId = "";
    private String ecuSerial = "";

    private int totalPages = 1;
    private int currentPage = 1;

    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            // Both message kinds overwrite responseData, so it holds whichever reply arrived last,
            // not only page data.
            responseData = (List<Map<String, Object>>) message.obj;
            switch (message.what) {
                case 1: {
                    // Turns the button back on, which the click listener turned off while the "05"
                    // request was running.
                    actionBar.setNextNeed(true);
                    if (responseData != null) {
                        if (!responseData.isEmpty()) {
                            // Only the first entry's "ty" is read; a value other than the two
                            // checked shows no message.
                            if (responseData.get(0).get("ty").equals("error_ecuid")) {
                                showToastRes(R.string.ecunotcomparedetail);
                            } else if (responseData.get(0).get("ty").equals("set_success")) {
                                showToastRes(R.string.setting_success_5min);
                            }
                        }
                    } else {
                        showToastRes(R.string.getting_fail);
                    }
                    break;
                }
                case 0: {
                    // Closes the dialog shown before the first fetch and stops whichever spinner,
                    // refresh or load-more, began this fetch.
                    dismissDialog();
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.finishRefresh();
                    }
                    if (parameterRefreshLayout.isLoading()) {
                        parameterRefreshLayout.finishLoadMore();
                    }
                    if (responseData != null) {
                        if (!responseData.isEmpty()) {
                            if (responseData.get(0).get("uid").equals("error_ecuid")) {
                                Toast.makeText(ZalleRioDataActivityByEcu.this, R.string.ecunotcomparedetail, Toast.LENGTH_SHORT).show();
                            } else {
                                // The page counter moves on only after a page arrives without the
                                // error marker, so the next fetchData asks for the following page
                                // and load-more compares this count with totalPages.
                                ++currentPage;
                                // ten rows per page
                                if (Integer.parseInt(String.valueOf(responseData.get(0).get("allnum"))) % 10 == 0) {
                                    // Rounds up to whole pages: "allnum" 30 gives 30 / 10 = 3,
                                    // while 25 leaves remainder 5 and gives 25 / 10 + 1 = 3.
                                    totalPages = Integer.parseInt(String.valueOf(responseData.get(0).get("allnum")) ) / 10;
                                } else {
                                    totalPages = Integer.parseInt(String.valueOf(responseData.get(0).get("allnum")) ) / 10 + 1;
                                }
                                // Each record is split in two: its uid goes to the left list, and
                                // every other key goes into a detail map whose values carry their
                                // position in this map's iteration.
                                for (int i=0;i<responseData.size();i++) {
                                    Map<String, Object> left = new HashMap<>();
                                    Map<String, Object> right = new HashMap<>();
                                    left.put("uid",responseData.get(i).get("uid"));
                                    int index = 0;
                                    // each parameter is stored as "value,index" for the detail list
                                    for (Map.Entry<String, Object> entry: responseData.get(i).entrySet()) {
                                        String key = entry.getKey();
                                        Object value = entry.getValue();
                                        if (!key.equals("allnum") && !key.equals("ty") && !key.equals("uid")) {
                                            right.put(key, value + "," + String.valueOf(index));
                                            index += 1;
                                        }
                                    }
                                    // leftItems and rowDetails grow together, so a position in the
                                    // left list is also the index into rowDetails that
                                    // showRowDetail reads.
                                    leftItems.add(left);
                                    rowDetails.add(right);
                                }
                                // Only the left list is redrawn here; the right list changes only
                                // through showRowDetail.
                                leftAdapter.notifyDataSetChanged();
                                // Selects the first row only when the lists were empty before
                                // this page, so later pages keep the user's choice.
                                if (rowDetails.size() == responseData.size() && rowDetails.size() > 0) {
                                    leftAdapter.setSelectedPosition(0);
                                    showRowDetail(0);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(ZalleRioDataActivityByEcu.this, R.string.getting_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
            // Returning false passes the message on to the Handler's own handleMessage, which this
            // Handler does not override.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_grid_profile_data_by_ecu);
        initViews();
    }

    /**
     * Builds no state of its own: it sends the current page number with request code "01" and
     * leaves advancing currentPage to the handler's case 0.
     */
    private void fetchData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EcuApi api = new EcuApi();
                // The message comes from the handler's pool and is filled on the worker thread
                // before being posted back to the main thread.
                Message message = resultHandler.obtainMessage();
                message.obj = api.requestZalleRioData("01", currentPage, requestParams, ecuId, ecuSerial);
                message.what = 0;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Splits the work across two layouts: refreshLayout only does pull-to-refresh, with load-more
     * off, while parameterRefreshLayout only does load-more.
     */
    private void initRefreshLayouts() {
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        parameterRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout_id);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            // Restarts from page 1 and clears the old rows before fetching, so the new pages don't
            // add to stale ones. It also turns load-more back on after the pages ran out.
            @Override public void onRefresh(@NonNull RefreshLayout layout) {
                refreshLayout.autoRefresh();
                currentPage = 1;
                leftItems.clear();
                rowDetails.clear();
                leftAdapter.notifyDataSetChanged();
                parameterRefreshLayout.setEnableLoadMore(true);
                fetchData();
            }
        });
        parameterRefreshLayout.setRefreshFooter(new ClassicsFooter(this));
        parameterRefreshLayout.setEnableAutoLoadMore(true);
        parameterRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override public void onLoadMore(@NonNull RefreshLayout layout) {
                // This holds while currentPage is at most totalPages; after page 3 of 3 arrives
                // currentPage is 4, 4 < 4 fails and loading stops.
                if (currentPage  < totalPages+1) {
                    parameterRefreshLayout.resetNoMoreData();
                    fetchData();
                } else {
                    parameterRefreshLayout.finishLoadMore();
                    Toast.makeText(ZalleRioDataActivityByEcu.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    // Load-more stays off until a pull-to-refresh turns it back on.
                    parameterRefreshLayout.setEnableLoadMore(false);
                }
            }
        });
    }

    /**
     * Binds the views and adapters, wires the action bar button and list clicks, and starts the
     * first page fetch behind a dialog.
     */
    private void initViews() {
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        leftListView = (ListView) findViewById(R.id.listview_id);
        rightListView = (ListView) findViewById(R.id.listview_parameters);
        actionBar.setNextNeed(true);
        actionBar.setNextName(R.string.ecu_read);
        // Adds this screen to the shared ActivityStack.
        ActivityStack.getInstance().addActivity(this);
        actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override public void onClick(View v) {
                // Turning the button off blocks repeated taps until the reply in case 1 turns it
                // back on.
                actionBar.setNextNeed(false);
                new Thread(new Runnable() {
                    Message message = new Message();
                    @Override public void run() {
                        EcuApi api = new EcuApi();
                        // Uses request code "05" with the same page, parameters and ECU
                        // identifiers as the page fetch; the reply is handled as message 1.
                        message.obj = api.requestZalleRioData("05",currentPage, requestParams,ecuId, ecuSerial);
                        message.what = 1;
                        resultHandler.sendMessage(message);
                    }
                }).start();
            }
        });
        leftAdapter = new GridProfileLeftAdapter(this, leftItems, R.layout.item_zallerio_data_left, null, null);
        leftListView.setAdapter(leftAdapter);
        rightAdapter = new GridProfileRightAdapter(this, rightItems, R.layout.item_zallerio_data_right, null, null);
        rightListView.setAdapter(rightAdapter);
        // The adapters and both refresh layouts must exist before fetchData, because the handler's
        // case 0 calls them as soon as the first page arrives.
        initRefreshLayouts();
        leftItems.clear();
        rowDetails.clear();
        // Case 0 of the handler dismisses this dialog when the first page arrives.
        showDialog(this);
        fetchData();
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                leftAdapter.setSelectedPosition(position);
                // Invalidating the data set redraws the rows so the new selection shows.
                leftAdapter.notifyDataSetInvalidated();
                showRowDetail(position);
            }
        });
    }

    /**
     * Rebuilds the right list from rowDetails at position, splitting each stored "value,index"
     * string; for example key "volt" with "230,2" becomes an item with "item" = "2" and "volt" =
     * "230".
     */
    private void showRowDetail(int position) {
            rightItems.clear();
            for (Map.Entry<String, Object> entry : rowDetails.get(position).entrySet()) {
                Map<String, Object> item = new HashMap<>();
                String key = entry.getKey();
                String[] value = entry.getValue().toString().split(",");
                if (!key.equals("ty") && !key.equals("uid") && !key.equals("allnum")) {
                    item.put("item", value[1]);
                    item.put(key, value[0]);
                    rightItems.add(item);
                }
            }
            // A new adapter is built over the refilled rightItems and set on the list in place of
            // the old one.
            rightAdapter = new GridProfileRightAdapter(ZalleRioDataActivityByEcu.this, rightItems, R.layout.item_zallerio_data_right, null, null);
            rightListView.setAdapter(rightAdapter);
    }
}
