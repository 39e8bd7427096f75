/*
 * Shows a storage device's parameter rows for one profile chosen from a continent, area and
 * profile hierarchy, and lets the user reset, edit, write or export them. onCreate loads every row
 * from parameters_storage.json into allParams. initViews then fills the picker lists and beans
 * from zalleRioAreaConfig_storage.json and starts a background read through
 * EcuApi.requestZalleRio. Worker threads store each reply in responseParams and post a message to
 * messageHandler, which merges the reply into allParams, picks the profile the device reports and
 * calls filterByTypeCode to refill the adapter's list. An update sends the adapter's copied items,
 * and a set_success reply triggers a second read, so the values shown are the ones the device
 * reports after the write.
 */
package com.lorsator.emapp.apStorage.WorkSpaceFragment.ZalleRioStorage;

import android.app.Dialog;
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

import app.excel.ExcelExporter;
import app.zallerio.ZalleRioAdapter;
import skin.support.content.res.SkinCompatResources;
import app.util2.ActivityStack;
import app.util2.CommUtils;
import app.util2.DateUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import app.util2.ParseUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.CustomListener;

public class ZalleRioActivityByStorage extends BaseActivityByEcu {
    private Button defaultButton;
    private Button updateButton;
    private ListView listView;
    /**
     * One bean per profile entry in the area config, carrying its name, code and its continent,
     * area and profile positions, so a profile code returned by the device can be turned back into
     * texts and picker indices.
     */
    private List<ZalleRioBean> profileBeans;

    private ActionBarByEcu actionBar;
    /**
     * Code of the selected profile: filterByTypeCode keeps only rows whose tyCode string equals
     * it, and an update sends it as the last request argument. It starts as "0" until the user or
     * a device reply picks a profile.
     */
    private String profileCode;
    /**
     * Name of the selected profile; it becomes part of the exported file name after characters
     * unfit for file names are replaced.
     */
    private String profileName;
    private LinearLayout layoutSelectProfile;
    private TextView profileText;
    private TextView countryText;
    private TextView continentText;
    private ZalleRioAdapter gridAdapter;
    /**
     * Last reply from EcuApi, written by worker threads and read in messageHandler; only element 0
     * is used, with its "ty" entry plus parameter code to value entries.
     */
    private List<Map<String, Object>> responseParams;
    /**
     * Every parameter row from the asset, one map per row; device values are written into these
     * maps in place by mergeResponseValues.
     */
    private List<Map<String, Object>> allParams = new ArrayList();
    private List<Map<String, Object>> loadedParams = new ArrayList();
    /**
     * Rows of allParams whose tyCode matches profileCode; the adapter is built on this list, so it
     * is cleared and refilled in place rather than replaced.
     */
    private List<Map<String, Object>> filteredParams = new ArrayList();
    /**
     * Items sent with each request: an empty list for the first read, then whatever the adapter
     * copied on the last update.
     */
    private List<Map<String, Object>> dataToSend;
    /**
     * Read by confirmExit to decide whether leaving needs a confirmation; set true by a reset and
     * false after a set_success reply.
     */
    private Boolean hasUnsavedChanges = false;
    /**
     * Cleared when a read reply carries a non-zero ty.
     */
    private Boolean allowSetting = true;
    private OptionsPickerView pickerView;
    /**
     * Profile code to profile name; if a code appears twice in the config, the later name wins.
     */
    private Map<String, String> profileNameByCode;
    /**
     * Picker data with one shape, indexed by continent c, area a and profile p: continentNames[c],
     * countryNamesByContinent[c][a], profileNamesByArea[c][a][p], profileCodesByArea[c][a][p], so
     * one picker selection picks the name and the code from the same position.
     */
    private List<String> continentNames;
    /**
     * For each continent, a flat list of all profile names across its areas, in config order.
     */
    private List<List<String>> profileNamesByContinent;
    private List<List<String>> countryNamesByContinent;
    private List<List<List<String>>> profileNamesByArea;
    private List<List<List<String>>> profileCodesByArea;
    /**
     * Current picker selection, restored each time the picker opens; the picker or a matching
     * device reply updates these.
     */
    private int continentIndex;
    private int countryIndex;
    private int profileIndex;

    /**
     * Starts every selection index at 0, so the first picker opens on the first continent, area
     * and profile.
     */
    public ZalleRioActivityByStorage() {
        profileName = "00";
        profileNameByCode = new HashMap();
        continentNames = new ArrayList();
        profileNamesByContinent = new ArrayList();
        countryNamesByContinent = new ArrayList();
        profileNamesByArea = new ArrayList();
        profileCodesByArea = new ArrayList();
        profileBeans = new ArrayList();
        profileIndex = 0;
        countryIndex = 0;
        continentIndex = 0;
        profileCode = "0";
    }

    public void setHasUnsavedChanges(Boolean value) {
        hasUnsavedChanges = value;
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout draw under the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Makes the soft keyboard pan the window instead of resizing it, so the list layout stays
        // as it is while a value is typed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_grid_profile);
        // Parameters are loaded before initViews, because initViews starts the device read whose
        // reply is merged into allParams. Done once here, so returning to the screen keeps edits.
        loadParameters();
        initViews();
    }

    //點擊返回鍵******************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is taken; returning true consumes it, so the default
        // back handling never finishes the screen without confirmExit.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
        //根據情況跟使用者確認回到上頁還是繼續
        private void confirmExit() {
            // With unsaved changes, OK finishes and Cancel just closes the dialog; without them
            // the screen closes at once.
            if (hasUnsavedChanges) {
                DialogBuilder dialogBuilder = new DialogBuilder(this);
                dialogBuilder.setMessage(R.string.not_save_exit)
                        .setMessageColor(R.color.dataText_ecu, false)
                        .setCancelable(false)
                        .setNegativeButton(getText2(R.string.cancel), null)
                        .setPositiveButton(getText2(R.string.ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                finish();
                                return;
                            }
                        });
                dialogBuilder.build().show();
            } else {
                finish();
                return;
            }
        }
    //點擊返回鍵end***************************************************
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Uses exact string equality, unlike mergeResponseValues which compares numbers: with
     * profileCode "1", a row with tyCode "1" is kept but one with "01" is not. Each row must carry
     * a tyCode (column 9 of the asset), because a missing key gives null here.
     */
    private void filterByTypeCode() {
        filteredParams.clear();

        for (int i = 0; i < allParams.size(); i++) {
            if (allParams.get(i).get("tyCode").equals(profileCode))
                filteredParams.add(allParams.get(i));
        } 

        // The adapter was built on filteredParams itself, so refresh is what makes the new
        // contents appear.
        gridAdapter.refresh();
    }

    /**
     * Rebuilds the picker lists and the code to name map from the asset; profileBeans is only
     * appended to.
     */
    private void loadAreaConfig() {
        continentNames.clear();
        countryNamesByContinent.clear();
        profileNamesByArea.clear();
        profileNamesByContinent.clear();
        profileNameByCode.clear();
        profileCodesByArea.clear();
        new ArrayList();
        new ArrayList();
        new ArrayList();
        new ArrayList();

        try {
            // The asset parses to a list whose first map holds "continents"; each nested value
            // (continents, areas, gridProfiles) is itself handed back to parseStringMapList and
            // read as a list of maps.
            String areaConfigJson = ParseUtils.readAssetText("zalleRioAreaConfig_storage.json");
            List<Map<String, String>> config = ParseUtils.parseStringMapList(areaConfigJson);

            List<Map<String, String>> continents = ParseUtils.parseStringMapList(config.get(0).get("continents"));

            // Positions are counted per level and stored in each bean, so a bean found by code can
            // restore all three picker indices.
            int continentIdx = 0;
            for (Map<String, String> continent : continents) {
                continentNames.add(continent.get("name"));

                List<Map<String, String>> areas = ParseUtils.parseStringMapList(continent.get("areas"));

                List<String> areaNames = new ArrayList();
                List<List<String>> profileNames = new ArrayList();
                List<List<String>> profileCodes = new ArrayList();
                // Spans every area of the current continent, unlike names, which restarts for each
                // area.
                List<String> areaProfileNames = new ArrayList();

                int areaIdx = 0;
                for (Map<String, String> area : areas) {
                    areaNames.add(area.get("name"));

                    List<Map<String, String>> gridProfiles = ParseUtils.parseStringMapList(area.get("gridProfiles"));

                    List<String> names = new ArrayList();
                    List<String> codes = new ArrayList();

                    int gridIdx = 0;
                    for (Map<String, String> zalleRio : gridProfiles) {
                        names.add(zalleRio.get("zalleRioName"));
                        areaProfileNames.add(zalleRio.get("zalleRioName"));
                        codes.add(zalleRio.get("zalleRioCode"));

                        profileNameByCode.put(zalleRio.get("zalleRioCode"), zalleRio.get("zalleRioName"));
                        profileBeans.add(new ZalleRioBean(
                                zalleRio.get("zalleRioCode"),
                                zalleRio.get("zalleRioName"),
                                gridIdx,
                                area.get("code"),
                                area.get("name"),
                                areaIdx,
                                continent.get("code"),
                                continent.get("name"),
                                continentIdx
                        ));

                        gridIdx++;
                    }

                    profileNames.add(names);
                    profileCodes.add(codes);

                    areaIdx++;
                }

                countryNamesByContinent.add(areaNames);
                profileNamesByArea.add(profileNames);
                profileNamesByContinent.add(areaProfileNames);
                profileCodesByArea.add(profileCodes);

                continentIdx++;
            }
        } catch (Exception e) {
            // Any exception stops parsing where it happened and keeps whatever was already added.
            e.printStackTrace();
        }

    }

    /**
     * Each asset row is a JSON array read by position: 0 ty, 1 name, 2 value, 4 unit, 5 min, 6
     * max, 7 flag, 8 code, 9 tyCode, 10 translateCN, 11 translateEN, 12 custom; column 3 and any
     * column after 12 are ignored.
     */
    private void loadParameters() {
        // Also called by the reset button, so this builds fresh maps with the asset's defaults,
        // and device values merged earlier are no longer in allParams.
        loadedParams.clear();
        allParams.clear();

        try {
            String parametersJson = ParseUtils.readAssetText("parameters_storage.json");

            try {
                JSONArray array = new JSONArray(parametersJson);
                String item;
                for (int i = 0; i < array.length(); i++) {
                    JSONArray json = array.getJSONArray(i);

                    Map<String, Object> map = new HashMap();

                    for (int j = 0; j < json.length(); j++) {
                        item = json.getString(j);
                        // A literal "null" in any case, such as "NULL", becomes an empty string.
                        if (item.equalsIgnoreCase("null"))
                            item = "";

                        switch (j) {
                            case 0:
                                map.put("ty", item);
                                break;
                            case 1:
                                map.put("name", item);
                                break;
                            case 2:
                                // Value is stored as a Double, for example "230" becomes 230.0,
                                // while mergeResponseValues later stores a String, so readers of
                                // "value" meet both types. An empty or non-numeric value throws
                                // here.
                                map.put("value", Double.valueOf(item));
                                break;
                            case 4:
                                map.put("unit", item);
                                break;
                            case 5:
                                map.put("min", item);
                                break;
                            case 6:
                                map.put("max", item);
                                break;
                            case 7:
                                map.put("flag", item);
                                break;
                            case 8:
                                map.put("code", item);
                                break;
                            case 9:
                                map.put("tyCode", item);
                                break;
                            case 10:
                                map.put("translateCN", item);
                                break;
                            case 11:
                                map.put("translateEN", item);
                                break;
                            case 12:
                                map.put("custom", item);
                                break;

                        }
                    }

                    // The same map object goes into both lists, so an edit made through one list
                    // shows in the other.
                    loadedParams.add(map);

                    allParams.add(map);
                }
            } catch (Exception e) {
                // A failure on one row ends the loop, so rows after it are not loaded and the rows
                // before it stay.
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the views and wires the action bar and buttons, then fills the picker data and starts
     * the first device read under a loading dialog.
     */
    private void initViews() {
        this.listView = (ListView) this.findViewById(R.id.protection_listView);
        this.defaultButton = (Button) this.findViewById(R.id.btn_default);
        this.updateButton = (Button) this.findViewById(R.id.btn_update);
        this.layoutSelectProfile = (LinearLayout) this.findView(R.id.linearLayout_select_profile);
        this.continentText = (TextView) this.findView(R.id.tv_continent);
        this.countryText = (TextView) this.findView(R.id.tv_country);
        this.profileText = (TextView) this.findView(R.id.tv_profile);
        this.actionBar = (ActionBarByEcu) this.findView(R.id.action_bar);
        // Default Next action: export the adapter's rows, or show the "not selected" notice when
        // there are none.
        this.actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
            @Override
            public void onClick(View v) {
                List<ZalleRioToExcelBean> toExcelBeans = gridAdapter.toExcelBeans();
                if (toExcelBeans == null || toExcelBeans.isEmpty()) {
                    showAlert(ZalleRioActivityByStorage.this,R.string.protection60_noselected);
                } else {
                    showExportDialog(toExcelBeans);
                }
            }
        });
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            String data = bundle.getString("From");
            // Opened from the setup guide, Next instead moves on to the WLAN screen with the same
            // "From" extra; with no extras at all the export listener above stays.
            if ("setupGuide".equals(data)) {
                this.actionBar.setNextNeed(true);
                this.actionBar.setNextName(R.string.ecu_guide_next);
                // Only in the guide flow is this screen put on ActivityStack.
                ActivityStack.getInstance().addActivity(this);
                this.actionBar.setNextOnClickListener(new ActionBarByEcu.NextClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putString("From", "setupGuide");
                        openActivityClearTopWithBundle(WlanNetworkActivityByEcu.class, bundle);
                        return;
                    }
                });
            } else {
                this.actionBar.setNextNeed(false);
            }
        }
        this.defaultButton.setOnClickListener(this.onClickListener);
        this.updateButton.setOnClickListener(this.onClickListener);
        this.layoutSelectProfile.setOnClickListener(this.onClickListener);
        // The first read sends an empty dataToSend.
        this.responseParams = new ArrayList<>();
        this.dataToSend = new ArrayList();
        this.continentText.setText(R.string.protection60_noselected);
        this.countryText.setText(R.string.protection60_noselected);
        this.profileText.setText(R.string.protection60_noselected);

        // Fills profileBeans and the picker lists before the read reply arrives, because the
        // handler's case 0 searches profileBeans for the reported profile.
        this.loadAreaConfig();

        filteredParams.clear();
        this.responseParams.clear();
        // The list starts empty; rows appear only once a profile is chosen by the device reply or
        // the picker.
        this.gridAdapter = new ZalleRioAdapter(this, this.filteredParams, R.layout.grid_profile_item, null, null);
        this.listView.setAdapter(this.gridAdapter);
        Thread thread = new Thread(new Runnable() {
            public void run() {
                EcuApi api = new EcuApi();
                Message msg = new Message();
                // A read uses "03" and "00" as the last argument, while an update uses "02" and
                // profileCode; the reply replaces responseParams.
                responseParams = api.requestZalleRio("03", 1, dataToSend, "00", "00");
                msg.what = 0;
                // messageHandler was created on the activity's thread, so handleMessage runs there
                // and may touch views; what 0 marks the first read.
                messageHandler.sendMessage(msg);
            }
        });
        // The loading dialog opens before the worker starts and is closed by dismissDialog at the
        // end of the handler's case 0.
        showDialog(this);
        thread.start();
    }

    //回應(responseParams)匹配參數(allParams)，帶入回應的值
    private void mergeResponseValues() {
        // Copies device values into allParams for the rows whose tyCode equals the reply's ty.
        Map<String, Object> neededValues = new HashMap<>();
        // Entries of the first reply map, scanned once for each row that matches.
        Set<Map.Entry<String, Object>> zalleRioValues = responseParams.get(0).entrySet(); //只取第一筆回應


        for (int i = 0; i < allParams.size(); i++) {
            // Both sides are compared as integers, so tyCode "02" matches ty 2; an empty or
            // non-numeric tyCode or ty throws here, which is why the handler checks for
            // "error_ecuid" before calling this.
            if (Integer.valueOf(String.valueOf(allParams.get(i).get("tyCode"))).equals(Integer.valueOf(String.valueOf(responseParams.get(0).get("ty"))))) { //透過ty比對

                for (Map.Entry<String, Object> entry : zalleRioValues) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // A reply key is taken as a parameter code. Example: reply {ty=2, A1=235} sets
                    // the value of each row with tyCode 2 and code "A1" to "235".
                    if (String.valueOf(allParams.get(i).get("code")).equals(key)) {   //找出code對應的值
                        allParams.get(i).put("value", value.toString());   //直接帶值進allParams
                    }
                }
            }
        }
    }

    /**
     * Repeats the read after a successful write and posts what 2. It opens no loading dialog of
     * its own.
     */
    private void refreshParameters() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                EcuApi api = new EcuApi();
                Message msg = new Message();
                // Sends whatever dataToSend holds at this point; after an update that is the list
                // just written, not the empty list used by the first read.
                responseParams = api.requestZalleRio("03", 1, dataToSend, "00", "00");
                msg.what = 2;
                messageHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Builds a new three-level picker on each open; Submit applies the choice and Cancel leaves
     * every field unchanged.
     */
    private void showProfilePicker() {
        this.pickerView = (new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    // The three option indices pick matching positions in the same-shaped name and
                    // code lists. Example: options (1, 0, 2) give profileCodesByArea[1][0][2] and
                    // the name at the same place.
                    profileName = (String)((List)((List)profileNamesByArea.get(options1)).get(options2)).get(options3);
                    profileCode = (String)((List)((List)profileCodesByArea.get(options1)).get(options2)).get(options3);
                    continentIndex = options1;
                    countryIndex = options2;
                    profileIndex = options3;

                    profileText.setText((CharSequence)((List)((List)profileNamesByArea.get(options1)).get(options2)).get(options3));
                    continentText.setText((CharSequence)continentNames.get(options1));
                    countryText.setText((CharSequence)((List)countryNamesByContinent.get(options1)).get(options2));

                    filterByTypeCode();
            }
        })).setLayoutRes(R.layout.pickerview_custom_options_protection, new CustomListener() {
            public void customLayout(View v) {
                Button btnSubmit = v.findViewById(R.id.btnSubmit);
                Button btnCancel = v.findViewById(R.id.btnCancel);
                btnSubmit.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // returnData is what calls onOptionsSelect, so without it Submit would
                        // close the picker and change nothing.
                        pickerView.returnData();
                        pickerView.dismiss();
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pickerView.dismiss();
                    }
                });
            }
        }).setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag)).setBgColor(SkinCompatResources.getColor(this, R.color.card_bg)).setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg)).setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu)).setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag)).build();
        // The picker reads its three levels from these nested lists, so all three must have the
        // same shape.
        this.pickerView.setPicker(this.continentNames, this.countryNamesByContinent, this.profileNamesByArea);
        this.pickerView.show();
        // Restores the last selection, whether it came from the picker or from the device reply.
        this.pickerView.setSelectOptions(this.continentIndex, this.countryIndex, this.profileIndex);
    }

    /**
     * Asks to confirm an export of the given rows to an .xls file in the public
     * Downloads/APsystems folder and shows the target file name first.
     */
    private void showExportDialog(final List<ZalleRioToExcelBean> excelBeans) {
        View view = LayoutInflater.from(this).inflate(R.layout.my_custom_dialog_layout, null);

        final Dialog dialog = new Dialog(this, R.style.dialog_soft_input);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        dialog.setCancelable(false);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Dialog width is four fifths of the screen width, for example 864 px on a 1080 px screen.
        params.width = metrics.widthPixels * 4 / 5;
        dialog.getWindow().setAttributes(params);
        // The layout is set after show and after the width is applied.
        dialog.getWindow().setContentView(view);
        TextView yes = (TextView) view.findViewById(R.id.positive);
        TextView no = (TextView) view.findViewById(R.id.negative);
        TextView title = (TextView) view.findViewById(androidx.core.R.id.title);
        TextView content = (TextView) view.findViewById(R.id.message);
        // Name is device id, profile name and a minute time stamp, taken once when the dialog
        // opens. Slash, dot, *, ?, quote, <, >, |, colon and whitespace in the name become "_", so
        // "EN 50549-1" becomes "EN_50549-1".
        final String excelFileName = BaseApplication.getApStorageInfo().getCurrentDeviceId() + "_"
                + profileName.replaceAll("[\\/\\.*?\"<>|\\s:]", "_")
                + "_" + DateUtils.getCurrentDate("yyyyMMddHHmm") + ".xls";

        yes.setText(R.string.ecu_save);
        title.setText(R.string.ess_grid_file_export_path);
        content.setText("Download/APsystems/");
        content.append(excelFileName);
        
         no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
         });
            
        yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { 
                int messageRes;
                if (excelBeans == null || excelBeans.isEmpty()) {
                     
                    messageRes = R.string.protection60_noselected;
                } else {
                    String myFolderName = "APsystems";
                    // Same folder as the path text shown in the dialog.
                    String desFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + myFolderName;
                    String[] sheetTitles = new String[]{CommUtils.getResStringOrDefault(R.string.ecu_parameters, ""), CommUtils.getResStringOrDefault(R.string.ecu_data, "")};
                    // On success a toast shows and the dialog closes.
                    if (ExcelExporter.exportList(desFolder, excelBeans, excelFileName, sheetTitles, ZalleRioActivityByStorage.this)) {
                        CommUtils.getResStringOrDefault(R.string.ecu_save, "");

                        
                        ZalleRioActivityByStorage.this.showToastRes(R.string.ess_grid_file_export_success);

                        dialog.dismiss();
                        
                        return;
                    }

                    
                    // On failure the dialog stays open, so the user can press Save again or
                    // cancel.
                    messageRes = R.string.ess_grid_file_export_fail;
                }

                // Alert for the "not selected" or "export failed" case chosen above.
                ZalleRioActivityByStorage.this.showAlert(ZalleRioActivityByStorage.this, messageRes);
            }                                                                         
        });
    }

    /**
     * 按鈕點擊處理
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reset, Update and the profile row share this listener; the view id picks the action.
            if (v.getId() == R.id.btn_default) {
                new DialogBuilder(ZalleRioActivityByStorage.this).setMessage(R.string.confirm_reset_action).setMessageColor(R.color.dataText_ecu, false).setCancelable(false).setNegativeButton(getText2(R.string.cancel), null).setPositiveButton(getText2(R.string.ok), new View.OnClickListener() {
                    public void onClick(View view) {
                        // Reloads the asset defaults into new maps, then refilters so the adapter
                        // drops the old maps, and marks the data as unsaved.
                        loadParameters();
                        filterByTypeCode();
                        ZalleRioActivityByStorage.this.setHasUnsavedChanges(true);
                        return;
                    }
                }).build().show();
            } else if (v.getId() == R.id.btn_update) {
                updateButton.setEnabled(false);
                DialogBuilder confirmBuilder;
                // Values are checked first; out-of-range values stop the update with a notice.
                if (gridAdapter.allInRange()) {
                    // Items sent by the worker below and reused by the read that follows a
                    // successful write.
                    dataToSend = gridAdapter.copyItems();

                    if (dataToSend.size() == 0) {
                        (new DialogBuilder(ZalleRioActivityByStorage.this)).setMessage(R.string.protection60_noselected).setMessageColor(R.color.dataText_ecu, false).setCancelable(false).setPositiveButton(getText2(R.string.ok), null).build().show();
                    } else {
                        // Only after OK does the write start, under a loading dialog, posting what
                        // 1 when the reply arrives.
                        confirmBuilder = new DialogBuilder(ZalleRioActivityByStorage.this);
                        confirmBuilder.setMessage(R.string.protection60_confirm).setMessageColor(R.color.dataText_ecu, false).setCancelable(false).setNegativeButton(getText2(R.string.cancel), null).setPositiveButton(getText2(R.string.ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showDialog(ZalleRioActivityByStorage.this);
                                Thread thread = new Thread(new Runnable() {
                                    Message msg = new Message();

                                    public void run() {
                                        EcuApi api = new EcuApi();
                                        // Write request: "02", the copied items and the selected
                                        // profile code.
                                        responseParams = api.requestZalleRio("02", 1, dataToSend, "00", profileCode);
                                        this.msg.what = 1;
                                        messageHandler.sendMessage(this.msg);
                                    }
                                });
                                thread.start();
                            }
                        }).build().show();
                    }
                } else {
                    (new DialogBuilder(ZalleRioActivityByStorage.this)).setMessage(R.string.protection60_valuenotallow).setMessageColor(R.color.dataText_ecu, false).setCancelable(false).setPositiveButton(getText2(R.string.ok), null).build().show();
                }
                updateButton.setEnabled(true);
            } else if (v.getId() == R.id.linearLayout_select_profile) {
                showProfilePicker();
            }

        }
    };
    /**
     * Handles replies by what: 0 after the first read, 1 after a write and 2 after the read that
     * follows a write.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // A null reply shows "getting failed"; an empty one only closes the dialog.
                    if (responseParams != null) {
                        if (responseParams.isEmpty()) {
                            break;
                        }
                        // "error_ecuid" means the device id doesn't match, and then the values are
                        // left unchanged.
                        if (String.valueOf(responseParams.get(0).get("ty")).equals("error_ecuid")) {
                            ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.ecunotcomparedetail));
                            break;
                        }

                        // Any other ty must be an integer string, or parseInt throws.
                        if (Integer.parseInt(String.valueOf(responseParams.get(0).get("ty"))) != 0) { //有回應ty時不允許設定
                            allowSetting = false;
                        }

                        ZalleRioActivityByStorage.this.mergeResponseValues();

                        // A ty above 0 names the device's current profile code; with ty 0 values
                        // are merged but no profile is chosen, so the list stays empty until the
                        // user picks one.
                        if (Integer.parseInt(String.valueOf(responseParams.get(0).get("ty"))) > 0) {
                            int returnCode = Integer.parseInt(String.valueOf(responseParams.get(0).get("ty")));

                            ZalleRioBean profileBean = null;

                            // Codes compare as integers, so ty 3 finds a bean whose code is "3" or
                            // "03"; if none matches, the selection and texts stay as they were.
                            for (ZalleRioBean bean : profileBeans) {
                                // Every bean code must be numeric; a non-numeric zalleRioCode
                                // throws here.
                                if (Integer.parseInt(bean.getZalleRioCode()) == returnCode) {
                                    profileBean = bean;
                                    break;
                                }
                            }
                            if (profileBean != null) {
                                profileIndex = profileBean.getZalleRioOptions();  //code第幾個位置
                                countryIndex = profileBean.getCountryOptions(); //國家位置
                                continentIndex = profileBean.getContinentsOptions(); //陸地位置
                                continentText.setText(profileBean.getContinentsName());  //目前值(陸,國)
                                countryText.setText(profileBean.getCountryName());
                                profileText.setText(profileBean.getZalleRioName());
                                profileName = profileBean.getZalleRioName();
                                profileCode = profileBean.getZalleRioCode();

                                // Shows the rows of the profile just chosen, now carrying merged
                                // device values.
                                ZalleRioActivityByStorage.this.filterByTypeCode();
                            }
                        }
                    } else {
                        ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.getting_fail));
                    }
                    break;
                case 1:
                    // A null write reply closes the dialog and shows "setting failed".
                    if (ZalleRioActivityByStorage.this.responseParams != null) {
                        if (!ZalleRioActivityByStorage.this.responseParams.isEmpty()) {
                            if (!String.valueOf(ZalleRioActivityByStorage.this.responseParams.get(0).get("ty")).equals("error_ecuid")) {  //ecu id是否對的上
                                // Only set_success clears unsaved changes and starts the read; an
                                // empty reply, a mismatched id or any other ty only closes the
                                // dialog.
                                if (String.valueOf(ZalleRioActivityByStorage.this.responseParams.get(0).get("ty")).equals("set_success")) {  //設定成功回應
                                    ZalleRioActivityByStorage.this.setHasUnsavedChanges(Boolean.FALSE);
                                    ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.setting_success_5min));
                                    try {
                                        // Pauses the handler's thread 200 ms before the follow-up
                                        // read starts.
                                        Thread.sleep(200L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        Thread.currentThread().interrupt();
                                    }

                                    ZalleRioActivityByStorage.this.refreshParameters();
                                    return false;
                                }
                            } else {
                                ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.ecunotcomparedetail));
                            }
                        }
                    } else {
                        ZalleRioActivityByStorage.this.dismissDialog();
                        ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.setting_fail));
                        return false;
                    }
                    // On set_success case 1 returns before the dismissDialog at the end, so the
                    // loading dialog stays open until the refresh answers as case 2.
                    break;
                case 2:
                    // After the follow-up read, a null reply shows "getting failed" and an empty
                    // one closes the dialog silently.
                    if (ZalleRioActivityByStorage.this.responseParams == null) {
                        ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.getting_fail));
                    } else if (!ZalleRioActivityByStorage.this.responseParams.isEmpty()) {


                        if ((ZalleRioActivityByStorage.this.responseParams.get(0).get("ty").toString()).equals("error_ecuid")) {
                            ZalleRioActivityByStorage.this.showToastSafe(ZalleRioActivityByStorage.this.getText2(R.string.ecunotcomparedetail));
                        } else {
                            // Matching rows get the new device values and the current profile is
                            // refiltered, so the list shows the values read back after the write.
                            if (Integer.parseInt(String.valueOf(ZalleRioActivityByStorage.this.responseParams.get(0).get("ty"))) != 0) { //有回應ty時不允許設定
                                ZalleRioActivityByStorage.this.allowSetting = false;
                            }
                            ZalleRioActivityByStorage.this.mergeResponseValues();

                            ZalleRioActivityByStorage.this.filterByTypeCode();
                        }
                    }
                    break;
                default:
                    // Unknown message codes leave the loading dialog open.
                    return false;
            }

            // Each case that ends with break closes the loading dialog here.
            ZalleRioActivityByStorage.this.dismissDialog();
            return false;
        }
    });
}
