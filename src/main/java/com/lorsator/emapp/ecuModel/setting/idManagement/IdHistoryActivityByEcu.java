/*
 * Lists stored UID records with a tick box per row, lets the user save the ticked rows through the
 * adapter, and lets the user switch which table of records is shown by picking an ECU id. onCreate
 * sets the layout and then calls initViews, which wires the listeners, loads the full record list
 * and then fills the picker labels through loadEcuIds. uidRecords is handed to the adapter once
 * and afterwards only cleared and refilled in place, each refill followed by the adapter's reset.
 * Picker index 0 is always the check_all label, so option indexes map to table names: 0 gives
 * display_alluid, any other index gives "history" plus that ECU id.
 */
package com.lorsator.emapp.ecuModel.setting.idManagement;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;

import app.ecu.adapter.IdHistoryAdapter;
import app.util2.CommUtils;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import database.UidDatabase;
import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IdHistoryActivityByEcu extends BaseActivityByEcu {

    private TextView ecuIdText;
    private CheckBox checkBoxAll;
    private ListView uidListView;
    private UidDatabase uidRepository;
    private IdHistoryAdapter uidListAdapter;
    /**
     * Records shown by the list; the adapter was built with this list, so it is refilled in place
     * rather than replaced.
     */
    private List<Map<String, Object>> uidRecords = new ArrayList<Map<String, Object>>();
    /**
     * Picker labels: index 0 is the check_all label and the remaining entries are ECU ids, in the
     * order loadEcuIds added them.
     */
    private List<String> ecuIdNames = new ArrayList<String>();

    private void initViews() {
        ecuIdText = findView(R.id.text_ecu_id);
        checkBoxAll = findViewById(R.id.checkbox_all);
        uidListView = findViewById(R.id.uid_list);
        Button okBtn = findViewById(R.id.btn_ok);

        uidRepository = new UidDatabase(this);

        checkBoxAll.setChecked(false);
        uidListAdapter = new IdHistoryAdapter(this, uidRecords, R.layout.id_history_item_by_ecu, null, null);
        uidListView.setAdapter(uidListAdapter);

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // saveSelected returning false leads to the check_any message instead of the
                // success message.
                if (uidListAdapter.saveSelected()) {
                    showToastRes(R.string.setting_success);
                } else {
                    showToastRes(R.string.check_any);
                }
            }
        });

        checkBoxAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkBoxAll.isChecked()) {
                    // Checks every row index from 0 to size-1 in the adapter's state map.
                    for (int i = 0; i < uidRecords.size(); i++) {
                        uidListAdapter.getCheckedStates().put(i, true);
                    }
                } else {
                    for (int i = 0; i < uidRecords.size(); i++) {
                        // Unticking only rewrites entries that are currently true.
                        if (uidListAdapter.getCheckedStates().get(i) == true) {
                            uidListAdapter.getCheckedStates().put(i, false);
                        }
                    }
                }
                // Redraws the rows so their boxes match the changed state map.
                uidListAdapter.notifyDataSetChanged();
            }
        });

        ecuIdText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEcuPicker();
            }
        });

        ecuIdText.setText(R.string.check_all);

        // The first list comes from the same table that picker option 0 selects, so the check_all
        // label set above matches it.
        uidRecords.addAll(uidRepository.queryUids("", "display_alluid"));
        uidListAdapter.reset();

        // Must run before the picker opens, or ecuIdNames would be empty.
        loadEcuIds();
    }

    private void showEcuPicker() {
        OptionsPickerView dialogSelect = new OptionsPickerBuilder(IdHistoryActivityByEcu.this, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int option1, int option2, int option3, View v) {
                uidRecords.clear();
                String tableName;
                // Example: with names [check_all, A1, B2], picking index 2 queries the table
                // "historyB2".
                if (option1 == 0) {
                    tableName = "display_alluid";
                } else {
                    tableName = "history" + ecuIdNames.get(option1);
                }
                uidRecords.addAll(uidRepository.queryUids("", tableName));
                ecuIdText.setText(ecuIdNames.get(option1));
                // A new list starts with nothing ticked, so the master box is cleared to match.
                checkBoxAll.setChecked(false);
                uidListAdapter.reset();
            }
        })
        .setSubmitText(CommUtils.getResStringOrDefault(R.string.ok,""))
        .setCancelText(CommUtils.getResStringOrDefault(R.string.cancel,""))
        .setCancelColor(SkinCompatResources.getColor(this, R.color.dataTag))
        .setBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
        .setTitleBgColor(SkinCompatResources.getColor(this, R.color.card_bg))
        .setTextColorCenter(SkinCompatResources.getColor(this, R.color.dataText_ecu))
        .setTextColorOut(SkinCompatResources.getColor(this, R.color.dataTag))
        .build();

        // A single column of options is set, so only option1 carries a choice.
        dialogSelect.setPicker(ecuIdNames);
        dialogSelect.show();
    }

    public void loadEcuIds() {
        List<Map<String, Object>> list = uidRepository.queryEcuIds();

        ecuIdNames.clear();
        // Added first so picker indexes stay aligned with the table choice in showEcuPicker.
        ecuIdNames.add(getResources().getString(R.string.check_all));

        for (int i = 0; i < list.size(); i++ ){
            // Rows whose ecu_id prints as an empty string are skipped; a null value prints as
            // "null" and is kept.
            if(!String.valueOf(list.get(i).get("ecu_id")).equals("")) {
                ecuIdNames.add(String.valueOf(list.get(i).get("ecu_id")));
            }
        }
    }

    /**
     * Lets code outside this class set the master box.
     */
    public void setCheckBoxAll(Boolean checked) {
        checkBoxAll.setChecked(checked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View decorView = getWindow().getDecorView();
        // Lets the layout extend under the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);

        setContentView(R.layout.activity_id_history_by_ecu);
        initViews();
    }

}
