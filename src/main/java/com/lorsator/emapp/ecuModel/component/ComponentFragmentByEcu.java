/*
 * Shows the live status of the inverters reported by one ECU as a grid of tiles that can be
 * refreshed. A pull to refresh, or the automatic refresh when the view is created, calls
 * loadEcuData, which fetches records on a worker thread into ecuData and signals resultHandler.
 * The handler copies each record into a tile map, gives it a panelNum tile size and passes the
 * list through arrangePanels. The result fills displayList, which the adapter and the 8-column
 * grid's span lookup both read. Tapping a tile opens a detail dialog or an alert, and cancelling
 * the detail dialog clears the adapter's selection again.
 */
package com.lorsator.emapp.ecuModel.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import decoration.SpaceItemDecoration;
import dialog.PanelDetailDialog;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.util2.CommUtils;
import app.util2.EcuApi;
import app.util2.ParseUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ComponentFragmentByEcu#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ComponentFragmentByEcu extends BaseFragmentByEcu {
    private TextView dateTimeView;
    /**
     * Raw records from EcuApi; written by the worker thread in loadEcuData and read only after
     * resultHandler receives message 0.
     */
    private List<Map<String, Object>> ecuData;
    private String dateTime;
    private RecyclerView recyclerView;
    private InverterAdapter adapter;
    /**
     * Tiles with a known size; zeroPanelList holds the unsized ones until they are appended and
     * given a size by arrangePanels.
     */
    private List<Map<String, Object>> panelList = new ArrayList<>();
    private List<Map<String, Object>> zeroPanelList = new ArrayList<>();
    /**
     * The list the adapter and span lookup read; it is only cleared and refilled, never replaced,
     * because the adapter holds this same instance.
     */
    private List<Map<String, Object>> displayList = new ArrayList<>();
    private RefreshLayout refreshLayout;
    private GridLayoutManager layoutManager;
    /**
     * Built with a callback only, so the handler is tied to the looper of the thread that creates
     * the fragment, and result handling runs there rather than on the fetch thread.
     */
    private Handler resultHandler = new Handler(message -> {
        // A result that arrives after the user has left the screen is dropped.
        if (!isAdded()) {
            return false;
        }
        if (message.what == 0) {
            // Every result, including a failure, ends the pull-to-refresh spinner that started the
            // load.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.finishRefresh();
            }
            if (ecuData != null) {
                if (!ecuData.isEmpty()) {
                    // The match_status of the first record decides the case for the whole batch:
                    // "0" rebuilds the tiles, "1" only shows a toast, "2" shows the no-data
                    // header, and any other value returns without changing the screen.
                    if (!String.valueOf(ecuData.get(0).get("match_status")).equals("null") && String.valueOf(ecuData.get(0).get("match_status")).equals("0")) {
                        dateTime = String.valueOf(ecuData.get(0).get("date_time"));
                        // Splits the first 12 characters of date_time as 4/2/2/2/2, so
                        // "abcdefghijkl" is shown as "abcd-ef-gh ij:kl".
                        String formattedTime = dateTime.substring(0, 4) + '-' + dateTime.substring(4, 6) + '-' + dateTime.substring(6, 8) + ' ' + dateTime.substring(8, 10) + ':' + dateTime.substring(10, 12);
                        dateTimeView.setText("ECU:");
                        dateTimeView.append(BaseApplication.getApStorageInfo().getCurrentDeviceId() + "  ");
                        dateTimeView.append(formattedTime);
                        // All three lists are rebuilt from scratch on each successful load, so
                        // tiles from an earlier load never linger.
                        panelList.clear();
                        zeroPanelList.clear();
                        displayList.clear();
                        for (int i = 0; i < ecuData.size(); i++) {
                            Map<String, Object> objectMap = new HashMap<>();
                            objectMap.put("ecu_model", ecuData.get(i).get("ecu_model"));
                            objectMap.put("inverter_id", ecuData.get(i).get("inverter_id"));
                            // "power" and "grid_voltage" repeat the channel-1 values under generic
                            // keys, next to the numbered keys.
                            objectMap.put("panel", "-1");
                            objectMap.put("inverter_type", ecuData.get(i).get("inverter_type"));
                            objectMap.put("grid_frequency", ecuData.get(i).get("grid_frequency"));
                            objectMap.put("temperature", ecuData.get(i).get("temperature"));
                            objectMap.put("power", ecuData.get(i).get("power_1"));
                            objectMap.put("grid_voltage", ecuData.get(i).get("grid_voltage_1"));
                            objectMap.put("power_1", ecuData.get(i).get("power_1"));
                            objectMap.put("grid_voltage_1", ecuData.get(i).get("grid_voltage_1"));
                            objectMap.put("power_2", ecuData.get(i).get("power_2"));
                            objectMap.put("grid_voltage_2", ecuData.get(i).get("grid_voltage_2"));
                            objectMap.put("power_3", ecuData.get(i).get("power_3"));
                            objectMap.put("grid_voltage_3", ecuData.get(i).get("grid_voltage_3"));
                            objectMap.put("power_4", ecuData.get(i).get("power_4"));
                            objectMap.put("date_time", ecuData.get(i).get("date_time"));
                            objectMap.put("power_5", ecuData.get(i).get("power_5"));
                            objectMap.put("power_6", ecuData.get(i).get("power_6"));
                            objectMap.put("power_7", ecuData.get(i).get("power_7"));
                            objectMap.put("power_8", ecuData.get(i).get("power_8"));
                            objectMap.put("equipment_status", ecuData.get(i).get("equipment_status"));
                            objectMap.put("mos_status", ecuData.get(i).get("mos_status"));
                            objectMap.put("rapid_shutdown_status", ecuData.get(i).get("rapid_shutdown_status"));
                            objectMap.put("pv1_status", ecuData.get(i).get("pv1_status"));
                            objectMap.put("pv2_status", ecuData.get(i).get("pv2_status"));
                            objectMap.put("off_times", ecuData.get(i).get("off_times"));
                            objectMap.put("shutdown_num", ecuData.get(i).get("shutdown_num"));
                            objectMap.put("pv1_voltage", ecuData.get(i).get("pv1_voltage"));
                            objectMap.put("pv2_voltage", ecuData.get(i).get("pv2_voltage"));
                            objectMap.put("pv1_electricity", ecuData.get(i).get("pv1_electricity"));
                            objectMap.put("pv2_electricity", ecuData.get(i).get("pv2_electricity"));
                            objectMap.put("pv_output_voltage", ecuData.get(i).get("pv_output_voltage"));
                            objectMap.put("pv_output_electricity", ecuData.get(i).get("pv_output_electricity"));
                            objectMap.put("pv_output_power", ecuData.get(i).get("pv_output_power"));
                            objectMap.put("rssi", ecuData.get(i).get("rssi"));
                            objectMap.put("pv1_energy", ecuData.get(i).get("pv1_energy"));
                            objectMap.put("pv2_energy", ecuData.get(i).get("pv2_energy"));
                            objectMap.put("pv_output_energy", ecuData.get(i).get("pv_output_energy"));
                            objectMap.put("mos_close_num", ecuData.get(i).get("mos_close_num"));
                            objectMap.put("version", ecuData.get(i).get("version"));
                            objectMap.put("machine_code", ecuData.get(i).get("machine_code"));
                            objectMap.put("temperature_rs", ecuData.get(i).get("temperature_rs"));
                            // This rewrites machine_code in the source record, based on the first
                            // three characters of inverter_id. objectMap already holds the old
                            // code, so only the classification below sees the new value.
                            if (ecuData.get(i).get("machine_code") != null) {
                                if (ecuData.get(i).get("machine_code").toString().equals("00")) {
                                    if (String.valueOf(ecuData.get(i).get("inverter_id")).substring(0, 3).equals("611")) {
                                        ecuData.get(i).put("machine_code", "02");
                                    } else if (String.valueOf(ecuData.get(i).get("inverter_id")).substring(0, 3).equals("601")) {
                                        ecuData.get(i).put("machine_code", "01");
                                    }
                                }
                            }
                            // Assigns the tile size: inverter_type 02, 03 or 04 gives 4, 05 gives
                            // 8, 00 or machine_code FF gives 0 (size decided later), machine_code
                            // 03 gives 1, and everything else gives 2.
                            if (ecuData.get(i).get("inverter_type") != null && (ecuData.get(i).get("inverter_type").toString().equals("02") || String.valueOf(ecuData.get(i).get("inverter_type")).equals("03") || String.valueOf(ecuData.get(i).get("inverter_type")).equals("04"))) {
                                objectMap.put("panelNum", 4);
                                panelList.add(objectMap);
                            } else if (ecuData.get(i).get("inverter_type") != null && ecuData.get(i).get("inverter_type").toString().equals("05")) {
                                objectMap.put("panelNum", 8);
                                panelList.add(objectMap);
                            } else if (ecuData.get(i).get("inverter_type") != null && ecuData.get(i).get("inverter_type").toString().equals("00") || ecuData.get(i).get("machine_code") != null && ecuData.get(i).get("machine_code").toString().equals("FF")) {
                                objectMap.put("panelNum", 0);
                                zeroPanelList.add(objectMap);
                            } else if (ecuData.get(i).get("machine_code") != null && ecuData.get(i).get("machine_code").toString().equals("03")) {
                                objectMap.put("panelNum", 1);
                                panelList.add(objectMap);
                            } else {
                                objectMap.put("panelNum", 2);
                                panelList.add(objectMap);
                            }
                        }
                        // Unsized tiles go last, so arrangePanels meets them after it has counted
                        // all the sized ones.
                        panelList.addAll(zeroPanelList);
                        displayList.addAll(arrangePanels(panelList));
                        ParseUtils.sortByNumericKeyAsc(displayList, "panelNum");
                    } else if (!String.valueOf(ecuData.get(0).get("match_status")).equals("null") && String.valueOf(ecuData.get(0).get("match_status")).equals("1")) {
                        // Nothing is cleared in this case, so the tiles from the previous load
                        // stay visible and the selection is not reset.
                        showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                        return false;
                    } else if (!String.valueOf(ecuData.get(0).get("match_status")).equals("null") && String.valueOf(ecuData.get(0).get("match_status")).equals("2")) {
                        // The list is emptied but the adapter is not refilled, so the grid shows
                        // no tiles next to the no-data header.
                        displayList.clear();

                        dateTimeView.setText("ECU:");
                        dateTimeView.append(BaseApplication.getApStorageInfo().getCurrentDeviceId() + "  ");
                        dateTimeView.append(getResources().getString(R.string.ecu_no_data));
                    } else {
                        return false;
                    }

                    // Uses the same arguments as the detail dialog's cancel listener, resetting
                    // whatever tile a tap had selected before the reload.
                    adapter.selectPosition(false, -1);

                } else {
                    // An empty but non-null result only changes the header; the tiles from the
                    // previous load are left in place.
                    dateTimeView.setText("ECU:");
                    dateTimeView.append(BaseApplication.getApStorageInfo().getCurrentDeviceId() + "  ");
                    dateTimeView.append(getResources().getString(R.string.ecu_no_data));
                }
            } else {
                // A null ecuData is treated as a failed fetch, with both the header text and a
                // toast.
                dateTimeView.setText(R.string.ecu_no_data);
                Toast.makeText(getActivity(), R.string.getting_fail, Toast.LENGTH_SHORT).show();
            }

        }
        return false;
    });

    /**
     * Only ecu_model "01" and "02" react to a tap. The filler tiles added by arrangePanels carry
     * "-", so tapping them does nothing. For "02", equipment_status "0" shows just the UID, "-"
     * shows a disconnected alert, and any other status opens the full detail dialog.
     */
    private void showItemDetail(int position) {
        if (displayList.get(position).get("ecu_model") != null && String.valueOf(displayList.get(position).get("ecu_model")).equals("02")) {
            if (String.valueOf(displayList.get(position).get("equipment_status")).equals("0")) {
                showAlert("UID:   " + displayList.get(position).get("inverter_id"), "");
            } else if (String.valueOf(displayList.get(position).get("equipment_status")).equals("-")) {
                // If the string resource cannot be found, the alert shows no message, because
                // showAlert skips an empty one.
                String ecuStatus = CommUtils.getResStringOrDefault(R.string.ecu_disconnected, "");
                showAlert(String.valueOf(displayList.get(position).get("inverter_id")), ecuStatus);
            } else {
                showPanelDialog(displayList.get(position));
            }
        } else if (displayList.get(position).get("ecu_model") != null && String.valueOf(displayList.get(position).get("ecu_model")).equals("01")) {
            showPanelDialog(displayList.get(position));
        }
    }

    private void loadEcuData() {
        // The fetch runs off the calling thread, and its result returns through resultHandler. Each
        // load creates its own Message, since a sent Message must not be reused.
        new Thread(new Runnable() {
            // Created when the Runnable is created, so each call gets its own Message.
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                // A null return is handled in resultHandler as a failed fetch.
                ecuData = ecuApi.getComponentData();
                message.what = 0;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    private void initRefreshLayout() {
        refreshLayout.setRefreshHeader(new ClassicsHeader(getContext()));// 顶部刷新头
        // Only pull-down refresh is used; the grid shows the whole batch at once, so there is
        // nothing more to load.
        refreshLayout.setEnableLoadMore(false);    // 关闭加载更多功能
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@androidx.annotation.NonNull RefreshLayout refreshLayout) {
                // The handler calls finishRefresh when the result arrives, so every refresh must
                // end with a message 0.
                loadEcuData();
            }
        });
    }

    public static ComponentFragmentByEcu newInstance() {
        ComponentFragmentByEcu fragment = new ComponentFragmentByEcu();
        // The bundle is empty; the fragment reads no arguments, and all of its data comes from
        // EcuApi.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void setAdapterItemState(boolean state, int position) {
        adapter.selectPosition(state, position);
    }

    /**
     * The dialog takes half the screen width, centred with no padding, no dimming and a
     * transparent window background. Cancelling it clears the selection that onItemClick set just
     * before it opened.
     */
    private void showPanelDialog(Map<String, Object> panelData) {
        Dialog dialog = new PanelDetailDialog(getContext(), androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert, panelData);
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        // On a display 1080 px wide the dialog is 540 px wide.
        wl.width = point.x / 2;
        wl.dimAmount = 0;
        dialog.getWindow().setAttributes(wl);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnCancelListener(cancelledDialog -> setAdapterItemState(false, -1));
        dialog.show();
    }

    /**
     * The title is always set, and the message only if it is non-empty; the OK button just
     * dismisses the alert.
     */
    private void showAlert(String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(R.string.ok, null);

        builder.setTitle(title);
        if (!message.isEmpty()) {
            builder.setMessage(message);
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The size is changed after show(), when the alert's window is already laid out. The width
        // is 80% of the screen width, e.g. 1080 px gives 864.
        Window window = alertDialog.getWindow();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int minSideLen = point.x;
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = (int) (minSideLen * 0.8);
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
    }

    /**
     * Groups the tiles by size (8, 4, 2, 1) and gives the unsized ones (panelNum 0) the most
     * common size. It then pads each group with placeholder tiles so that the group fills whole
     * 8-span rows, and returns the groups in the order 8, 4, 2, 1. The maps passed in are changed
     * in place.
     */
    public List<Map<String, Object>> arrangePanels(List<Map<String, Object>> panelData) {
        List<Map<String, Object>> panelDatas = new ArrayList<>();
        List<Map<String, Object>> oneList = new ArrayList<>();
        List<Map<String, Object>> twoList = new ArrayList<>();
        List<Map<String, Object>> fourList = new ArrayList<>();
        List<Map<String, Object>> eightList = new ArrayList<>();
        int eightCount = 0, fourCount = 0, twoCount = 0, oneCount = 0;
        for (int i = 0; i < panelData.size(); i++) {
            // panelNum is compared as text, so both an Integer and a String value match. Values
            // outside 0, 1, 2, 4 and 8 fall into no group and are left out of the result.
            if (String.valueOf(panelData.get(i).get("panelNum")).equalsIgnoreCase("8")) {
                eightCount++;
                eightList.add(panelData.get(i));
            } else if (String.valueOf(panelData.get(i).get("panelNum")).equalsIgnoreCase("4")) {
                fourCount++;
                fourList.add(panelData.get(i));
            } else if (String.valueOf(panelData.get(i).get("panelNum")).equalsIgnoreCase("2")) {
                twoCount++;
                twoList.add(panelData.get(i));
            } else if (String.valueOf(panelData.get(i).get("panelNum")).equalsIgnoreCase("1")) {
                oneCount++;
                oneList.add(panelData.get(i));
            }
        }

        int count = 0;
        // Finds the largest of the four counts. For example, eight=1, four=3, two=5 and one=0
        // gives eight>four false, four>two false, so count = max(5, 0) = 5.
        if (eightCount > fourCount) {
            if (eightCount > twoCount) {
                count = Math.max(eightCount, oneCount);
            } else {
                count = Math.max(twoCount, oneCount);
            }
        } else {
            if (fourCount > twoCount) {
                count = Math.max(fourCount, oneCount);
            } else {
                count = Math.max(twoCount, oneCount);
            }
        }

        int replacePanelNum = 0;
        // Ties go to the larger size, because it is checked first. For example, eight=2, four=2
        // and two=0 gives count 2, which equals eightCount, so the size is 8.
        if (count == eightCount) {
            replacePanelNum = 8;
        } else if (count == fourCount) {
            replacePanelNum = 4;
        } else if (count == twoCount) {
            replacePanelNum = 2;
        } else {
            replacePanelNum = 1;
        }
        // With no sized tiles at all, every count is 0, so the check above picked 8; this
        // overrides it, and unsized tiles become single-span tiles.
        if (count == 0) {
            replacePanelNum = 1;
        }

        for (int i = 0; i < panelData.size(); i++) {
            if (String.valueOf(panelData.get(i).get("panelNum")).equalsIgnoreCase("0")) {
                panelData.get(i).put("panelNum", replacePanelNum);
                if (replacePanelNum == 8) {
                    eightList.add(panelData.get(i));
                } else if (replacePanelNum == 4) {
                    fourList.add(panelData.get(i));
                } else if (replacePanelNum == 2) {
                    twoList.add(panelData.get(i));
                } else if (replacePanelNum == 1) {
                    oneList.add(panelData.get(i));
                }
            }
        }

        // Taken after the unsized tiles are added, so the padding below also covers them.
        // remainder8 needs no padding, because each 8-tile already fills a row.
        int remainder8 = eightList.size();
        int remainder4 = fourList.size();
        int remainder2 = twoList.size();
        int remainder1 = oneList.size();

        // Two 4-span tiles fill a row, so an odd count gets one filler: 3 tiles become 4, which is
        // two full rows.
        if (remainder4 % 2 != 0) {
            Map<String, Object> map = new HashMap<>();

            map.put("panelNum", 4);
            map.put("inverter_id", "000000000000");
            map.put("ecu_model", "-");
            fourList.add(map);
        }

        // Four 2-span tiles fill a row. For example, 5 tiles give 5 % 4 = 1, so 3 fillers are
        // added, making 8 tiles, which is two full rows. The "-" statuses let the fillers render
        // as empty slots.
        if (remainder2 % 4 != 0) {
            for (int i = 0; i < 4 - remainder2 % 4; i++) {
                Map<String, Object> map = new HashMap<>();

                map.put("panelNum", 2);
                map.put("inverter_id", "000000000000");
                map.put("ecu_model", "-");
                map.put("pv1_status", "-");
                map.put("pv2_status", "-");
                map.put("equipment_status", "-");
                twoList.add(map);
            }
        }

        // Eight 1-span tiles fill a row. For example, 3 tiles get 5 fillers.
        if (remainder1 % 8 != 0) {
            for (int i = 0; i < 8 - remainder1 % 8; i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("panelNum", 1);
                map.put("inverter_id", "000000000000");
                map.put("ecu_model", "-");
                map.put("pv1_status", "-");
                map.put("pv2_status", "-");
                map.put("equipment_status", "-");
                oneList.add(map);
            }
        }

        panelDatas.addAll(eightList);
        panelDatas.addAll(fourList);
        panelDatas.addAll(twoList);
        panelDatas.addAll(oneList);

        return panelDatas;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_component_by_ecu, null);
        //init view
        recyclerView = view.findViewById(R.id.recyclerView);
        dateTimeView = view.findViewById(R.id.date_time);
        refreshLayout = view.findViewById(R.id.smart_refresh_layout);

        // The grid is 8 spans wide, so a tile's panelNum is also its width: 8 fills a row, 4 half
        // a row, 2 a quarter and 1 an eighth.
        layoutManager = new GridLayoutManager(getActivity(), 8);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The bounds check keeps the lookup from failing if the grid asks about a position
                // before displayList has grown to match. Such positions, and any unknown panelNum,
                // take one span.
                if (position < displayList.size()){
                    if (displayList.get(position).get("panelNum") != null && "8".equals(String.valueOf(displayList.get(position).get("panelNum")))) {
                        return 8;
                    } else if ("4".equals(String.valueOf(displayList.get(position).get("panelNum")))) {
                        return 4;
                    } else if ("2".equals(String.valueOf(displayList.get(position).get("panelNum")))) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(getActivity(), 0, 10));
        // The adapter shares displayList, so resultHandler has to change that list in place.
        adapter = new InverterAdapter(getActivity(), displayList, 8);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new InverterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Whichever dialog opens, the tapped tile is marked selected; only the detail
                // dialog's cancel listener resets that selection.
                showItemDetail(position);
                setAdapterItemState(true, position);
            }
        });

        // The refresh listener must be set before autoRefresh, since the first load starts through
        // that listener.
        initRefreshLayout();
        refreshLayout.autoRefresh();
        return view;

    }
}
