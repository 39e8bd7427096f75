/*
 * Shows a list of device parameter rows, each a map of string fields, as editable form rows, and
 * writes the user's edits back into those same maps. The flag field picks each row's widget:
 * read-only or editable number field, on/off switch, option picker, hidden row, or an instruction
 * row that opens help text. getView binds rows and attaches listeners; the text watcher, switch
 * listener and picker callback write to the row's value field and mark the activity as having
 * unsaved changes. When the CI, CH or CJ options are changed, hasNoConflicts checks them and
 * undoes the change if more than one is active. toExcelBeans, copyItems and allInRange then read
 * the edited rows back out for the caller.
 */
package app.zallerio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.ZalleRioStorage.ZalleRioActivityByStorage;
import com.lorsator.emapp.apStorage.bean.ZalleRioToExcelBean;

import app.locale.PrefsUtils;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import com.bigkoo.pickerview.view.OptionsPickerView;

import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZalleRioAdapter extends BaseAdapter {
    /**
     * The caller's list is stored as given, so an added instruction row and every edited value
     * appear in that same list.
     */
    private List<Map<String, Object>> profileItems;
    private LayoutInflater inflater;

    private ZalleRioActivityByStorage activity;

    /**
     * Row index whose value field was last touched, or -1. getView puts focus back on this row
     * when the view is rebound.
     */
    private int focusedPosition = -1;
    /**
     * One watcher is shared by all rows. It is moved to whichever field gains focus and is
     * retargeted with setPosition.
     */
    private ValueTextWatcher textWatcher;

    private String defaultSn ="000000000000";

    private List<Map<String, Object>> itemList = new ArrayList<>();
    private List<String> choiceNames = new ArrayList<>();
    private List<String> choiceValues = new ArrayList<>();
    private List<String> choiceKeys = new ArrayList<>();

    private Map<String, String> nameMap = new HashMap<>();
    private Map<String, String> valueMap = new HashMap<>();
    private Map<String, String> unitMap = new HashMap<>();

    /**
     * Static, and replaced with a new map by each constructor. initItems fills it with false for
     * every switch row (flag 4).
     */
    private static HashMap<Integer, Boolean> checkedItems;//Switch开关对应的布尔值
    private static List<Map<String, Object>> sharedItems = new ArrayList<>();

    private boolean isChinese = false;

    /**
     * Text is shown in Chinese when the stored language preference is exactly zh_CN.
     */
    public ZalleRioAdapter(ZalleRioActivityByStorage activity, List<Map<String, Object>> items, int layoutId, String[] names, int[] values) {
        inflater = LayoutInflater.from(activity);

        this.activity = activity;
        profileItems = items;
        checkedItems = new HashMap<>();

        String language = PrefsUtils.getString("language");
        if ("zh_CN".equals(language)) {
            isChinese = true;
        } else {
            isChinese = false; // 其他语言
        }

        initItems();
    }

    /**
     * Adds the help row, then marks all switch rows unchecked. hasInstructionRow keeps refresh
     * from adding the help row a second time.
     */
    private void initItems() {
        if (profileItems.size() > 0 && !hasInstructionRow()) {
            // Only the first row's tyCode is checked. For 44, 45 or 47 a row with flag 999999 is
            // appended at the end. Its value 1 lies within its min 0 and max 99, so allInRange
            // still passes.
            if ("44".equals(profileItems.get(0).get("tyCode")) || "45".equals(profileItems.get(0).get("tyCode"))
                    || "47".equals(profileItems.get(0).get("tyCode"))) {
                Map<String, Object> tmpMap = new HashMap<>();
                tmpMap.put("ty","");
                tmpMap.put("name", CommUtils.getResString(R.string.grid_profile_instruction));
                tmpMap.put("value","1");
                tmpMap.put("unit","");
                tmpMap.put("min","0");
                tmpMap.put("max", "99");
                tmpMap.put("flag","999999");
                tmpMap.put("code", "");
                tmpMap.put("tyCode", profileItems.get(0).get("tyCode")); // 添加 tyCode 字段
                tmpMap.put("translateCN",CommUtils.getResString(R.string.grid_profile_instruction));
                tmpMap.put("translateEN",CommUtils.getResString(R.string.grid_profile_instruction));
                tmpMap.put("custom","");

                profileItems.add(tmpMap);
            }
        }

        // Keys are list indices, so the map must be rebuilt whenever rows are added or removed.
        for (int i = 0 ; i < profileItems.size() ; i++){
            if (String.valueOf(profileItems.get(i).get("flag")).equalsIgnoreCase("4")){
                getCheckedMap().put(i,false);
            }
        }
    }

    /**
     * Looks for the help row by its flag 999999, compared as text.
     */
    private boolean hasInstructionRow() {
        for (Map<String, Object> map : profileItems) {
            if ("999999".equals(String.valueOf(map.get("flag")))) {
                return true;
            }
        }
        return false;
    }

    // 判断 CI、CH 和 CJ 三个参数是否有多于一个被启用
    private boolean hasNoConflicts() {
        // Counts active options and stops as soon as a second one is found. With none or one
        // active it returns true.
        int count = 0;
        for (Map<String, Object> map : profileItems) {
            String code = String.valueOf(map.get("code"));
            // CI is active when its value equals the first comma-separated entry of custom. That
            // entry is also the value the switch stores when turned on. With custom "1,0" and
            // value 1, count becomes 1.
            if(code.equalsIgnoreCase("CI")) {
                double icValue = Double.parseDouble(String.valueOf(map.get("value")));
                double icDisabledValue = Double.parseDouble(String.valueOf(map.get("custom")).split(",")[0]);
                if (icValue == icDisabledValue) {
                    count++;
                }
            } else if(code.equalsIgnoreCase("CJ")) {
                String tmpStr = String.valueOf(map.get("custom"));
                List<Map<String, String>> tmpSpinner = new ArrayList<>();
                tmpSpinner = ParseUtils.parseStringMapList(tmpStr);
                // CJ and CH are active when their value differs from the first option in custom.
                // If that option's value is unreadable, the fallback -1 is used.
                double cjValue = Double.parseDouble(String.valueOf(map.get("value")));
                double cjDisabledValue = Double.parseDouble(ParseUtils.toPlainNumberStringOr(tmpSpinner.get(0).get("value"), "-1"));
                if (cjValue != cjDisabledValue) {
                    count++;
                }
            } else if(code.equalsIgnoreCase("CH")) {
                String tmpStr = String.valueOf(map.get("custom"));
                List<Map<String, String>> tmpSpinner = new ArrayList<>();
                tmpSpinner = ParseUtils.parseStringMapList(tmpStr);
                double chValue = Double.parseDouble(String.valueOf(map.get("value")));
                double chDisabledValue = Double.parseDouble(ParseUtils.toPlainNumberStringOr(tmpSpinner.get(0).get("value"), "-1"));
                if (chValue != chDisabledValue) {
                    count++;
                }
            }
            // The check runs after each row, so it can return false before rows further down are
            // read.
            if (count > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Caches the looked-up child views of one recycled row so rebinding skips findViewById.
     */
    private class ViewHolder {
        LinearLayout itemLayout;
        LinearLayout detailLayout;
        TextView eifsText;
        TextView nameText;
        EditText valueEdit;
        TextView unitText;
        TextView rangeText;
        TextView spinner;
        /**
         * The picker's original background, saved when the view is inflated. A flag 8 row uses it
         * to undo the transparent background a flag 7 row may have left on the recycled view.
         */
        Drawable spinnerBackground;
        Switch checkSwitch;
        View divider;
    }

    @Override
    public int getCount() {
        return profileItems.size();
    }

    @Override
    public Object getItem(int position) {
        return profileItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.grid_profile_item,null);

            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_item);
            holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_eifs);
            holder.eifsText = (TextView) convertView.findViewById(R.id.textview_eifs);
            holder.nameText = (TextView) convertView.findViewById(R.id.textview_name);
            holder.valueEdit = (EditText) convertView.findViewById(R.id.edittext_value);

            holder.unitText = (TextView) convertView.findViewById(R.id.edittext_unit);
            holder.rangeText = (TextView) convertView.findViewById(R.id.textview_range);
            holder.spinner = (TextView) convertView.findViewById(R.id.item_spinner);
            holder.spinnerBackground = holder.spinner.getBackground();
            holder.checkSwitch = (Switch) convertView.findViewById(R.id.item_check);
            holder.divider = convertView.findViewById(R.id.view_divider);

            // On finger lift, records which row's field was touched, read from the tag set for
            // flag 0 and 1 rows. Returning false lets the field still get focus and the touch.
            holder.valueEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP ) {
                        focusedPosition = (Integer) v.getTag();
                    }
                    return false;
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //单位的值form: A（1~99）
        String unitText = String.valueOf(profileItems.get(position).get("unit"));
        String unit;
        String range;
        // Splits a unit string such as "V(0~300)" into unit "V" and range "0~300". Strings of
        // three characters or fewer get unit "s" and no range.
        if (unitText.length() > 3){
            unit = unitText.substring(0,unitText.lastIndexOf("("));
            range = unitText.substring(unitText.indexOf("(")+1,unitText.lastIndexOf(")"));
        }else{
            unit = "s";
            range = "";
        }

        // Flag 9 hides both parts of the row. Flag 999999 shows only the help text. All other
        // flags show only the parameter part.
        if (String.valueOf(profileItems.get(position).get("flag")).equals("9")) { //隐藏flag等于9的参数项
            holder.detailLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.GONE);
        }else if(String.valueOf(profileItems.get(position).get("flag")).equals("999999")){ //显示flag等于999999的EIFS图标
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.eifsText.setText(String.valueOf(profileItems.get(position).get("name")));
            holder.eifsText.setOnClickListener(new InstructionClickListener(position));
        } else {
            holder.detailLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.eifsText.setText("");
        }

        // The divider is left out under the last row.
        if (position == profileItems.size() - 1){
            holder.divider.setVisibility(View.GONE);
        }else{
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Chinese names are used when the app area is CN or the language preference is zh_CN,
        // otherwise English names.
        if ("CN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea()) || isChinese){
            holder.nameText.setText(String.valueOf(profileItems.get(position).get("translateCN")));
        }else{
            holder.nameText.setText(String.valueOf(profileItems.get(position).get("translateEN")));
        }

        // Clears any power-factor icon a recycled view kept from another row. Only CJ choice rows
        // set it again below.
        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.unitText.setText(unit);
        holder.rangeText.setText(range);

        // flag:0：灰色的输入框，即不可编辑的输入框
        if (String.valueOf(profileItems.get(position).get("flag")).equals("0")) {
            holder.valueEdit.setTag(Integer.valueOf(position));
            holder.checkSwitch.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.VISIBLE);
            holder.valueEdit.setVisibility(View.VISIBLE);
            holder.rangeText.setVisibility(View.VISIBLE);
            holder.valueEdit.setEnabled(false);
            holder.valueEdit.setTextColor(SkinCompatResources.getColor(activity,R.color.gray_ecu));
        }


        //flag=1表示有输入框
        if (String.valueOf(profileItems.get(position).get("flag")).equals("1")) {
            holder.valueEdit.setTag(Integer.valueOf(position));
            holder.checkSwitch.setVisibility(View.GONE);
            holder.spinner.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.VISIBLE);
            holder.valueEdit.setVisibility(View.VISIBLE);
            holder.rangeText.setVisibility(View.VISIBLE);
            holder.valueEdit.setEnabled(true);
            holder.valueEdit.setTextColor(SkinCompatResources.getColor(activity,R.color.dataText_ecu));
        }

        // custom holds "onValue,offValue". A value equal to offValue unchecks the switch. Any
        // other value is rewritten to onValue and checked. With custom "1,0", a value of 5 becomes
        // "1".
        if (String.valueOf(profileItems.get(position).get("flag")).equals("4")) { // 开关
            holder.checkSwitch.setVisibility(View.VISIBLE);
            holder.spinner.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.valueEdit.setVisibility(View.GONE);
            holder.rangeText.setVisibility(View.GONE);

            holder.checkSwitch.setTag(Integer.valueOf(position));
            String[] tmpCheckData = String.valueOf(profileItems.get(position).get("custom")).split(",");
            // setChecked here can still fire the listener left from the view's previous bind. The
            // tag set just above makes that listener read this row.
            if (Double.parseDouble(tmpCheckData[1]) == Double.parseDouble(ParseUtils.toPlainNumberStringOr(profileItems.get(position).get("value"), "1209"))) {
                holder.checkSwitch.setChecked(false);
            } else {
                if (Double.parseDouble(tmpCheckData[0]) != Double.parseDouble(ParseUtils.toPlainNumberStringOr(profileItems.get(position).get("value"), "1209"))) {
                    profileItems.get(position).put("value", tmpCheckData[0]);
                }
                holder.checkSwitch.setChecked(true);
            }
        }

        // Flag 7 shows the option as centred, disabled text. Flag 8 restores the clickable
        // background and start alignment.
        if(String.valueOf(profileItems.get(position).get("flag")).equals("7")){//不可点击、居中的选择框
            holder.spinner.setEnabled(false);
            holder.spinner.setBackgroundResource(R.color.transparent);
            holder.spinner.setGravity(Gravity.CENTER);
        }
        if(String.valueOf(profileItems.get(position).get("flag")).equals("8")){//左对齐的选择框
            holder.spinner.setEnabled(true);
            holder.spinner.setBackground(holder.spinnerBackground);
            holder.spinner.setGravity(Gravity.START);
        }
        if (String.valueOf(profileItems.get(position).get("flag")).equals("8") ||//flag=7和8表示选择框
                String.valueOf(profileItems.get(position).get("flag")).equals("7")){
            holder.spinner.setVisibility(View.VISIBLE);
            holder.checkSwitch.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.valueEdit.setVisibility(View.GONE);
            holder.rangeText.setVisibility(View.GONE);

            String custom = String.valueOf(profileItems.get(position).get("custom"));
            List<Map<String,String>> choiceList = new ArrayList<>();
            choiceList = ParseUtils.parseStringMapList(custom);
            String name = "";
            holder.spinner.setText(name);
            // Options are matched by numeric value, so "1" and "1.0" match. An option named Close
            // is shown as the localized close string.
            for (Map<String,String> map : choiceList) {
                // When no option matches the value, the choice text stays empty on this bind.
                if(ParseUtils.parseDoubleSafe(String.valueOf(profileItems.get(position).get("value")))
                        == ParseUtils.parseDoubleSafe(map.get("value"))){
                    name = map.get("name");
                    if ("Close".equalsIgnoreCase(name)){
                        name = CommUtils.getResStringOrDefault(R.string.ecu_close, "");
                    }
                    holder.spinner.setText(name);
                    break;
                }
            }
            // For CJ, the chosen option name sets the icon to the right of the parameter name.
            if (String.valueOf(profileItems.get(position).get("code")).equalsIgnoreCase("CJ")){
                if ("0.9PF".equalsIgnoreCase(name)){
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf90,0);
                }else if ("0.95PF".equalsIgnoreCase(name)){
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf95,0);
                }else if (CommUtils.getResStringOrDefault(R.string.ecu_close, "").equalsIgnoreCase(name)){
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0 ,0);
                }
            }
        }

        // Attaches the shared watcher to the focused field, points it at this row, and removes it
        // on focus loss. This keeps typing from writing into another row's map.
        holder.valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                if(textWatcher==null){
                    textWatcher = new ValueTextWatcher();
                }
                if (hasFocus) {
                    editText.addTextChangedListener(textWatcher);
                    textWatcher.setPosition(position);
                } else {
                    editText.removeTextChangedListener(textWatcher);
                }
            }
        });

        // Clears focus first so a recycled view does not keep focus meant for another row. Then
        // focus goes back only to the last touched row.
        holder.valueEdit.clearFocus();
        if (focusedPosition != -1 && focusedPosition == position) {
            holder.valueEdit.requestFocus();
        }

        // If this field has focus, the watcher is already attached. Setting the stored value again
        // leaves it unchanged and does not mark changes, since the numbers are equal.
        holder.valueEdit.setText(String.valueOf(profileItems.get(position).get("value")));
        holder.valueEdit.setSelection(holder.valueEdit.getText().length());
        // A new listener is attached after the switch state is set above. The switch listener
        // writes only on a user press, so bind-time state changes keep the row's value.
        holder.checkSwitch.setOnCheckedChangeListener(new CheckedChangeListener());
        holder.nameText.setOnClickListener(new InstructionClickListener(position));
        holder.spinner.setOnClickListener(new ChoiceClickListener(position,holder.spinner,holder.nameText));

        // Any touch on a switch or picker marks changes as unsaved, even if no value changes
        // afterward.
        holder.checkSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.setHasUnsavedChanges(true);
                return false;
            }
        });

        holder.spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.setHasUnsavedChanges(true);
                return false;
            }
        });

        return convertView;
    }

    //指示图点击监听
    private class InstructionClickListener implements View.OnClickListener{
        private int position;

        private InstructionClickListener(int position){
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // For CJ, value 1 or 3 shows the 0.9 power-factor picture and 2 shows the 0.95 one.
            // Other values show nothing.
            if (String.valueOf(profileItems.get(position).get("code")).equalsIgnoreCase("CJ")){

                double code = Double.parseDouble(String.valueOf(profileItems.get(position).get("value")));

                if(code == 1 || code == 3 ){
                    showPictureDialog(R.drawable.pf90);

                }else if(code == 2){
                    showPictureDialog(R.drawable.pf95);
                }
            }

            // EIFS 图表指示图
            if("999999".equals(profileItems.get(position).get("flag"))) {

                // Reads the text asset named after the row's tyCode. For tyCode 44 that is
                // zalleRioInstruction44.txt.
                String tmp = ParseUtils.readAssetTextWithLineBreaks("ecuModel/zalleRioInstruction" + profileItems.get(position).get("tyCode") + ".txt");
                // The dialog can only be closed with its OK button.
                new DialogBuilder(activity).setMessage(tmp).setCancelable(Boolean.FALSE)
                        .setPositiveButton(CommUtils.getResString(R.string.ok), null).create().show();
            }
        }
    }

    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // The value is saved before anything is written so the conflict dialog can restore it.
            final String oldValue = String.valueOf(profileItems.get((Integer) buttonView.getTag()).get("value"));
            String[] checkValue = String.valueOf(profileItems.get((Integer) buttonView.getTag()).get("custom")).split(",");

            // 只有用户手动点击时才修改值
            if (buttonView.isPressed()) {
                profileItems.get((Integer) buttonView.getTag()).put("value", isChecked ? checkValue[0] : checkValue[1]);
            }

            try {
                // 如果用户选中了CI,判断CI,CH和CJ三个参数是否同时被选中
                if (isChecked && profileItems.get((Integer) buttonView.getTag()).get("code").toString().equalsIgnoreCase("CI")) {
                    if (!hasNoConflicts()) {
                        new AlertDialog.Builder(activity).setCancelable(false)
                                .setMessage("\"" + CommUtils.getResString(R.string.protection60_CI) + "\" "
                                        + CommUtils.getResString(R.string.ecu_and) + "\" "
                                        + CommUtils.getResString(R.string.protection60_CH) + "\" "
                                        + CommUtils.getResString(R.string.ecu_and) + "\" "
                                        + CommUtils.getResString(R.string.protection60_CJ) + "\" "
                                        + CommUtils.getResString(R.string.not_enable_at_the_same_time))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unchecking here calls this listener again with no press,
                                        // which skips the write. The next line then restores the
                                        // earlier value.
                                        buttonView.setChecked(false);
                                        profileItems.get((Integer) buttonView.getTag()).put("value", oldValue);
                                    }
                                })
                                .show();
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
    }

    /**
     * 指标选择监听器
     */
    private class ChoiceClickListener implements View.OnClickListener {

        private int position;
        private TextView valueView;
        private TextView nameView;

        public ChoiceClickListener(int position, TextView valueView, TextView nameView) {
            this.position = position;
            this.valueView = valueView;
            this.nameView = nameView;
        }

        @Override
        public void onClick(View v) {
            // Reads the option list fresh from custom on each click, so it matches the row's
            // current data.
            List<String> optionNames = new ArrayList<>();
            String custom = String.valueOf(profileItems.get(position).get("custom"));
            List<Map<String,String>> data = new ArrayList<>();
            data = ParseUtils.parseStringMapList(custom);
            for (Map<String, String> stringMap : data) {
                optionNames.add(stringMap.get("name"));
            }
            // The current value is captured before the picker opens so a conflicting choice can be
            // undone.
            String value = String.valueOf(profileItems.get(position).get("value"));
            showChoiceDialog(data, position, optionNames, valueView, nameView, value);
        }

    }

    // 显示指示图片对话框
    private void showPictureDialog(int imageResId) {
        Dialog dialog = new Dialog(activity, 0);
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable drawable = activity.getResources().getDrawable(imageResId);
        // The picture is drawn as the dialog window's background, not as a child view.
        dialog.getWindow().setBackgroundDrawable(drawable);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // Size is applied after show. Width is 90% and height 80% of screen width, so a 1080 px
        // wide screen gives a 972 by 864 dialog.
        WindowManager m = activity.getWindowManager();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = (displayMetrics.widthPixels);
        params.width = width * 9 / 10;
        params.height = width * 4 / 5;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * 显示选项选择器
     *
     * @param position 位置
     * @param valueView 显示选中项的TextView
     * @param nameView 参数名称的TextView
     */
    private void showChoiceDialog(List<Map<String, String>> data, final int position, final List<String> names, final TextView valueView, final TextView nameView, final String value) {

        // The picker has a single level, so only options1 is used, as an index into names and
        // data, which share order.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                valueView.setText("Close".equalsIgnoreCase(names.get(options1)) ? CommUtils.getResStringOrDefault(R.string.ecu_close, "") : names.get(options1));
                if ("0.9PF".equalsIgnoreCase(names.get(options1))){
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf90,0);
                }else if ("0.95PF".equalsIgnoreCase(names.get(options1))){
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf95,0);
                }else if ("Close".equalsIgnoreCase(names.get(options1))){
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
                }
                // Stores the option's own value string, not its displayed name.
                profileItems.get(position).put("value", data.get(options1).get("value"));
                if (String.valueOf(profileItems.get(position).get("code")).equalsIgnoreCase("CJ")
                        || String.valueOf(profileItems.get(position).get("code")).equalsIgnoreCase("CH")) {
                    // Runs after the value is stored, so the new choice is part of the count.
                    if (!hasNoConflicts()) {
                        new AlertDialog.Builder(activity).setCancelable(false)
                                .setMessage("\"" + CommUtils.getResString(R.string.protection60_CI) + "\" "
                                        + CommUtils.getResString(R.string.ecu_and) + "\" "
                                        + CommUtils.getResString(R.string.protection60_CH) + "\" "
                                        + CommUtils.getResString(R.string.ecu_and) + "\" "
                                        + CommUtils.getResString(R.string.protection60_CJ) + "\" "
                                        + CommUtils.getResString(R.string.not_enable_at_the_same_time))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finds the option for the value held before the picker
                                        // opened. If none matches, the first option's name is used
                                        // for the text and icon.
                                        String name = data.get(0).get("name");
                                        for (Map<String, String> option : data) {
                                            if (ParseUtils.parseDoubleSafe(value) == ParseUtils.parseDoubleSafe(option.get("value"))) {
                                                name = option.get("name");
                                                break;
                                            }
                                        }
                                        // Restores the icon for the earlier option: 0.9PF, 0.95PF,
                                        // or none.
                                        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, "0.9PF".equalsIgnoreCase(name) ? R.mipmap.pf90 : "0.95PF".equalsIgnoreCase(name) ? R.mipmap.pf95 : 0,0);
                                        if ("Close".equalsIgnoreCase(name)) {
                                            name = CommUtils.getResStringOrDefault(R.string.ecu_close, "");
                                        }
                                        valueView.setText(name);
                                        // Puts back the exact value string held before the picker
                                        // opened.
                                        profileItems.get(position).put("value", value);
                                    }
                                })
                                .show();
                    }
                }
            }
        }).setSubmitText(CommUtils.getResString(R.string.ok))//确认按钮文字
                .setCancelText(CommUtils.getResString(R.string.cancel))//取消按钮文字
                .build();

        pvOptions.setPicker(names);
        pvOptions.show();
    }

    /**
     * Builds export rows of localized name and value. Help and hidden rows (flag 999999 or 9) are
     * left out.
     */
    public List<ZalleRioToExcelBean> toExcelBeans() {
        List<ZalleRioToExcelBean> beans = new ArrayList<>();
        for (int i = 0; i < profileItems.size(); i++) {
            // Flags are compared as text, so a numeric flag object still matches.
            if ("999999".equalsIgnoreCase(String.valueOf(profileItems.get(i).get("flag"))) || "9".equalsIgnoreCase(String.valueOf(profileItems.get(i).get("flag")))){
                continue;
            }
            Map<String,Object> map = new HashMap<>();
            String name = "";
            if ("CN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea()) || isChinese) {
                name = String.valueOf(profileItems.get(i).get("translateCN"));
            }else{
                name = String.valueOf(profileItems.get(i).get("translateEN"));
            }
            map.put("parameterName", name);
            map.put("parameterValue", profileItems.get(i).get("value"));
            beans.add(new ZalleRioToExcelBean(name, String.valueOf(profileItems.get(i).get("value"))));
        }

        return beans;
    }

    /**
     * Exposes the static switch-state map that initItems fills.
     */
    public HashMap<Integer,Boolean> getCheckedMap() {
        return checkedItems;
    }

    /**
     * Copies each row except the help row into a new map with only eight keys. tyCode,
     * translations and custom are not copied.
     */
    public List<Map<String, Object>>copyItems(){
        List<Map<String,Object>> returnList = new ArrayList<>();
        for (int i = 0; i < profileItems.size(); i++) {
            if(profileItems.get(i).get("flag").equals("999999")){
                continue;}
            Map<String,Object> oMap = new HashMap<>();
            oMap.put("ty",profileItems.get(i).get("ty"));
            oMap.put("name",profileItems.get(i).get("name"));
            oMap.put("value",profileItems.get(i).get("value"));
            oMap.put("unit",profileItems.get(i).get("unit"));
            oMap.put("min",profileItems.get(i).get("min"));
            oMap.put("max",profileItems.get(i).get("max"));
            oMap.put("flag",profileItems.get(i).get("flag"));
            oMap.put("code",profileItems.get(i).get("code"));
            returnList.add(oMap);
        }
        return returnList;
    }

    /**
     * Checks every row, the help row included, against its inclusive min and max. Returns false at
     * the first row outside its range and true for an empty list.
     */
    public boolean allInRange() {
        for (int i = 0; i < profileItems.size(); i++) {
            double value = Double.parseDouble(String.valueOf(profileItems.get(i).get("value")));
            double max = Double.parseDouble(String.valueOf(profileItems.get(i).get("max")));
            double min = Double.parseDouble(String.valueOf(profileItems.get(i).get("min")));
            if (min > value || value > max) {
                return false;
            }
        }
        return true;
    }

    //更新值
    public void refresh() {
        initItems();
        notifyDataSetChanged();
    }

    /**
     * Writes typed text into the value field of whichever row the focus listener last set.
     */
    class ValueTextWatcher implements TextWatcher {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // 不需要处理
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 不需要处理
        }


        @Override
        public void afterTextChanged(Editable s) {
            String content = s.toString();
            // 限制输入框最多只能输入两位小数
            if (content.contains(".")) {
                int index = content.indexOf(".");
                if (content.length() - index - 1 > 2) {
                    s.delete(index + 3, index + 4);
                }
            }

            // Empty text or a lone "." counts as a change. Otherwise the change flag is set only
            // when the number differs from the stored one.
            if(s.toString().isEmpty() || s.toString().equals(".")
                || Double.parseDouble(s.toString()) != Double.parseDouble(String.valueOf(profileItems.get(position).get("value")))) {
                activity.setHasUnsavedChanges(true);
            }

            String value = s.toString();
            // Cleared input is stored as "0", so range checks and the conflict check still find a
            // number.
            if (value.isEmpty()) {
                profileItems.get(position).put("value", "0");
            } else {
                profileItems.get(position).put("value", value);
            }
        }
    }

}
