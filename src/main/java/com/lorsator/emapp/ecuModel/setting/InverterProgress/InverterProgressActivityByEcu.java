/*
 * Polls an ECU for inverter networking progress and lists one row per inverter with an overall
 * percentage. fetchProgress queries on a worker thread and posts message 0 to resultHandler, which
 * passes uidList to the ViewModel; the ViewModel's LiveData then drives the observers. Progress
 * below 100 schedules another poll after a 10 s wait. At 100, loadData fetches signal levels and
 * posts message 1 so the ViewModel can match them against the last uidList. Error statuses show
 * toasts and can clear continueFlag, which stops polling and makes pull-to-refresh finish at once.
 * pollGeneration drops a poll that is still waiting once a newer one starts.
 */
package com.lorsator.emapp.ecuModel.setting.InverterProgress;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.EcuApi;

import com.scwang.smart.refresh.header.ClassicsHeader;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class InverterProgressActivityByEcu extends BaseActivityByEcu{
    /**
     * Percentage taken from the first progress row only.
     */
    private int progress;
    /**
     * Written on the worker thread in fetchProgress and read on the main thread by both handler
     * cases, so case 1 matches against the most recent poll.
     */
    private List<Map<String, Object>> uidList = new ArrayList<>();
    private List<Map<String, Object>> itemList = new ArrayList<>();
    private ListView listView;
    private ProgressBar progressBar;
    private TextView progressText;
    private InverterProgressAdapter adapter;
    private InverterProgressViewModel viewModel;
    /**
     * Signal-level rows from loadData, written on its worker thread and read in handler case 1.
     */
    private List<Map<String, Object>> pendingList = new ArrayList<>();
    private int retryCount = 0;
    /**
     * Cleared when a status map carries "false"; after that, fetchProgress threads do nothing and
     * no further result is posted.
     */
    private boolean continueFlag = true;
    /**
     * True means the next poll skips the 10 s delay; it starts true and is set again by manual
     * refresh.
     */
    private boolean waitFlag = true;
    /**
     * Incremented by each fetchProgress call; a waiting query from an older call is dropped.
     */
    private volatile int pollGeneration = 0;

    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_progress_by_ecu);
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
    }

    private void initViews(){
        listView = (ListView) findViewById(R.id.listView_shortaddr);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.textView_progress);
        refreshLayout = (RefreshLayout) findView(R.id.refreshLayout);
        adapter = new InverterProgressAdapter(this,itemList);
        listView.setAdapter(adapter);
        observeViewModel();
        setupRefresh();
        // Dismissed in resultHandler when the first progress result arrives.
        showDialog(this);
        // waitFlag is still true here, so the first query runs without the delay.
        fetchProgress();
    }

    private void observeViewModel(){
        viewModel = new ViewModelProvider(this).get(InverterProgressViewModel.class);
        viewModel.getProgressList().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> intList) {
                // Error paths in the ViewModel post an empty list, so nothing is polled from here
                // in that case; the status observer handles it instead.
                if (intList.isEmpty()) {
                    return;
                }
                // processProgress stores this value as a string, and a value that is not an
                // integer string makes parseInt throw.
                progress = Integer.parseInt(String.valueOf(intList.get(0).get("network_progress")));
                // Below 100 the next poll runs after the 10 s wait because waitFlag is by now
                // false; at 100 or above, polling ends and signal levels are fetched.
                if (progress < 100) {
                    fetchProgress();
                } else {
                    loadData();
                }
                progressBar.setProgress(progress);
                progressText.setText(String.valueOf(progress));
                progressText.append("%");
                // Replaces the shared list the adapter reads, so the adapter must be notified
                // after the change.
                itemList.clear();
                itemList.addAll(intList);
                adapter.notifyDataSetChanged();
            }
        });

        viewModel.getStatus().observe(this, new Observer<Map<String, Object>>() {
            @Override
            public void onChanged(@Nullable Map<String, Object> statusMap) {
                if(statusMap.isEmpty()){
                    return;
                }

                // These errorInfo values come from the ViewModel; "get_again" polls again without
                // a toast.
                if("ecu_ssid_error".equals(statusMap.get("errorInfo"))){
                    showToastRes(R.string.ecunotcomparedetail);
                } else if("get_failed".equals(statusMap.get("errorInfo"))){
                    showToastRes(R.string.getting_fail);
                } else if("ecu_no_uid".equals(statusMap.get("errorInfo"))){
                    showToastRes(R.string.check_ecu_inverter_connect_reminder_01);
                } else if("get_again".equals(statusMap.get("errorInfo"))){
                    fetchProgress();
                }
                // Only an explicit "false" stops polling, so a map without the key leaves
                // continueFlag true.
                continueFlag = !"false".equals(statusMap.get("continueFlag"));

            }
        });

        viewModel.getMatchedList().observe(this, new Observer<List<Map<String, Object>>>() {
            @Override
            public void onChanged(@Nullable List<Map<String, Object>> intList) {
                if (intList.isEmpty()) {
                    return;
                }
                itemList.clear();
                itemList.addAll(intList);
                adapter.notifyDataSetChanged();
            }
        });

    }

    private void loadData(){
        new Thread(new Runnable() {
            // A new Message per loadData call, because a message cannot be sent twice.
            Message msg = new Message();
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                pendingList = ecuApi.getSignalLevels();
                msg.what = 1;
                resultHandler.sendMessage(msg);
            }
        }).start();
    }

    private void fetchProgress(){
        // Example: an automatic poll sleeping with generation 3 is overtaken by a manual refresh
        // that takes 4; when the first thread wakes, 3 != 4, so it returns without querying.
        final int generation = ++pollGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                // Checked once when the thread starts; if it is false, nothing is posted and the
                // poll chain ends.
                if(continueFlag) {
                    // 非首次或非手动刷新时，等待10秒再查询
                    if (!waitFlag) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                    // A newer call has taken over polling.
                    if (generation != pollGeneration) {
                        return;
                    }
                    // Any poll after this one waits 10 s unless a manual refresh sets the flag
                    // again.
                    waitFlag = false;
                    Message msg = resultHandler.obtainMessage();
                    // Network call on the worker thread; resultHandler reads the field on the main
                    // thread in case 0.
                    uidList = ecuApi.getNetworkProgress();
                    msg.what = 0;
                    resultHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void setupRefresh(){
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setEnableLoadMore(false);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // With polling stopped, the refresh spinner is closed at once and no query runs.
                if (!continueFlag) {
                    refreshLayout.finishRefresh();
                    return;
                }
                // Lets this poll skip the delay; the generation bump inside fetchProgress makes
                // any sleeping older poll drop out.
                waitFlag = true;
                fetchProgress();
            }
        });
    }

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * activity, and the worker threads hand their results over through it.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case 0:
                    // Closes the dialog opened in initViews; later calls repeat this for each poll
                    // result.
                    dismissDialog();
                    if(refreshLayout.isRefreshing()){
                        refreshLayout.finishRefresh();
                    }
                    viewModel.processProgress(uidList);
                    break;
                // Falls through to default, which does nothing more.
                case 1:
                    viewModel.matchUids(uidList,pendingList);
                default:
                    break;
            }
            // Returning false lets Handler.handleMessage also run, and the base Handler does
            // nothing there.
            return false;
        }
    });
}
