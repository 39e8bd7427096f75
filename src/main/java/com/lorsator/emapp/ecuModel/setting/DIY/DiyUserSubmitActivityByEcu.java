/*
 * Collects a new user's account and site details for one ECU, checks them with the server, and
 * then submits a JSON registration that carries the ECU's panel layout. On creation, a worker
 * thread loads the country, state and grid-type lists. The same thread turns the ECU's visible
 * devices in the local device database into one layout entry per channel. Every background result
 * returns to the main thread as a numbered message to resultHandler: 4 when loading ends, 3 for
 * the time zone query, 1 for the user check and 2 for the submission. An empty check result leads
 * to building the payload, an optional legal-notice prompt, the submission, and on success the
 * login screen.
 */
package com.lorsator.emapp.ecuModel.setting.DIY;

import app.locale.LocaleUtils;
import app.locale.PrefsUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.lorsator.emapp.ecuModel.bean.YNAGroupviewInfo;
import com.lorsator.emapp.ecuModel.bean.YNAInverterInfo;
import com.lorsator.emapp.ecuModel.myView.MyNestedListView;

import app.util.ApiUrls;
import app.util.CryptoUtils;

import ecu.InputPatterns;
import ecu.InputValidator;

import database.UidDatabase;

import adapter.UidListAdapter;

import skin.support.content.res.SkinCompatResources;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.util2.ApiClient;
import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.EcuApi;
import app.util2.ParseUtils;
import app.util2.RegionDataLoader;
import com.alibaba.fastjson.JSON;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import app.util.AppUtils;

/**
 * Registers a DIY user for the connected ECU and submits the ECU's panel layout,
 * which is built from the visible devices in the local {@link UidDatabase}.
 */
public class DiyUserSubmitActivityByEcu extends BaseActivityByEcu {

    // ── Views ──────────────────────────────────────────────────────────────────
    private Button            okButton;
    private EditText          usernameEdit, passwordEdit, confirmPasswordEdit, emailEdit, phoneEdit,
                              addressEdit, cityEdit, trueNameEdit, pmaxEdit;
    private CheckBox          passwordToggle, confirmPasswordToggle, legalNoticeCheckBox;
    private TextView          countryText, gridTypeText, stateText, ecuIdText, timeZoneText, uidToggleText,
                              legalNoticeText;
    /**
     * Both pickers are built again each time they are shown, so these fields only hold the most
     * recent instance.
     */
    private OptionsPickerView            countryPicker, gridTypePicker;

    // ── Database ───────────────────────────────────────────────────────────────
    private UidDatabase deviceStore;

    // ── Form data fields ───────────────────────────────────────────────────────
    private String username, password, email, trueName, city, pmax, gridTypeName;

    // ── Default ECU configuration ──────────────────────────────────────────────
    private String ecuId        = "";
    /**
     * Sent unchanged as the ECU's timezone in the eculist block; nothing in this class reassigns
     * it, and the time zone read from the ECU only fills timeZoneText.
     */
    private String timezone     = "854/Etc/GMT+1";
    private String timezoneName = "Etc/GMT+1";

    // ── Location fields ────────────────────────────────────────────────────────
    private String location     = "";
    /**
     * These location values keep their defaults until onCountrySelected replaces them, so a user
     * who never opens the country picker is checked and submitted with countryId "1" and stateCode
     * "11".
     */
    private String stateName    = "";
    private String countryId    = "1";
    private String stateCode    = "11";
    private String continent    = "";
    /**
     * Holds the grid type index "1" to "6" taken from gridTypeValues; it stays null until a grid
     * type is picked.
     */
    private String gridType;

    // ── Region data ────────────────────────────────────────────────────────────
    private List<Map<String, String>> stateRecords = new ArrayList<>();
    /**
     * Holds the result of getCountryStates after distinctByKey on country_id; each entry becomes
     * one country in the picker.
     */
    private List<Map<String, String>> countryRecords = new ArrayList<>();
    /**
     * Index i of countryList, countryNames, stateNamesByCountry and stateRecordsByCountry all
     * describe the same country, because loadRegionData appends to the four lists in one loop;
     * onCountrySelected depends on this alignment.
     */
    private List<String>              countryNames = new ArrayList<>();
    private List<List<String>>        stateNamesByCountry = new ArrayList<>();
    private List<Map<String, String>> countryList = new ArrayList<>();
    private List<List<Map<String, String>>> stateRecordsByCountry = new ArrayList<>();
    /**
     * gridTypeNames keeps the picker order, and gridTypeValues maps each displayed name back to
     * its index string.
     */
    private List<String>              gridTypeNames = new ArrayList<>();
    private Map<String, String>       gridTypeValues = new HashMap<>();

    /** True when the app language is simplified Chinese. */
    private boolean isChinese = false;

    // ── API response lists ─────────────────────────────────────────────────────
    private List<Map<String, String>> checkResult = new ArrayList<>();
    /**
     * Device records whose visible value is "1"; they feed both the channel layout and the panel
     * list. The worker thread fills them before message 4 reads them on the main thread.
     */
    private List<Map<String, Object>> visibleUids = new ArrayList<>();
    private List<String>              uidList = new ArrayList<>();
    /**
     * Written by the submission thread and read only after message 2 arrives.
     */
    private List<Map<String, String>> submitResult = new ArrayList<>();

    /** Serialised JSON payload built before submission. */
    private String submitJson = "";

    /**
     * Channel-level inverter records used for the submitted panel layout.
     * Built from the DB in {@link #buildInverterLayout()}.
     */
    private List<YNAInverterInfo> inverterInfos = new ArrayList<>();

    /** Parameters of the user-info check request. */
    private HashMap<String, String> checkParams = new HashMap<>();

    // ── Panel list UI ──────────────────────────────────────────────────────────
    private MyNestedListView uidListView;

    /** UIDs shown in the panel list: the first visible device, or all of them when expanded. */
    private List<Map<String, Object>> displayedUids = new ArrayList<>();
    /**
     * The adapter holds the displayedUids list itself, so that list is only cleared and refilled
     * in place and then followed by notifyDataSetChanged; assigning a new list would leave the
     * adapter showing the old one.
     */
    private UidListAdapter            uidAdapter;

    /** Whether the UID dropdown is currently expanded. */
    private boolean uidListExpanded = false;

    // ── Time zone query response ───────────────────────────────────────────────
    private List<Map<String, String>> timezoneResult = new ArrayList<>();

    /** Whether the selected country requires accepting the legal notice. */
    private boolean legalNoticeRequired = false;

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend under the system bars, while adjust-pan moves the window so the
        // focused field stays visible above the keyboard.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_diy_user_submit);
        initViews();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Initialisation
    // ─────────────────────────────────────────────────────────────────────────

    private void initViews() {
        okButton              = (Button) findView(R.id.btn_ok);
        usernameEdit          = (EditText) findView(R.id.edittext_username);
        passwordEdit          = (EditText) findView(R.id.edittext_password);
        emailEdit             = (EditText) findView(R.id.edittext_email);
        phoneEdit             = (EditText) findView(R.id.edittext_phone);
        addressEdit           = (EditText) findView(R.id.edittext_address);
        cityEdit              = (EditText) findView(R.id.edittext_city);
        trueNameEdit          = (EditText) findView(R.id.edittext_truename);
        countryText           = (TextView) findView(R.id.tv_usr_country);
        confirmPasswordEdit   = (EditText) findView(R.id.edittext_confirm_password);
        legalNoticeCheckBox   = (CheckBox) findView(R.id.checkbox_legal_notice);
        pmaxEdit              = (EditText) findView(R.id.edittext_pmax);
        gridTypeText          = (TextView) findView(R.id.tv_grid_type);
        legalNoticeText       = (TextView) findView(R.id.tv_legal_notice);
        stateText             = (TextView) findView(R.id.tv_usr_state);
        passwordToggle        = (CheckBox) findView(R.id.ib_password);
        confirmPasswordToggle = (CheckBox) findView(R.id.ib_confirm_password);
        ecuIdText             = (TextView) findView(R.id.tv_ecu_id);
        timeZoneText          = (TextView) findView(R.id.tv_time_zone);
        uidToggleText         = (TextView) findView(R.id.tv_uid);

        uidListView = (MyNestedListView) findView(R.id.list_uids);
        uidListExpanded = false;
        // The list starts empty; message 4 adds the first visible device once the worker thread
        // has read the database.
        uidAdapter = new UidListAdapter(this, displayedUids);
        uidListView.setAdapter(uidAdapter);

        // These calls run before any change listener is attached, so they only set the starting
        // state and run no toggle handler.
        passwordToggle.setChecked(false);
        confirmPasswordToggle.setChecked(false);
        legalNoticeCheckBox.setChecked(false);

        // Opened here on the main thread and read later by buildInverterLayout on the worker
        // thread.
        deviceStore = new UidDatabase(this);

        // Each validator is tied to one field with its pattern and a message built as "field
        // label:rule"; the instances are not kept in fields.
        setupInputValidators();

        // Chinese when the saved language (or, if allowed and none is saved, the system language) is zh_CN
        String language = PrefsUtils.getString("language");
        boolean chinese = false;
        if (ApiUrls.followSystemLanguage) {
            chinese = "zh_CN".equals(TextUtils.isEmpty(language) ? LocaleUtils.getSystemLanguage(this) : language);
        } else if ("zh_CN".equals(language)) {
            chinese = true;
        }
        // Must be set before the loader thread starts, because loadRegionData chooses between
        // Chinese and English region names by this flag.
        isChinese = chinese;

        // The ECU id must come from the extras before the worker thread starts, because
        // buildInverterLayout queries devices by it; without extras it stays the empty string.
        Bundle reg = getIntent().getExtras();
        if (reg != null && !reg.isEmpty()) {
            ecuId = reg.getString("ecuId");
        }
        ecuIdText.setText(ecuId);

        // This progress dialog stays open through region loading and the time zone query, and
        // message 3 closes it.
        showDialog(this);
        // Region loading and the database read run off the main thread. Message 4 then continues
        // on the main thread through resultHandler.
        new Thread(new Runnable() {
            // The Message is created when the Runnable is constructed, and its what code is set
            // just before it is sent.
            Message message = new Message();
            @Override
            public void run() {
                loadRegionData();
                message.what = 4;
                resultHandler.sendMessage(message);
            }
        }).start();

        // One listener serves every clickable view and dispatches by view id.
        okButton.setOnClickListener(clickListener);
        countryText.setOnClickListener(clickListener);
        stateText.setOnClickListener(clickListener);
        gridTypeText.setOnClickListener(clickListener);
        legalNoticeText.setOnClickListener(clickListener);
        uidToggleText.setOnClickListener(clickListener);
        passwordToggle.setOnCheckedChangeListener((button, checked) -> togglePasswordVisibility(button, checked));
        confirmPasswordToggle.setOnCheckedChangeListener((button, checked) -> toggleConfirmPasswordVisibility(button, checked));
    }

    /**
     * Attaches live input checks to nine form fields; the OK handler still repeats its own
     * required-field checks before sending anything.
     */
    private void setupInputValidators() {
        new InputValidator(this, false, true, usernameEdit, InputPatterns.USERNAME_PATTERN, getResources().getString(R.string.arr_user_name) + ":" + getResources().getString(R.string.arr_username_rule));
        new InputValidator(this, false, true, passwordEdit, InputPatterns.PASSWORD_PATTERN, getResources().getString(R.string.arr_password) + ":" + getResources().getString(R.string.arr_password_rule));
        new InputValidator(this, false, true, confirmPasswordEdit, InputPatterns.PASSWORD_PATTERN, getResources().getString(R.string.arr_confirm_password) + ":" + getResources().getString(R.string.arr_password_rule));
        new InputValidator(this, false, true, emailEdit, InputPatterns.EMAIL_PATTERN, getResources().getString(R.string.arr_email) + ":" + getResources().getString(R.string.arr_user_email_illegal));
        new InputValidator(this, false, true, phoneEdit, InputPatterns.PHONE_PATTERN, getResources().getString(R.string.arr_phone) + ":" + getResources().getString(R.string.ecu_input_not_allowed));
        new InputValidator(this, false, true, addressEdit, InputPatterns.ADDRESS_PATTERN, getResources().getString(R.string.arr_address) + ":" + getResources().getString(R.string.ecu_input_not_allowed));
        new InputValidator(this, false, true, cityEdit, InputPatterns.ADDRESS_PATTERN, getResources().getString(R.string.arr_city)    + ":" + getResources().getString(R.string.ecu_input_not_allowed));
        new InputValidator(this, false, true, trueNameEdit, InputPatterns.TRUE_NAME_PATTERN, getResources().getString(R.string.arr_true_name) + ":" + getResources().getString(R.string.ecu_input_not_allowed));
        new InputValidator(this, false, true, pmaxEdit, InputPatterns.PMAX_PATTERN,  getResources().getString(R.string.arr_pmax)  + ":" + getResources().getString(R.string.arr_pmax_rule));
    }

    /**
     * Runs on the worker thread and ends by building the inverter layout. Only initViews calls it,
     * and it appends to the per-country and grid-type lists.
     */
    private void loadRegionData() {
        stateRecords.clear();
        countryRecords.clear();
        stateRecords = RegionDataLoader.getCountryStatesByArea(isChinese);
        countryRecords = ParseUtils.distinctByKey(RegionDataLoader.getCountryStates(isChinese), "country_id");

        for (Map<String, String> entryByRoute : countryRecords) {
            countryList.add(entryByRoute);
            List<String> stateNames = new ArrayList<>();
            List<Map<String, String>> countryStates = new ArrayList<>();

            // Chinese names are used when the app area is "CN" in any letter case or the language
            // is Chinese, and English names otherwise. In both branches, a state name and its
            // record are appended together, so their indexes match.
            if ("CN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea()) || isChinese) {
                countryNames.add(entryByRoute.get("country_cn"));
                for (Map<String, String> record : stateRecords) {
                    // A state row belongs to the current country when the two country_id values
                    // are equal. A country with no matching rows gets empty lists, so its state
                    // column is empty.
                    if (record.get("country_id").equals(entryByRoute.get("country_id"))) {
                        stateNames.add(record.get("state_cn"));
                        countryStates.add(record);
                    }
                }
            } else {
                countryNames.add(entryByRoute.get("country_en"));
                for (Map<String, String> record : stateRecords) {
                    if (record.get("country_id").equals(entryByRoute.get("country_id"))) {
                        stateNames.add(record.get("state_en"));
                        countryStates.add(record);
                    }
                }
            }

            // Both lists get one entry on every iteration, even an empty one, so index i keeps
            // matching countryNames.
            stateNamesByCountry.add(stateNames);
            stateRecordsByCountry.add(countryStates);
        }

        // Grid type names come from the string resources arr_grid_type_1 .. arr_grid_type_6
        for (int i = 1; i < 7; i++) {
            String gridTypeResName = "arr_grid_type_" + i;
            try {
                // Looks up each generated resource constant by name through reflection on the
                // R.string class. getInt reads the static field's int id, and the object argument
                // is ignored for a static field.
                Field field = com.lorsator.emapp.R.string.class.getDeclaredField(gridTypeResName);
                int resId = field.getInt(com.lorsator.emapp.R.string.class);
                // Maps the displayed text to its index, so the text of arr_grid_type_3 maps to
                // "3". If two resources had the same text, the later index would replace the
                // earlier one in the map.
                gridTypeValues.put(getResources().getString(resId), String.valueOf(i));
                gridTypeNames.add(getResources().getString(resId));
            } catch (Exception exception) {
                System.out.println(exception.toString());
            }
        }

        // Build inverter layout from the device database
        buildInverterLayout();
    }

    /**
     * Reads all {@code visible = "1"} records from {@code which = "display"} into
     * {@link #visibleUids} and {@link #uidList}, and builds {@link #inverterInfos} for the ECU submission.
     *
     * <p>Each device UID expands to {@code channelCount} channel entries; the column
     * advances every 80 channels, the row is the position within the column.
     */
    private void buildInverterLayout() {
        // Starts from empty visible and displayed lists; message 4 refills displayedUids on the
        // main thread after this returns.
        visibleUids.clear();
        displayedUids.clear();

        // Reads this ECU's records of type "display"; with an empty ecuId, the query uses the
        // empty string.
        List<Map<String, Object>> displaySource = deviceStore
                .queryDevices(ecuId, "display");
        for (Map<String, Object> record : displaySource) {
            // The visible value is compared with equals against the string "1", so any other value
            // or type, such as an Integer 1, leaves the device out.
            if ("1".equals(record.get("visible"))) {
                visibleUids.add(record);
                uidList.add(record.get("uid").toString());
            }
        }

        // gridX is the column and gridY the row within it; both carry over from one device to the
        // next, so channels of all devices are packed one after another.
        int gridX = 0;
        int gridY = 0;
        for (Map<String, Object> uidRecord : visibleUids) {
            // The channel count is derived from the UID text, and channels are numbered from 1 to
            // the count, so a count of 0 adds no entry for that device.
            int channelCount = InputPatterns.countChannels(uidRecord.get("uid").toString());
            for (int channel = 1; channel < channelCount + 1; channel++) {
                // A column holds rows 0 to 79. For example, 21 devices with four channels each
                // give 84 entries: the first 80 fill column 0, and the last four go to column 1,
                // rows 0 to 3.
                if (gridY >= 80) {
                    gridX++;
                    gridY = 0;
                }

                YNAInverterInfo inverterInfo = new YNAInverterInfo();
                inverterInfo.setInverterdevid(uidRecord.get("uid").toString());
                inverterInfo.setXposition(gridX);
                inverterInfo.setYposition(gridY);
                // Every entry is placed with vertical 0 in group view 0, the single group view
                // that the submission declares.
                inverterInfo.setVertical(0);
                inverterInfo.setChannel(String.valueOf(channel));
                inverterInfo.setGroupviewid(0);
                inverterInfos.add(inverterInfo);

                gridY++;
            }
        }
    }

    /**
     * Sends command "01" with an empty argument to the ECU on a worker thread. The reply list is
     * stored for message 3, which checks it before using it.
     */
    private void fetchTimeZones() {
        new Thread(new Runnable() {
            Message message = new Message();
            @Override
            public void run() {
                EcuApi ecuApi = new EcuApi();
                timezoneResult = ecuApi.sendCommand("01", "");
                message.what = 3;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Click & UI-event handlers
    // ─────────────────────────────────────────────────────────────────────────

    private void togglePasswordVisibility(CompoundButton button, boolean checked) {
        // TYPE_CLASS_TEXT is combined with the variation, because the password variations only
        // apply to the text class; VISIBLE_PASSWORD shows the characters and PASSWORD masks them.
        passwordEdit.setInputType(checked
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private void toggleConfirmPasswordVisibility(CompoundButton button, boolean checked) {
        confirmPasswordEdit.setInputType(checked
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private static void onDialogAcknowledged(View view) {
        // Intentionally empty — the dialog only informs the user.
    }

    /**
     * optionIndex1 picks the country and optionIndex2 picks the state within it; the third index
     * is unused because the picker has two levels. Picking country 2 and state 0 sets countryId
     * from countryList[2] and stateCode from stateRecordsByCountry[2][0], and sets location to
     * "country/state".
     */
    private void onCountrySelected(int optionIndex1, int optionIndex2, int optionIndex3, View view) {
        countryId = countryList.get(optionIndex1).get("country_id");
        stateCode = stateRecordsByCountry.get(optionIndex1).get(optionIndex2).get("state_code");
        stateName = stateNamesByCountry.get(optionIndex1).get(optionIndex2);
        location = countryNames.get(optionIndex1) + "/" + stateName;
        countryText.setText(countryNames.get(optionIndex1));
        stateText.setText(stateName);
        continent           = countryList.get(optionIndex1).get("continent");
        // Evaluated again on every pick, so choosing a country whose continent is not "4" clears
        // an earlier requirement.
        legalNoticeRequired = "4".equals(continent);
    }

    /**
     * The grid type picker has a single level, so only the first index is used; the name is mapped
     * back to its "1" to "6" value through gridTypeValues.
     */
    private void onGridTypeSelected(int optionIndex1, int optionIndex2, int optionIndex3, View view) {
        gridTypeName = gridTypeNames.get(optionIndex1);
        gridType = gridTypeValues.get(gridTypeName);
        gridTypeText.setText(gridTypeName);
    }

    /**
     * Agreeing continues straight to the submission with the payload that showSubmitConfirmation
     * has already built in submitJson.
     */
    private void onLegalNoticeAgreed(View view) {
        verifyEcuBinding();
    }

    /**
     * Disagreeing only closes the progress dialog; the OK button was already enabled again by
     * message 1, so the user can retry.
     */
    private void onLegalNoticeDisagreed(View view) {
        dismissDialog();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Picker dialogs
    // ─────────────────────────────────────────────────────────────────────────

    private void showCountryPicker() {
        countryPicker = new OptionsPickerBuilder(this, (options1, options2, options3, v) ->
                onCountrySelected(options1, options2, options3, v))
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))
                .build();
        // The two-level data lets the second column show the states of whichever country is
        // selected in the first.
        countryPicker.setPicker(countryNames, stateNamesByCountry);
        countryPicker.show();
    }

    private void showGridTypePicker() {
        gridTypePicker = new OptionsPickerBuilder(this, (options1, options2, options3, v) ->
                onGridTypeSelected(options1, options2, options3, v))
                .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, ""))
                .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, ""))
                .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))
                .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
                .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
                .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))
                .build();
        gridTypePicker.setPicker(gridTypeNames);
        gridTypePicker.show();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Submission flow
    // ─────────────────────────────────────────────────────────────────────────

    private void showSubmitConfirmation() {
        // The limit counts channel entries, not devices. For example, 201 devices with four
        // channels each give 804 entries, which exceeds 800, so the progress dialog closes, the
        // limit dialog appears and nothing is sent.
        if (inverterInfos.size() > 800) {
            dismissDialog();
            new DialogBuilder(this)
                    .setMessage(getResources().getString(R.string.arr_total_pannel_max_count) + ":800")
                    .setMessageColor(R.color.dataText_ecu, false)
                    .setCancelable(false)
                    .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""), v -> onDialogAcknowledged(v))
                    .build()
                    .show();
        } else {
            // The root object is assembled by concatenating strings in a fixed order. Each block
            // carries its own trailing comma, and the inverter block closes the root brace, so
            // changing the order or dropping a block breaks the JSON. Typed form text passes
            // through escapeJson before it is placed between quotes.
            submitJson = "";

            // ── User info block ────────────────────────────────────────────────
            String userInfoJson =
                    "\"userinfo\":{\"username\":\"" + AppUtils.escapeJson(username)
                    + "\",\"password\":\"" + AppUtils.escapeJson(passwordEdit.getText().toString())
                    + "\",\"email\":\"" + AppUtils.escapeJson(emailEdit.getText().toString())
                    + "\",\"truename\":\"" + AppUtils.escapeJson(trueName)
                    + "\",\"country\":\"" + countryId
                    + "\",\"states\":\"" + AppUtils.escapeJson(stateName)
                    + "\",\"statecode\":\"" + stateCode
                    + "\",\"companycode\":\"0"
                    + "\",\"city\":\"" + AppUtils.escapeJson(cityEdit.getText().toString())
                    + "\",\"tel\":\"" + AppUtils.escapeJson(phoneEdit.getText().toString())
                    + "\",\"address\":\"" + AppUtils.escapeJson(addressEdit.getText().toString())
                    + "\",\"stc_power\":\"" + AppUtils.escapeJson(pmaxEdit.getText().toString())
                    + "\",\"grid_type\":\"" + gridType
                    + "\"},";

            // ── ECU list block ─────────────────────────────────────────────────
            String ecuListJson =
                    "\"eculist\":[{\"ecudevid\":\"" + ecuId
                    + "\",\"timezone\":\"" + timezone
                    + "\"}],";

            // ── Group-view layout ──────────────────────────────────────────────
            AtomicInteger rows = new AtomicInteger();   // max x position
            AtomicInteger cols = new AtomicInteger();   // max y position

            // Finds the largest column and row in the layout. With the 84-entry example, max x is
            // 1 and max y is 79, so the group view gets rownum 2 and linenum 80. The
            // AtomicIntegers serve only as mutable holders here, and no other thread touches them.
            for (int i = 0; i < inverterInfos.size(); i++) {
                int yPos = inverterInfos.get(i).getYposition();
                int xPos = inverterInfos.get(i).getXposition();
                cols.set(Math.max(yPos, cols.get()));
                rows.set(Math.max(xPos, rows.get()));
            }

            // Group view id 0 matches the groupviewid that every inverter entry carries.
            YNAGroupviewInfo groupviewInfo = new YNAGroupviewInfo();
            groupviewInfo.setEcudevid(ecuId);
            groupviewInfo.setName("groupview");
            groupviewInfo.setGroupviewid(0L);
            groupviewInfo.setRownum(rows.get() + 1);
            groupviewInfo.setLinenum(cols.get() + 1);
            groupviewInfo.setAngle(0);
            groupviewInfo.setType(1);

            // fastjson serialises the bean through its getters, so the JSON keys follow the getter
            // names.
            String groupviewJson =
                    "\"groupviewinfolist\":["
                    + JSON.toJSONString(groupviewInfo)
                    + "],";

            // ── Inverter list (coordinates doubled) ────────────────────────────
            List<YNAInverterInfo> scaledInverters = new ArrayList<>();
            // Copies are made instead of changing inverterInfos, so a second pass through this
            // method does not double the positions again. For example, column 1 and row 3 are sent
            // as x 2 and y 6.
            for (YNAInverterInfo source : inverterInfos) {
                YNAInverterInfo scaled = new YNAInverterInfo();
                scaled.setGroupviewid(0);
                scaled.setChannel(source.getChannel());
                scaled.setInverterdevid(source.getInverterdevid());
                scaled.setVertical(source.getVertical());
                scaled.setXposition(source.getXposition() * 2);
                scaled.setYposition(source.getYposition() * 2);
                scaled.setId(0L);
                scaledInverters.add(scaled);
            }

            String inverterJson =
                    "\"inverterinfolist\":"
                    + JSON.toJSONString(scaledInverters)
                    + "}";

            // The creater credentials are sent as empty strings, and the userinfo, eculist,
            // groupviewinfolist and inverterinfolist blocks follow in that order.
            submitJson = "{\"diyflag\":\"diy\",\"creater\":{\"creater\":\"\",\"password\":\"\"},"
                    + userInfoJson + ecuListJson + groupviewJson + inverterJson;

            // Without the legal notice, the submission starts at once; the progress dialog opened
            // by the OK press stays up until message 2 closes it.
            if (!legalNoticeRequired) {
                verifyEcuBinding();
            } else {
                new DialogBuilder(this)
                        .setMessage(getResources().getString(R.string.diy_legal_notice))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.diy_legal_notice_agree),
                                v -> onLegalNoticeAgreed(v))
                        .setNegativeButton(getResources().getString(R.string.diy_legal_notice_disagree),
                                v -> onLegalNoticeDisagreed(v))
                        .build()
                        .show();
            }
        }
    }

    private void verifyEcuBinding() {
        // The button stays disabled while the request runs; message 2 enables it again and then
        // disables it after a successful registration.
        okButton.setEnabled(false);
        new Thread(new Runnable() {
            // obtainMessage links the message to resultHandler, and the worker thread sets its
            // code to 2 after the request returns.
            Message message = resultHandler.obtainMessage();
            @Override
            public void run() {
                ApiClient apiClient = new ApiClient();
                submitResult = apiClient.addUserInfo(submitJson);
                message.what = 2;
                resultHandler.sendMessage(message);
            }
        }).start();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Click listener
    // ─────────────────────────────────────────────────────────────────────────

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The state text also opens the country picker, because states are chosen in that
            // picker's second column.
            if (v.getId() == R.id.tv_usr_country || v.getId() == R.id.tv_usr_state) {
                showCountryPicker();

            } else if (v.getId() == R.id.tv_grid_type) {
                showGridTypePicker();

            } else if (v.getId() == R.id.tv_legal_notice) {
                openActivity(LegalNoticeActivityByEcu.class);

            } else if (v.getId() == R.id.ib_password || v.getId() == R.id.ib_confirm_password) {
                return;

            } else if (v.getId() == R.id.tv_uid) {
                // Collapsing shows only the first visible device, and expanding shows all of them;
                // the toggle text is rotated 180 degrees while expanded.
                if (uidListExpanded) {
                    uidListExpanded = false;
                    uidToggleText.setRotation(0.0f);
                    displayedUids.clear();
                    if (!visibleUids.isEmpty()) {
                        displayedUids.add(visibleUids.get(0));
                    }
                } else {
                    uidListExpanded = true;
                    uidToggleText.setRotation(180.0f);
                    displayedUids.clear();
                    displayedUids.addAll(visibleUids);
                }
                uidAdapter.notifyDataSetChanged();

            } else if (v.getId() == R.id.btn_ok) {
                // Captures the form values at the moment of the press; later steps, such as the
                // payload's username, use these captured values.
                username     = usernameEdit.getText().toString();
                password     = passwordEdit.getText().toString();
                trueName     = trueNameEdit.getText().toString();
                email        = emailEdit.getText().toString();
                city         = cityEdit.getText().toString();
                location     = countryText.getText().toString();
                pmax         = pmaxEdit.getText().toString();
                gridTypeName = gridTypeText.getText().toString();

                int errorMessageId;
                // The checks run in this order and the first failure decides the message. For
                // example, an empty username with mismatched passwords reports only that the user
                // name is required.
                if (username.isEmpty()) {
                    errorMessageId = R.string.arr_user_name_required;
                } else if (!InputValidator.matches(InputPatterns.USERNAME_PATTERN, username)) {
                    errorMessageId = R.string.arr_username_rule;
                } else if (password.isEmpty()) {
                    errorMessageId = R.string.arr_user_pwd_required;
                } else if (!password.equals(confirmPasswordEdit.getText().toString())) {
                    errorMessageId = R.string.entered_passwords_differ;
                } else if (trueName.isEmpty()) {
                    errorMessageId = R.string.arr_user_truename_required;
                } else if (email.isEmpty() || !InputPatterns.isValidEmail(email)) {
                    errorMessageId = R.string.arr_user_email_illegal;
                } else if (location.isEmpty()) {
                    errorMessageId = R.string.arr_user_country_required;
                } else if (city.isEmpty()) {
                    errorMessageId = R.string.arr_user_city_required;
                } else if (pmax.isEmpty()) {
                    errorMessageId = R.string.arr_pmax_required;
                } else if (gridTypeName.isEmpty()) {
                    errorMessageId = R.string.arr_grid_type_required;
                } else {
                    // All checks passed: a progress dialog opens and the button is disabled until
                    // message 1 arrives.
                    showDialog(DiyUserSubmitActivityByEcu.this);
                    okButton.setEnabled(false);
                    checkParams.clear();

                    // If building the login parameters throws, the plain username is sent with an
                    // empty key and version.
                    String encryptedUsername = username;
                    String loginKey          = "";
                    String authVersion       = "";
                    try {
                        Map<String, String> authParams = CryptoUtils.buildLoginParams(username, null);
                        encryptedUsername = authParams.get("username");
                        loginKey   = authParams.get("key");
                        authVersion= authParams.get("version");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    // The country and state sent here are the picker values, or the "1" and "11"
                    // defaults if nothing was picked.
                    checkParams.put("username", encryptedUsername);
                    checkParams.put("key",      loginKey);
                    checkParams.put("version",  authVersion);
                    checkParams.put("ecu",      ecuId);
                    checkParams.put("code",     "");
                    checkParams.put("country",  countryId);
                    checkParams.put("state",    stateCode);

                    new Thread(new Runnable() {
                        Message message = resultHandler.obtainMessage();
                        @Override
                        public void run() {
                            ApiClient apiClient = new ApiClient();
                            checkResult = apiClient.checkSystemInfoValid(checkParams);
                            message.what = 1;
                            resultHandler.sendMessage(message);
                        }
                    }).start();
                    // Returning here skips the alert below, which is shown only when a check
                    // failed.
                    return;
                }
                showAlert(DiyUserSubmitActivityByEcu.this, errorMessageId);
            }
        }
    };

    // ─────────────────────────────────────────────────────────────────────────
    // Handler
    // ─────────────────────────────────────────────────────────────────────────

    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Codes 1 to 4 come from the worker threads in this class, and none of them sends 0.
            // Returning false lets Handler continue to its own handleMessage, which does nothing
            // by default.
            switch (msg.what) {

                case 0:
                    dismissDialog();
                    break;

                case 1:
                    // The button is enabled again before any branch, so every outcome of the check
                    // leaves OK usable.
                    okButton.setEnabled(true);
                    // A null check result closes the progress dialog and reports the failure.
                    if (checkResult == null) {
                        dismissDialog();
                        showAlert(DiyUserSubmitActivityByEcu.this, R.string.getting_fail);
                        break;
                    }

                    // An empty list means the server reported no conflict. The progress dialog
                    // stays open here, because showSubmitConfirmation and the submission close it
                    // later.
                    if (checkResult.size() == 0) {
                        showSubmitConfirmation();
                        break;
                    }

                    dismissDialog();
                    // Code "1" lists every reported problem on its own line. For example, entries
                    // keyed usernamecode and ecucode produce two lines, and a key not named here
                    // still adds a line containing only " !".
                    if (checkResult.get(0).get("code").equals("1")) {
                        String errorDetail = "";
                        for (int i = 0; i < checkResult.size(); i++) {
                            String errorKey = checkResult.get(i).get("error_code_key");
                            String errorMsg = "";

                            if ("usernamecode".equals(errorKey))
                                errorMsg = getResources().getString(R.string.arr_username_exists);
                            if ("ecucode".equals(errorKey))
                                errorMsg = getResources().getString(R.string.arr_ecu_id_exists);
                            if ("countrycode".equals(errorKey))
                                errorMsg = getResources().getString(R.string.arr_country_code_error);
                            if ("companycode".equals(errorKey) || "companymatchcode".equals(errorKey))
                                errorMsg = getResources().getString(R.string.arr_company_code_error);
                            if ("unknowcode".equals(errorKey))
                                errorMsg = "resultCode = " + checkResult.get(0).get("resultcode");

                            errorDetail += errorMsg + " !\n";
                        }
                        showAlertText(DiyUserSubmitActivityByEcu.this, errorDetail);

                    } else if (checkResult.get(0).get("code").equals("-1")) {
                        showAlertText(DiyUserSubmitActivityByEcu.this,
                                getResources().getString(R.string.setting_fail) + "."
                                + getResources().getString(R.string.arr_sure_connect_internet));
                    } else {
                        showAlert(DiyUserSubmitActivityByEcu.this, R.string.getting_fail);
                    }
                    break;

                case 2:
                    dismissDialog();
                    okButton.setEnabled(true);
                    // A null submission result only closes the dialog, with no message.
                    if (submitResult == null) break;

                    // Success requires the first entry's resultcode to be "0", compared without
                    // case; an empty list is reported as a connection problem.
                    if (submitResult.size() == 0 || !"0".equalsIgnoreCase(submitResult.get(0).get("resultcode"))) {
                        if (submitResult.isEmpty()) {
                            showAlertText(DiyUserSubmitActivityByEcu.this,
                                    getResources().getString(R.string.setting_fail) + "."
                                    + getResources().getString(R.string.arr_sure_connect_internet));
                            break;
                        }

                        String resultCode = submitResult.get(0).get("resultcode");
                        // Result codes not listed here show no message.
                        switch (resultCode) {
                            case "4":
                                showAlert(DiyUserSubmitActivityByEcu.this, R.string.arr_submit_error);
                                break;
                            case "99":
                                showAlert(DiyUserSubmitActivityByEcu.this, R.string.registerUidTip);
                                break;
                            case "001":
                                showAlert(DiyUserSubmitActivityByEcu.this, R.string.arr_ecu_id_exists);
                                break;
                            case "010":
                            case "011":
                            case "110":
                                showAlert(DiyUserSubmitActivityByEcu.this, R.string.arr_create_error);
                                break;
                            case "100":
                                showAlert(DiyUserSubmitActivityByEcu.this, R.string.arr_username_exists);
                                break;
                            case "101":
                                showAlert(DiyUserSubmitActivityByEcu.this, R.string.arr_username_ecu_id_exists);
                                break;
                        }
                    } else {
                        // After success, the button stays disabled so the same registration cannot
                        // be sent twice. The dialog cannot be cancelled, and its OK opens the
                        // login screen with NEW_TASK and CLEAR_TASK, which removes the existing
                        // activities from the task.
                        okButton.setEnabled(false);
                        new DialogBuilder(DiyUserSubmitActivityByEcu.this)
                                .setMessage(getResources().getString(R.string.arr_diy_success_alert)
                                        + "\n\n" + getResources().getString(R.string.arr_user_name)
                                        + " : " + username)
                                .setMessageColor(R.color.dataText_ecu, false)
                                .setCancelable(false)
                                .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""),
                                        new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setClass(DiyUserSubmitActivityByEcu.this, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .build()
                                .show();
                    }
                    break;

                case 3:
                    dismissDialog();
                    timeZoneText.setText("");
                    // The ECU's time zone is shown only when the reply is non-empty, its result is
                    // not "-1", and it echoes command "01"; otherwise the field stays empty.
                    if (timezoneResult != null && !timezoneResult.isEmpty()
                            && !"-1".equals(timezoneResult.get(0).get("result"))
                            && "01".equals(timezoneResult.get(0).get("command"))) {
                        timeZoneText.setText(timezoneResult.get(0).get("timezone"));
                    }
                    break;

                case 4:
                    // Starts the panel list collapsed, showing only the first visible device.
                    displayedUids.clear();
                    if (!visibleUids.isEmpty()) {
                        displayedUids.add(visibleUids.get(0));
                    }
                    uidAdapter.notifyDataSetChanged();
                    // The time zone query starts only after loading ends, so one progress dialog
                    // covers both steps until message 3 closes it.
                    fetchTimeZones();
                    break;

                default:
                    return false;
            }
            return false;
        }
    });
}
