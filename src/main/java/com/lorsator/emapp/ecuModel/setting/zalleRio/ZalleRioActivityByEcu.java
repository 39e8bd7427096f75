/*
 * Shows and edits an ECU's grid-profile protection parameters on one Android screen. onCreate
 * loads a parameter table from an asset, and initView parses a continent/area/profile tree from
 * another asset. initView then has a worker thread ask the ECU for its current values through
 * EcuApi and post message 0 to the handler, which merges the reply and selects the matching
 * profile. Picking a profile sets zalleRioCode, and filterItemsByType refills the adapter's list
 * with that profile's rows. Saving runs a write on a worker thread (message 1) and, on success, a
 * re-read (message 2), with each reply passed to the handler through the shared responseList
 * field.
 */
package com.lorsator.emapp.ecuModel.setting.zalleRio;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.bean.ZalleRioToExcelBean;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.bean.ZalleRioBean;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.ecuModel.setting.network.WlanNetworkActivityByEcu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util2.EcuApi;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.CommUtils;
import app.util2.ParseUtils;
import app.util2.ActivityStack;

import zallerio.adapter.ZalleRioAdapter;
import app.excel.ExcelExporter;
import skin.support.content.res.SkinCompatResources;

import org.json.JSONArray;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.CustomListener;

// This class represents the ECU setting page for selecting and managing grid profiles
public class ZalleRioActivityByEcu extends BaseActivityByEcu {

    // Main components for displaying and handling grid profile settings
    private ListView protectionListView;
    /**
     * btnDefault reloads the asset defaults and btnUpdate writes the shown rows to the ECU; both
     * go through onClickListener.
     */
    private Button btnDefault, btnUpdate;
    private LinearLayout linearLayoutSelectProfile;
    /**
     * The three labels show the names of the selected continent, area and profile; initView starts
     * them all at the "not selected" string.
     */
    private TextView tvContinent, tvCountry, tvProfile;
    private ActionBarByEcu actionBar;
    /**
     * A new picker is built on each openProfilePicker call and kept here so the custom Submit and
     * Cancel buttons can reach it.
     */
    private OptionsPickerView optionsPickerView;
    /**
     * protectionParameters holds every row of parameters.json as a map keyed by ty, name, value,
     * unit, min, max, flag, code, tyCode, translateCN, translateEN and custom. loadParameters adds
     * the same map objects to protectionParameters_Copy, so a change to a row shows in both lists.
     * displayedProtectionParameters is the list object the adapter was built with;
     * filterItemsByType clears and refills it in place, so the reference must never be replaced.
     * responseList is written by worker threads and read in the handler, and parameterList holds
     * the rows chosen for saving.
     */
    private List<Map<String, Object>> protectionParameters = new ArrayList<>(), protectionParameters_Copy = new ArrayList<>(), responseList, parameterList, displayedProtectionParameters = new ArrayList<>();
    private ZalleRioAdapter parameterAdapter;

    // This stores the currently selected profile name and code
    private String zalleRioName = "00";
    /**
     * Compared as a string with each row's tyCode, so before any selection only rows whose tyCode
     * is exactly "0" are displayed.
     */
    private String zalleRioCode = "0";
    /**
     * change is set through changeSet and decides whether leaving asks for confirmation.
     * isValueAllown is set to false when an ECU reply carries a non-zero ty.
     */
    private Boolean change = false, isValueAllown = true;

    /**
     * Filled by JsonList from every gridProfiles entry; if two profiles share a code, the later
     * name wins.
     */
    private Map<String, String> profileNamesByCode = new HashMap<>();

    // Lists to keep track of continents, areas, and profiles
    private List<String> continentList = new ArrayList<>();
    /**
     * areaList[c] holds the area names of continent c. zalleRioList2[c] holds the profile names of
     * all of continent c's areas in one flat list.
     */
    private List<List<String>> areaList = new ArrayList<>(), zalleRioList2 = new ArrayList<>();
    /**
     * zalleRioList[c][a][p] and zalleRioCodeList[c][a][p] are parallel, so one picker position (c,
     * a, p) gives both a profile's name and its code.
     */
    private List<List<List<String>>> zalleRioList = new ArrayList<>(), zalleRioCodeList = new ArrayList<>();
    /**
     * One bean per profile, carrying its code, name and the three picker indexes, so the handler
     * can turn an ECU type number back into a picker position.
     */
    private List<ZalleRioBean> zalleRioAllList  = new ArrayList<>();

    // These keep track of the selected region indexes in the options picker
    private int thirdLevelIndex = 0, continentIndex = 0, areIndex = 0;

    /**
     * Created during construction on the UI thread, so its callback runs there. Worker threads
     * store their ECU reply in responseList first and then send a message, so the callback reads
     * the reply that belongs to that message.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // what 0 is the first read, 1 is the write reply and 2 is the re-read after a
            // successful write. Unknown values return at once and leave the waiting dialog open.
            switch (msg.what) {
                // Initial load of the parameters currently set on the ECU
                case 0:
                    // A null reply gives the "getting fail" toast. An empty reply shows nothing;
                    // both fall through to dismissDialog below.
                    if (responseList != null) {
                        if (!responseList.isEmpty()) {
                            // Check if the ECU id is not compare or fail,  if not then show toast
                            if (String.valueOf(responseList.get(0).get("ty")).equals("error_ecuid")) {
                                showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                            } else {

                                // Once "error_ecuid" is ruled out, ty must be a decimal integer,
                                // since Integer.parseInt throws on anything else.
                                if (Integer.parseInt(String.valueOf(responseList.get(0).get("ty"))) != 0) {
                                    isValueAllown = false;
                                }

                                // The merge writes the ECU values into the rows of type ty. The
                                // first filter still uses the previous zalleRioCode, and the loop
                                // below filters again once the code is known.
                                mergeLiveUpdateValues();
                                filterItemsByType();

                                // Select the grid profile the ECU currently uses
                                if (Integer.parseInt(String.valueOf(responseList.get(0).get("ty"))) > 0) {
                                    int ty = Integer.parseInt(String.valueOf(responseList.get(0).get("ty")));
                                    for (ZalleRioBean zalleRioBean : zalleRioAllList) {
                                        if (Integer.parseInt(zalleRioBean.getZalleRioCode()) == ty) {
                                            thirdLevelIndex = zalleRioBean.getZalleRioOptions();
                                            continentIndex = zalleRioBean.getCountryOptions();
                                            areIndex = zalleRioBean.getContinentsOptions();
                                            tvContinent.setText(zalleRioBean.getContinentsName());
                                            tvCountry.setText(zalleRioBean.getCountryName());
                                            tvProfile.setText(zalleRioBean.getZalleRioName());
                                            zalleRioName = zalleRioBean.getZalleRioName();
                                            zalleRioCode = zalleRioBean.getZalleRioCode();
                                            // Runs after zalleRioCode is set, so the list shows
                                            // only that profile's parameters.
                                            filterItemsByType();
                                            break;
                                        }
                                    }
                                }

                            }

                        }

                    } else {
                        showToastSafe(getResources().getString(R.string.getting_fail));
                    }
                    break;
                // This case is for updating grid profile settings.
                case 1:
                    // On the write reply, "error_ecuid" and any other reply except "set_success"
                    // dismiss the dialog themselves, because this case returns before the shared
                    // dismissDialog call.
                    if (responseList != null) {
                        if (!responseList.isEmpty()) {
                            if (String.valueOf(responseList.get(0).get("ty")).equals("error_ecuid")) {
                                dismissDialog();
                                showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                            } else if (String.valueOf(responseList.get(0).get("ty")).equals("set_success")) {
                                // A successful write clears the unsaved flag, so leaving with back
                                // no longer asks for confirmation.
                                changeSet(false);
                                showToastSafe(getResources().getString(R.string.setting_success_5min));
                                // The pause runs on the UI thread and blocks it for 200 ms before
                                // the re-read thread is started.
                                try {
                                    Thread.sleep(200); // Wait for change before fetching updated data
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                }

                                // Starts the message-2 re-read with the same read command that
                                // initView uses; the dialog stays up until case 2 ends.
                                fetchParametersAsync();
                            } else {
                                dismissDialog();
                                showToastSafe(getResources().getString(R.string.setting_fail));
                            }
                        } else {
                            dismissDialog();
                            showToastSafe(getResources().getString(R.string.setting_fail));
                        }

                    } else {
                        dismissDialog();
                        showToastSafe(getResources().getString(R.string.setting_fail));
                    }

                    // No dismissDialog() here; after a successful update the refresh in case 2 dismisses it
                    return false;
                case 2: // Refresh the parameters after a successful update
                    if (responseList != null) {
                        if (!responseList.isEmpty()) {
                            // Check if the ECU id is not compare or fail,  if not then show toast
                            if (responseList.get(0).get("ty").toString().equals("error_ecuid")) {
                                showToastSafe(getResources().getString(R.string.ecunotcomparedetail));
                            } else {

                                if (Integer.parseInt(String.valueOf(responseList.get(0).get("ty"))) != 0) {
                                    isValueAllown = false;
                                }
                                mergeLiveUpdateValues();
                                filterItemsByType();
                            }
                        }
                    } else {
                        showToastSafe(getResources().getString(R.string.getting_fail));
                    }
                    break;
                default:
                    return false;
            }

            // Reached by cases 0 and 2 on every outcome, closing the dialog opened before the read
            // or the write.
            dismissDialog();
            return false;
        }
    });

    // Handles clicks on the reset, update and profile selection views
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The three views share this listener, so the view id picks the action.
            if (view.getId() == R.id.btn_default) {
                // Show confirmation dialog for restoring defaults
                DialogBuilder dialogBuilder = new DialogBuilder(ZalleRioActivityByEcu.this);
                dialogBuilder.setMessage(R.string.confirm_reset_action)
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(false)
                        .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Re-reading the asset replaces every row map, so values merged
                                // from the ECU are dropped and the asset defaults are shown for
                                // the current profile. Setting change to true then makes back ask
                                // for confirmation.
                                loadParameters();  // Reset to default values
                                filterItemsByType();  // Refresh display based on type
                                changeSet(true);  // Flag that changes have been made
                            }
                        }).create().show();

            } else if (view.getId() == R.id.btn_update) {
                // Disable the button temporarily to prevent multiple clicks
                btnUpdate.setEnabled(false);
                DialogBuilder dialogBuilder = null;
                // Validate parameters before saving
                if (parameterAdapter.isAllInRange()) {
                    // The adapter's choice of rows is stored in the field because the write thread
                    // reads parameterList, not a local copy.
                    parameterList = parameterAdapter.getSaveableItems();
                    // Warn user if no profile is selected
                    if (parameterList.size() != 0) {
                        dialogBuilder = new DialogBuilder(ZalleRioActivityByEcu.this);
                        dialogBuilder.setMessage(R.string.protection60_confirm)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showDialog(ZalleRioActivityByEcu.this);

                                        // Start async thread to send update to ECU
                                        Thread thread = new Thread(new Runnable() {
                                            // Each Runnable owns its Message, so one Message is
                                            // never sent twice.
                                            Message message = new Message();

                                            @Override
                                            public void run() {
                                                EcuApi ecuApi = new EcuApi();
                                                // Command "02" writes the selected parameters for
                                                // zalleRioCode. The reply replaces the shared
                                                // responseList, which the handler reads after this
                                                // message arrives.
                                                responseList = ecuApi.sendCommand("02", 1, parameterList, "00", zalleRioCode);
                                                message.what = 1;
                                                handler.sendMessage(message);
                                            }
                                        });
                                        thread.start();

                                    }
                                });
                    } else {
                        // With no saveable rows, the dialog only informs and offers no way to
                        // write.
                        dialogBuilder = new DialogBuilder(ZalleRioActivityByEcu.this);
                        dialogBuilder.setMessage(R.string.protection60_noselected)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null);
                    }

                } else {
                    dialogBuilder = new DialogBuilder(ZalleRioActivityByEcu.this);
                    dialogBuilder.setMessage(R.string.protection60_valuenotallow)
                            .setMessageColor(R.color.dataText_ecu, false)
                            .setCancelable(false)
                            .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), null);
                }
                // Exactly one of the three branches has set dialogBuilder, so it is never null
                // here.
                dialogBuilder.create().show();
                // Re-enable the button
                btnUpdate.setEnabled(true);

            } else if (view.getId() == R.id.linearLayout_select_profile) {
                openProfilePicker();

            }
        }
    };

    // Method to display back confirmation dialog
    private void backButtonSetting() {
        // change is true after a reset and false after a successful write. Choosing a profile in
        // the picker does not set it, so that alone never asks for confirmation.
        if (change) {
            DialogBuilder dialogBuilder = new DialogBuilder(this);
            dialogBuilder.setMessage(R.string.not_save_exit).setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(false)
                    .setNegativeButton(CommUtils.getResStringOrDefault(R.string.cancel, ""), null)
                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        } else {
            finish();
        }
    }

    // Apply filter to show only relevant parameters based on type and code
    private void filterItemsByType() {
        // Filters by string equality on tyCode: with zalleRioCode "7", rows whose tyCode is "7"
        // are kept and others, even "07", are dropped. The adapter refresh then redraws the list
        // it shares with this method.
        displayedProtectionParameters.clear();
        for (int i = 0; i < protectionParameters.size(); i++) {
            // Show only parameters that match current tyCode
            if (protectionParameters.get(i).get("tyCode").equals(zalleRioCode)) {
                displayedProtectionParameters.add(protectionParameters.get(i));
            }
        }

        parameterAdapter.refresh();
    }

    // Load continent-area-profile mappings from JSON and build structured lists
    private void JsonList() {

        continentList.clear();
        areaList.clear();
        zalleRioList.clear();
        zalleRioList2.clear();
        profileNamesByCode.clear();
        zalleRioCodeList.clear();
        // Collects profile names across every area of one continent and is replaced for each
        // continent before being added to zalleRioList2.
        List<String> zalleRioNameArea = new ArrayList<>();

        try {
            String jsonData = ParseUtils.readAssetText("zalleRioAreaConfig.json");
            List<Map<String, String>> zalleRioAreaConfig = ParseUtils.parseStringMapList(jsonData);
            // Expected shape: a top-level list whose first element has "continents". Each
            // continent has "areas", and each area has "gridProfiles" with zalleRioName and
            // zalleRioCode.
            zalleRioAreaConfig = ParseUtils.parseStringMapList(zalleRioAreaConfig.get(0).get("continents"));
            // index, index2 and index3 count continents, areas within a continent, and profiles
            // within an area. They restart at each level, so they equal the picker positions
            // stored in every ZalleRioBean.
            int index = 0;
            for (Map<String, String> continent : zalleRioAreaConfig) {
                continentList.add(continent.get("name"));
                List<Map<String, String>> continentArray = ParseUtils.parseStringMapList(continent.get("areas"));
                List<String> continentTempList = new ArrayList<>();
                List<List<String>> zalleRioListTemp = new ArrayList<>();
                List<List<String>> zalleRioCodeListTemp = new ArrayList<>();
                zalleRioNameArea = new ArrayList<>();
                int index2 = 0;
                for (Map<String, String> area : continentArray) {
                    continentTempList.add(area.get("name"));
                    List<Map<String, String>> areaArray = ParseUtils.parseStringMapList(area.get("gridProfiles"));
                    List<String> areaTempList = new ArrayList<>();
                    List<String> areaTempList2 = new ArrayList<>();
                    int index3 = 0;
                    for (Map<String, String> profile : areaArray) {
                        areaTempList.add(profile.get("zalleRioName"));
                        zalleRioNameArea.add(profile.get("zalleRioName"));
                        areaTempList2.add(profile.get("zalleRioCode"));
                        profileNamesByCode.put(profile.get("zalleRioCode"), profile.get("zalleRioName"));
                        // The bean's arguments run profile, then area, then continent, each as
                        // code, name and index.
                        zalleRioAllList.add(new ZalleRioBean(profile.get("zalleRioCode"), profile.get("zalleRioName"), index3, area.get("code"), area.get("name"), index2, continent.get("code"), continent.get("name"), index));
                        index3++;
                    }
                    zalleRioListTemp.add(areaTempList);
                    zalleRioCodeListTemp.add(areaTempList2);
                    index2++;
                }
                index++;
                areaList.add(continentTempList);
                zalleRioList.add(zalleRioListTemp);
                zalleRioList2.add(zalleRioNameArea);
                zalleRioCodeList.add(zalleRioCodeListTemp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    // Load initial parameters from JSON file and prepare protectionParameters and protectionParameters_Copy lists
    private void loadParameters() {
        // Each element of parameters.json is itself an array whose column positions give the map
        // keys. For example ["x","Name","1.5",_,"V","0","10",...,"7"] gives value 1.5 as a Double
        // and tyCode "7".
        protectionParameters_Copy.clear();
        protectionParameters.clear();

        try {
            String jsonData = ParseUtils.readAssetText("parameters.json");
            try {
                JSONArray jArray = new JSONArray(jsonData);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONArray jObject = jArray.getJSONArray(i);
                    Map<String, Object> map = new HashMap<>();
                    for (int j = 0; j < jObject.length(); j++) {
                        String fieldName = "";
                        Object value;
                        value = jObject.getString(j);
                        // Any cell holding the text "null", in any letter case, is stored as an
                        // empty string.
                        if (((String) value).equalsIgnoreCase("null")) {
                            value = "";
                        }
                        switch (j) {
                            case 0:
                                fieldName = "ty";
                                break;
                            case 1:
                                fieldName = "name";
                                break;
                            case 2:
                                fieldName = "value";
                                // Values start as Double here, but mergeLiveUpdateValues later
                                // stores ECU values as Strings. A "null" or non-numeric value cell
                                // makes Double.valueOf throw, and the catch below then ends
                                // loading at that row.
                                value = Double.valueOf((String) value);
                                break;
                            case 4:
                                fieldName = "unit";
                                break;
                            case 5:
                                fieldName = "min";
                                break;
                            case 6:
                                fieldName = "max";
                                break;
                            case 7:
                                fieldName = "flag";
                                break;
                            case 8:
                                fieldName = "code";
                                break;
                            case 9:
                                fieldName = "tyCode";
                                break;
                            case 10:
                                fieldName = "translateCN";
                                break;
                            case 11:
                                fieldName = "translateEN";
                                break;
                            case 12:
                                fieldName = "custom";
                                break;
                            default:
                                // Column 3 and columns beyond 12 are not used
                                continue;
                        }
                        map.put(fieldName, value);
                    }
                    // A row is added only after all its columns are read; rows added before a
                    // failure stay in both lists.
                    protectionParameters_Copy.add(map);
                    protectionParameters.add(map);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Initialize UI elements and set up behaviors
    private void initView() {
        protectionListView = (ListView) findViewById(R.id.protection_listView);
        btnDefault = (Button) findViewById(R.id.btn_default);
        btnUpdate = (Button) findViewById(R.id.btn_update);
        linearLayoutSelectProfile = (LinearLayout) findView(R.id.linearLayout_select_profile);
        tvContinent = (TextView) findView(R.id.tv_continent);
        tvCountry = (TextView) findView(R.id.tv_country);
        tvProfile = (TextView) findView(R.id.tv_profile);
        actionBar = (ActionBarByEcu) findView(R.id.action_bar);
        // The default next action exports the adapter's rows; the setupGuide branch below replaces
        // this listener.
        actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare data for export
                List<ZalleRioToExcelBean> data = parameterAdapter.toExcelBeans();
                if (data == null || data.isEmpty()) {
                    showAlert(ZalleRioActivityByEcu.this, R.string.protection60_noselected);
                    return;
                }
                // Save data to Excel
                showExportDialog(data);

            }
        });

        //接收前頁是否查看指引後再進入頁面(若是=>進入網路頁面開啟保護60指引,否=>一般進頁面)
        Bundle bundle = getIntent().getExtras();
        // Only the extra "From" equal to "setupGuide" turns the next button into a link to the
        // network page and records this activity in ActivityStack. Any other non-empty extras hide
        // the button, and no extras leave it as set up above.
        if (bundle != null) {
            if (!bundle.isEmpty()) {
                String savedInstanceState = bundle.getString("From");
                if ("setupGuide".equals(savedInstanceState)) {
                    actionBar.setNextNeed(true);
                    actionBar.setNextName(R.string.ecu_guide_next);

                    ActivityStack.getInstance().addActivity(this);

                    actionBar.setNextOnClickListener(new ActionBarByEcu.OnNextClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            bundle.putString("From", "setupGuide");
                            //進入網路頁面
                            openActivityWithBundle(WlanNetworkActivityByEcu.class, bundle);
                        }
                    });
                } else {
                    actionBar.setNextNeed(false);
                }
            }
        }
        //-----確認<回復預設值><更新>按鈕function-----
        btnDefault.setOnClickListener(onClickListener);
        btnUpdate.setOnClickListener(onClickListener);
        linearLayoutSelectProfile.setOnClickListener(onClickListener);

        // Both lists are replaced here, so the read below sends an empty parameterList.
        responseList = new ArrayList<>();
        parameterList = new ArrayList<>();

        tvContinent.setText(R.string.protection60_noselected);
        tvCountry.setText(R.string.protection60_noselected);
        tvProfile.setText(R.string.protection60_noselected);
        // The picker data must exist before the read thread starts, since case 0 looks profiles up
        // in zalleRioAllList.
        JsonList();
        displayedProtectionParameters.clear();
        responseList.clear();
        //Creation of parameterAdapter
        parameterAdapter = new ZalleRioAdapter(this, displayedProtectionParameters, R.layout.grid_profile_item, null, null);
        //Assign parameterAdapter to ListView
        protectionListView.setAdapter(parameterAdapter);

        // 顯示等待視窗
        showDialog(this);
        // Request the current parameters from the ECU
        Thread thread = new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                // The reply is stored in the shared field before message 0 is sent, so the handler
                // sees this reply.
                responseList = ecuApi.sendCommand("03", 1, parameterList, "00", "00");
                message.what = 0;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    // Write the values returned by the ECU into protectionParameters
    private void mergeLiveUpdateValues() {
        // Copies ECU values into the rows of the profile named by the reply. Only rows whose
        // tyCode equals ty as an integer are touched, and each takes the reply entry whose key
        // equals its code. For example, reply {ty=3, A1=250} makes a row with tyCode "3" and code
        // "A1" hold value "250".
        String name;
        Object value;
        Set<Map.Entry<String, Object>> set;

        set = responseList.get(0).entrySet();

        for (int i = 0; i < protectionParameters.size(); i++) {
            // Comparing as integers lets a tyCode of "03" match ty 3, unlike the string comparison
            // in filterItemsByType.
            if (Integer.valueOf(String.valueOf(protectionParameters.get(i).get("tyCode")))
                    .equals(Integer.valueOf(String.valueOf(responseList.get(0).get("ty"))))) {
                for (Map.Entry<String, Object> stringObjectEntry : set) {
                    name = stringObjectEntry.getKey();
                    value = stringObjectEntry.getValue();
                    if (String.valueOf(protectionParameters.get(i).get("code")).equals(name)) {
                        // The value is stored as a String, replacing the asset's Double for that
                        // row.
                        protectionParameters.get(i).put("value", value.toString());
                        break;
                    }

                }
            }
        }
    }

    // Fetch parameters again after successful update (for continuity)
    private void fetchParametersAsync() {
        // Refresh parameters after update
        Thread thread = new Thread(new Runnable() {
            Message message = new Message();

            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                responseList = ecuApi.sendCommand("03", 1, parameterList, "00", "00");
                message.what = 2;
                handler.sendMessage(message);
            }
        });
        thread.start();

    }

    // Set the flag indicating if user made any changes to avoid accidental exit
    public void changeSet(Boolean choose) {
        this.change = choose;

    }

    // Open the profile picker
    private void openProfilePicker() {
        // onOptionsSelect receives the three wheel positions and reads the name and code at the
        // same position of the parallel lists, then stores the positions and refilters. It does
        // not mark the page as changed.
        optionsPickerView = new OptionsPickerBuilder(ZalleRioActivityByEcu.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                zalleRioName = zalleRioList.get(options1).get(options2).get(options3);
                zalleRioCode = zalleRioCodeList.get(options1).get(options2).get(options3);
                areIndex = options1;
                continentIndex = options2;
                thirdLevelIndex = options3;
                tvContinent.setText(continentList.get(options1));
                tvCountry.setText(areaList.get(options1).get(options2));
                tvProfile.setText(zalleRioList.get(options1).get(options2).get(options3));
                filterItemsByType();
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options_protection, new CustomListener() {
                    @Override
                    public void customLayout(View view) {
                        //實例化自定義佈局中的View
                        final Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
                        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

                        btnSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // returnData passes the current wheel positions to onOptionsSelect
                                // above; Cancel only dismisses, so the selection stays the same.
                                optionsPickerView.returnData();
                                optionsPickerView.dismiss();
                            }
                        });

                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                optionsPickerView.dismiss();
                            }
                        });
                    }
                })
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))
                .build();

        // The three nested lists must have the same shape as zalleRioCodeList, or the code read on
        // selection would not match the shown name.
        optionsPickerView.setPicker(continentList, areaList, zalleRioList);
        optionsPickerView.show();
        // Called after show so the wheels open at the last chosen or ECU-reported profile; all
        // three indexes start at 0.
        optionsPickerView.setSelectOptions(areIndex, continentIndex, thirdLevelIndex);
    }

    // Show a dialog to export grid profile data to Excel
    private void showExportDialog(List<ZalleRioToExcelBean> zalleRioToExcelBeans) {
        // Display dialog box to show the saved file path
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.my_custom_dialog_layout, null);
        // The dialog shows the target path and file name before anything is written; Save writes
        // the file and Cancel closes the dialog.
        Dialog dialog = new Dialog(this, R.style.dialog_soft_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setCancelable(false);

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The dialog is four fifths of the screen width, for example 864 px on a 1080 px display.
        lp.width = dm.widthPixels * 4 / 5;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setContentView(v);

        TextView positive = (TextView) v.findViewById(R.id.positive);
        TextView negative = (TextView) v.findViewById(R.id.negative);
        TextView title = (TextView) v.findViewById(androidx.core.R.id.title);
        TextView message = (TextView) v.findViewById(R.id.message);

        // Format the file name
        String apIdName = BaseApplication.getApStorageInfo().getCurrentDeviceId();
        // Characters that cannot appear in a file name ( / . * ? " < > | : and whitespace) become
        // underscores. For example "EN 50549-1" becomes "EN_50549-1"; with no profile chosen the
        // name part is "00".
        String profileNameAdjust = zalleRioName.replaceAll("[\\/\\.*?\"<>|\\s:]", "_");
        String currentTimeStr = DateUtils.getCurrentDate("yyyyMMddHHmm");

        // The name and minute timestamp are fixed when the dialog opens, so saving later still
        // uses that time.
        String fileName = apIdName + "_" + profileNameAdjust + "_" + currentTimeStr + ".xls";

        positive.setText(R.string.ecu_save);
        title.setText(R.string.ess_grid_file_export_path);
        message.setText("Download/APsystems/");
        message.append(fileName);
        //取消
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //儲存
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判斷回傳檔案是否有內容，若有內容才去建立excel檔案
                if (zalleRioToExcelBeans != null && !zalleRioToExcelBeans.isEmpty()) {
                    // 01. 取得專案下路徑資訊
                    String parentPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + "APsystems";
                    //建立並設定sheet標題
                    String[] sheetTitles = {CommUtils.getResStringOrDefault(R.string.ecu_parameters, ""), CommUtils.getResStringOrDefault(R.string.ecu_data, "")};

                    // 03. 寫入excel檔案
                    boolean isWriteOk = ExcelExporter.exportList(parentPath, zalleRioToExcelBeans, fileName, sheetTitles, ZalleRioActivityByEcu.this);

                    // On success the dialog closes; on failure an alert is shown and the dialog
                    // stays open so the user can retry or cancel.
                    if (isWriteOk) {
                        CommUtils.getResStringOrDefault(R.string.ecu_save, "");
                        showToastRes(R.string.ess_grid_file_export_success);
                        dialog.dismiss();
                    } else {
                        showAlert(ZalleRioActivityByEcu.this, R.string.ess_grid_file_export_fail);
                    }

                } else {
                    showAlert(ZalleRioActivityByEcu.this, R.string.protection60_noselected);
                }

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Pans the window so that an edited row stays visible above the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_grid_profile);
        // Parameters must be loaded before initView starts the ECU read, because the response is
        // merged into protectionParameters.
        loadParameters();
        // initView rebinds listeners, builds the adapter, parses the area config and sends the
        // read request once per activity instance.
        initView();
    }

    /**
     * Back is consumed here, so the activity closes only through backButtonSetting, which asks
     * first when there are unsaved changes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下手機返回鍵
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backButtonSetting();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // Nothing is reloaded on resume; values are only read from the ECU in initView and after a
        // successful write.
        super.onResume();
    }
}
