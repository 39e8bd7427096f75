/*
 * Backs a settings list in which each row is a string-keyed map whose "flag" picks the editor it
 * shows: a disabled or editable number field, an on/off switch, a read-only or tappable option
 * list, a hidden row, or an instruction link. User edits are written straight back into the shared
 * item maps by a single text watcher, the switch listener and the option picker. Each of these
 * changes calls back into the activity to mark the settings as changed. Enabling CI, or picking a
 * CJ or CH option, is checked against a rule that at most one of the three may be active; on a
 * conflict an undo dialog appears. The activity then reads the edited rows back through the range
 * check, the save copy and the export list.
 */
package zallerio.adapter;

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
import com.lorsator.emapp.apStorage.bean.ZalleRioToExcelBean;
import com.lorsator.emapp.ecuModel.setting.zalleRio.ZalleRioActivityByEcu;

import app.locale.PrefsUtils;

import app.util2.CommUtils;
import app.util2.DialogBuilder;
import app.util2.ParseUtils;
import skin.support.content.res.SkinCompatResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

public class ZalleRioAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;  //继承list控件的数据封装列表

    private List<Map<String, Object>> newTVItems = new ArrayList<>();
    private LayoutInflater inflater;
    private ZalleRioActivityByEcu activity;
    private static List<Map<String, Object>> items0 = new ArrayList<>();
    private ValueWatcher valueWatcher;
    /**
     * Row position of the last number field the user tapped; -1 means none yet. getView uses it to
     * give focus back to that field after rows are rebound.
     */
    private int currentposition = -1;
    private String cusStr = "000000000000";
    /**
     * Filled by initItems with false for every switch row (flag "4"), keyed by position. Each new
     * adapter replaces it with a fresh map.
     */
    private static HashMap<Integer, Boolean> isChecked;
    private List<String> stringList = new ArrayList<>();
    private List<String> titleList = new ArrayList<>();
    private List<String> paramsList = new ArrayList<>();
    private Map<String, String> translateMap = new HashMap<>();
    private Map<String, String> valueMap = new HashMap<>();
    private Map<String, String> paramsMap = new HashMap<>();
    /**
     * Set once in the constructor from the stored "language" preference. Together with the app
     * area, it decides whether names come from translateCN or translateEN.
     */
    private boolean isChinese = false;
    //通过构造函数，在创建本类对象时就把相关数据传入
    public ZalleRioAdapter(ZalleRioActivityByEcu context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
        inflater = LayoutInflater.from(context);//从上下文中实例化
        activity = context;//赋值全局容器
        items = data;//赋值全局数据列表
        isChecked = new HashMap<>();//冲突勾选框状态保存
        // The preference is read only here, so a language change takes effect only when a new
        // adapter is built.
        String defaultLanguage = PrefsUtils.getString("language");
        if ("zh_CN".equals(defaultLanguage)) {
            isChinese = true;
        } else {
            isChinese = false;
        }
        initItems();//填充列表数据
    }

    private void initItems() {
        // An instruction row is appended only when the first row's tyCode is 44, 45 or 47. It is
        // also skipped when the last row already has flag "999999", which keeps refresh from
        // adding a second one.
        if (items.size() > 0 && ("44".equals(items.get(0).get("tyCode")) || "45".equals(items.get(0).get("tyCode")) || "47".equals(items.get(0).get("tyCode")))
                && !"999999".equals(String.valueOf(items.get(items.size() - 1).get("flag")))) {
            // The instruction row uses min 0, max 99 and value 1, so isAllInRange accepts it. Its
            // flag "999999" is how every other method recognises it and skips it.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("ty", "");
            map.put("name", activity.getResources().getString(R.string.grid_profile_instruction));
            map.put("value", "1");
            map.put("unit", "");
            map.put("min", "0");
            map.put("max", "99");
            map.put("flag", "999999");
            map.put("code", "");
            map.put("tyCode", items.get(0).get("tyCode"));
            map.put("translateCN", activity.getResources().getString(R.string.grid_profile_instruction));
            map.put("translateEN", activity.getResources().getString(R.string.grid_profile_instruction));
            map.put("custom", "");
            items.add(map);
        }
        // Switch rows are found by position. If a row is later inserted or removed, refresh has to
        // run so the keys still line up.
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).get("flag")).equalsIgnoreCase("4")) {
                getIsChecked().put(i, false);
            }
        }
    }

    //用于列控件显示条目
    @Override
    public int getCount() {
        return items.size();
    }

    //用于列控件显示条目
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }
    //用于列控件显示条目
    @Override
    public long getItemId(int i) {
        return i;
    }

    //自定义的ViewHolder，将在滚动时降低资源消耗和内存溢出
    private class ViewHolder {
        LinearLayout itemLayout,eifsLayout;
        TextView nameText,eifsText;
        EditText valueEdit;
        TextView unitText;
        TextView rangeText;
        TextView spinnerText;
        Drawable spinnerBackground;
        Switch checkSwitch;
        View divider;
    }

    // 动态生成item
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every branch below has to set each view's visibility, enabled
        // state and listeners again. A value left over from the row that used this view before
        // would otherwise still show.
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = LayoutInflater. from(activity);
            convertView = inflater.inflate(R.layout.grid_profile_item, null);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_item);
            holder.eifsLayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_eifs);
            holder.eifsText = (TextView) convertView.findViewById(R.id.textview_eifs);
            holder.nameText = (TextView) convertView.findViewById(R.id.textview_name);
            holder.valueEdit = (EditText) convertView.findViewById(R.id.edittext_value);
            holder.unitText = (TextView) convertView.findViewById(R.id.edittext_unit);
            holder.rangeText = (TextView) convertView.findViewById(R.id.textview_range);
            holder.spinnerText = (TextView) convertView.findViewById(R.id.item_spinner);
            // The original spinner background is kept so a flag "8" row can get it back after the
            // same view served a flag "7" row, which clears it.
            holder.spinnerBackground = holder.spinnerText.getBackground();
            holder.checkSwitch = (Switch) convertView.findViewById(R.id.item_check);
            holder.divider = convertView.findViewById(R.id.view_divider);
            holder.valueEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The position is read from the tag on ACTION_UP. Returning false lets the
                    // field still take focus and show the keyboard as usual.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        //由于一个list界面中的editText只有一个是焦点对象，因此将最新点击的position存在全局变量中
                        currentposition = (Integer) v.getTag();
                    }
                    return false;
                }
            });
            //convertView数据绑定
            convertView.setTag(holder);
        } else {//convertView存在时
            //对应的将holder读取出来
            holder = (ViewHolder) convertView.getTag();
        }

        // A unit such as "V(0-300)" splits into "V" for the unit label and "0-300" for the range
        // label. A unit of three characters or fewer keeps the default "s" and an empty range.
        String unit = String.valueOf(items.get(position).get("unit"));
        String unitStr = "s";
        String unitRange = "";
        // Units longer than three characters are expected to contain both brackets, since
        // substring is cut at "(" and ")".
        if(unit.length() > 3){
            unitStr = unit.substring(0, unit.lastIndexOf("("));
            unitRange = unit.substring(unit.indexOf("(")+1 , unit.lastIndexOf(")"));
        }

        // Flag "9" hides the whole row. Flag "999999" shows only the instruction link text. Every
        // other flag shows the normal editor row.
        if (String.valueOf(items.get(position).get("flag")).equals("9")){
            holder.eifsLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.GONE);
        } else if (String.valueOf(items.get(position).get("flag")).equals("999999")){
            holder.eifsLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.eifsText.setText(String.valueOf(items.get(position).get("name")));
            holder.eifsText.setOnClickListener(new InstructionClickListener(position));
        } else {//正常显示
            holder.eifsLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.eifsText.setText("");
        }
        // The last row has no divider under it.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Chinese names are used when the app area is CN or the stored language is zh_CN; in all
        // other cases the English translation is shown.
        if ("CN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea()) || isChinese) {
            holder.nameText.setText(String.valueOf(items.get(position).get("translateCN")));
        }else {
            holder.nameText.setText(String.valueOf(items.get(position).get("translateEN")));
        }
        // Any PF icon left on the name from a recycled CJ row is cleared here. It is set again
        // below only when this row needs one.
        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

        holder.unitText.setText(unitStr);
        holder.rangeText.setText(unitRange);

        if (String.valueOf(items.get(position).get("flag")).equals("0")) {//不可用
            // The tag is what the touch listener reads to record currentposition. Only flags "0"
            // and "1" show the number field, so only they set it.
            holder.valueEdit.setTag(position);        //valueEdit.setTag()标记
            holder.checkSwitch.setVisibility(View.GONE);
            holder.spinnerText.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.VISIBLE);
            holder.valueEdit.setVisibility(View.VISIBLE);
            holder.rangeText.setVisibility(View.VISIBLE);
            holder.valueEdit.setEnabled(false);
            holder.valueEdit.setTextColor(SkinCompatResources.getColor(activity, R.color.gray_ecu));
        }
        if (String.valueOf(items.get(position).get("flag")).equals("1")) {//可用
            holder.valueEdit.setTag(position);
            holder.checkSwitch.setVisibility(View.GONE);
            holder.spinnerText.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.VISIBLE);
            holder.valueEdit.setVisibility(View.VISIBLE);
            holder.rangeText.setVisibility(View.VISIBLE);
            holder.valueEdit.setEnabled(true);
            holder.valueEdit.setTextColor(SkinCompatResources.getColor(activity, R.color.dataText_ecu));
        }
        if (String.valueOf(items.get(position).get("flag")).equals("4")) {//开关
            holder.checkSwitch.setVisibility(View.VISIBLE);
            holder.spinnerText.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.valueEdit.setVisibility(View.GONE);
            holder.rangeText.setVisibility(View.GONE);
            holder.checkSwitch.setTag(position);
            //如果custom的0，1这两个值对应的是启用和开关，并且item的value值和0，1对应都不符合，则给item的value值重写为0
            String customStr = String.valueOf(items.get(position).get("custom"));
            String[] customs = customStr.split(",");//根据”，“分割
            // The switch reads as off only when the value equals the second entry. Any other value
            // counts as on and is made to match the first entry.
            if (Double.parseDouble(customs[1]) == Double.parseDouble(ParseUtils.toPlainNumberStringOr(items.get(position).get("value"), "1209"))) {
                // setChecked here may reach the listener left over from an earlier binding. That
                // listener writes a value only when the switch is pressed, so binding does not
                // change the data.
                holder.checkSwitch.setChecked(false);
            } else {
                if (Double.parseDouble(customs[0]) != Double.parseDouble(ParseUtils.toPlainNumberStringOr(items.get(position).get("value"), "1209"))) {
                    items.get(position).put("value", customs[0]);
                }
                holder.checkSwitch.setChecked(true);
            }
        }

        // Flag "7" shows the chosen option as plain centred text that can't be tapped. Flag "8" is
        // a tappable field with its normal background.
        if (String.valueOf(items.get(position).get("flag")).equals("7")) {
            holder.spinnerText.setEnabled(false);
            holder.spinnerText.setBackgroundResource(R.color.transparent);
            holder.spinnerText.setGravity(Gravity.CENTER);
        }
        if (String.valueOf(items.get(position).get("flag")).equals("8")) {
            holder.spinnerText.setEnabled(true);
            holder.spinnerText.setBackground(holder.spinnerBackground);
            holder.spinnerText.setGravity(Gravity.START);
        }

        if(String.valueOf(items.get(position).get("flag")).equals("8") || String.valueOf(items.get(position).get("flag")).equals("7")){//选项
            holder.spinnerText.setVisibility(View.VISIBLE);
            holder.checkSwitch.setVisibility(View.GONE);
            holder.unitText.setVisibility(View.GONE);
            holder.valueEdit.setVisibility(View.GONE);
            holder.rangeText.setVisibility(View.GONE);
            // custom is parsed into option maps with "name" and "value". The option whose numeric
            // value equals the row's value gives the text shown. If none matches, the text stays
            // empty.
            String custom = String.valueOf(items.get(position).get("custom"));
            List<Map<String, String>> list = new ArrayList<>();
            list = ParseUtils.parseStringMapList(custom);
            String name = "";
            holder.spinnerText.setText(name);

            for(Map<String, String> listmap : list){
                if (ParseUtils.parseDoubleSafe(String.valueOf(items.get(position).get("value"))) == ParseUtils.parseDoubleSafe(listmap.get("value"))){
                    name = listmap.get("name");
                    // An option named "Close" is shown with the localised close string instead.
                    if ("Close".equalsIgnoreCase(name)) {
                       name = CommUtils.getResStringOrDefault(R.string.ecu_close, "");
                   }
                    holder.spinnerText.setText(name);
                    break;
                }
            }
            // For CJ rows, the name gets a PF icon that matches the chosen option. The "Close"
            // check compares against the localised string, because name has already been replaced
            // above.
            if(String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CJ")){
                if ("0.9PF".equalsIgnoreCase(name)) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.pf90,0);
                } else if ("0.95PF".equalsIgnoreCase(name)) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.pf95,0);
                } else  if (CommUtils.getResStringOrDefault(R.string.ecu_close, "").equalsIgnoreCase(name)){
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            }
        }
        // One shared ValueWatcher is attached only to the field that has focus and is detached
        // when focus leaves. Because of this, only the focused row's edits are written back, into
        // the position stored in the watcher.
        holder.valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                if (valueWatcher == null){
                    valueWatcher = new ValueWatcher();
                }
                if (hasFocus) {
                    editText.addTextChangedListener(valueWatcher);
                    valueWatcher.setPosition(position);
                } else {
                    editText.removeTextChangedListener(valueWatcher);
                }
            }
        });

        //在ListView中的editText不会保存在上一个输入的值 保存在下面的editText中
        holder.valueEdit.clearFocus();
        // Focus is cleared first, which detaches the watcher, so putting the recycled row's value
        // in the field below does not write into another row. Only the row last tapped takes focus
        // again.
        if (currentposition != -1 && currentposition == position) {
            // 如果当前的行下标和点击事件中保存的index一致，初始化EditText保存的下标
            holder.valueEdit.requestFocus();
        }
        holder.valueEdit.setText(String.valueOf(items.get(position).get("value")));
        // The cursor goes to the end of the value, so typing adds to it.
        holder.valueEdit.setSelection(holder.valueEdit.getText().length() );


        // A new listener is set on every bind. It finds its row through the switch's tag, which
        // was set above.
        holder.checkSwitch.setOnCheckedChangeListener(new ConflictCheckListener());

        holder.nameText.setOnClickListener(new InstructionClickListener(position));

        holder.spinnerText.setOnClickListener(new OptionClickListener(position, holder.spinnerText, holder.nameText));
        // Any touch on the switch or the spinner text marks the settings as changed before the
        // event is handled. Returning false keeps normal click handling.
        holder.checkSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.changeSet(Boolean.TRUE);
                return false;
            }
        });
        holder.spinnerText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.changeSet(Boolean.TRUE);
                return false;
            }
        });

        return convertView;
    }

    /**
     * Holds the position of the row whose field currently has focus. getView's focus listener sets
     * it each time focus moves.
     */
    class ValueWatcher implements TextWatcher {
        private int position;
        public void setPosition(int position) {
            this.position = position;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Keeps at most two decimals. For example, typing "1.234" gives pointIndex 1 and three
            // digits after the point, so the character at index 4 is deleted and "1.23" remains.
            // Each delete re-enters this method, one character at a time.
            String value = s.toString();
            String newValue;
            if (value.contains(".")) {
                int pointIndex = value.indexOf(".");
                if (value.length() - pointIndex - 1 > 2) {
                    s.delete(pointIndex + 3, pointIndex + 4);
                }
            }
            // The order of the checks matters. Empty text and a lone "." are caught before
            // parseDouble would throw on them. Otherwise the settings are marked changed only when
            // the number differs from the stored one.
            if (s.toString().isEmpty() || s.toString().equals(".")
                    || Double.parseDouble(s.toString()) != Double.parseDouble(String.valueOf(items.get(position).get("value")))) {
                activity.changeSet(Boolean.TRUE);
            }
            newValue = s.toString();
            // A cleared field is stored as "0", so later numeric parsing of the row still works.
            if(newValue.isEmpty()){
                newValue = "0";
            }
            items.get(position).put("value", newValue);
        }
    }

    private class ConflictCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // The value before this change is saved so the conflict dialog can put it back.
            final String oldValue = String.valueOf(items.get((int) buttonView.getTag()).get("value"));
            String[] customs = String.valueOf(items.get((int) buttonView.getTag()).get("custom")).split(",");
            // Only a press by the user writes the new value: customs[0] when on, customs[1] when
            // off. Calls to setChecked from code, such as during binding or the undo below, leave
            // the value alone.
            if (buttonView.isPressed()) {
                items.get((int) buttonView.getTag()).put("value", isChecked ? customs[0] : customs[1]);
            }
            //涉及到CI,CH的冲突验证
            try {
                // Only turning CI on is checked for conflicts. A row with no "code" throws here,
                // and the catch below prints the exception.
                if (isChecked && items.get((int) buttonView.getTag()).get("code").toString().equalsIgnoreCase("CI")) {
                    if (!isWithinConflictLimit()) {
                        new AlertDialog.Builder(activity).setCancelable(false)
                                .setMessage("\"" + activity.getResources().getString(R.string.protection60_CI) + "\" " + activity.getResources().getString(R.string.ecu_and) + "\" " +activity.getResources().getString(R.string.protection60_CH)+"\" "+activity.getResources().getString(R.string.ecu_and) + "\" " +activity.getResources().getString(R.string.protection60_CJ)+"\" "+activity.getResources().getString(R.string.not_enable_at_the_same_time))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The switch is turned off first. Because that call is not
                                        // a press, it writes nothing, and the saved old value is
                                        // then stored back.
                                        buttonView.setChecked(false);
                                        items.get((int) buttonView.getTag()).put("value", oldValue);
                                    }
                                }).show();
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }

        }
    }

    private class OptionClickListener implements View.OnClickListener {

        private int position;
        private TextView resultName;
        private TextView resultPic;

        public OptionClickListener(int position, TextView resultView, TextView resultPicView) {
            this.position = position;
            this.resultName = resultView;
            this.resultPic = resultPicView;
        }

        @Override
        public void onClick(View v) {
            // The option names are rebuilt from custom on every click. The row's value before any
            // change is captured too, so the picker can undo a selection that conflicts.
            final List<String> stringList = new ArrayList<>();
            String custom = String.valueOf(items.get(position).get("custom"));
            List<Map<String, String>> resultList = new ArrayList<>();
            resultList = ParseUtils.parseStringMapList(custom);
            for(Map<String, String> listmap : resultList){
                stringList.add(listmap.get("name"));
            }
            String currentValue = String.valueOf(items.get(position).get("value"));
            openOptionsPicker(resultList, position, stringList, resultName, resultPic, currentValue);
        }
    }

    //检查冲突的限制
    private boolean isWithinConflictLimit() {
        // Counts how many of CI, CJ and CH are active. CI is active when its value equals the
        // first custom entry. CJ and CH are active when their value differs from their first
        // option. For example, CI on plus CJ on its second option gives 2, so the method returns
        // false.
        int CIChecked = 0;
        double CIEnabledValue;
        double CJValue;
        double CHValue;
        for (Map<String, Object> map: items){
            String mapCode = String.valueOf(map.get("code"));
            if(mapCode.equalsIgnoreCase("CI")){
                CIEnabledValue = Double.parseDouble(String.valueOf(map.get("custom")).split(",")[0]);
                if(Double.parseDouble(String.valueOf(map.get("value"))) == CIEnabledValue){
                    CIChecked += 1;
                }
            } else if(mapCode.equalsIgnoreCase("CJ")){
                String customstr = String.valueOf(map.get("custom"));
                List<Map<String, String>> list = new ArrayList<>();
                list = ParseUtils.parseStringMapList(customstr);
                CJValue = Double.parseDouble(ParseUtils.toPlainNumberStringOr(list.get(0).get("value"), "-1"));
                if(Double.parseDouble(String.valueOf(map.get("value"))) != CJValue){
                    CIChecked += 1;
                }
            } else if(mapCode.equalsIgnoreCase("CH")){
                String customstr = String.valueOf(map.get("custom"));
                List<Map<String, String>> list = new ArrayList<>();
                list = ParseUtils.parseStringMapList(customstr);
                CHValue = Double.parseDouble(ParseUtils.toPlainNumberStringOr(list.get(0).get("value"), "-1"));
                if(Double.parseDouble(String.valueOf(map.get("value"))) != CHValue){
                    CIChecked += 1;
                }
            }
            // The method stops as soon as a second active item is found; no rows after it are
            // looked at.
            if(CIChecked>1){
                return false;
            }
        }
        return true;
    }

    private void showImageDialog(int id) {

        // The image becomes the dialog's window background, so the dialog shows the picture and
        // nothing else. A touch outside closes it.
        Dialog dialog = new Dialog(activity, 0);
        dialog.getWindow().setBackgroundDrawable(activity.getResources().getDrawable(id));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        activity.getWindowManager();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        DisplayMetrics metrics = new DisplayMetrics();// 创建DisplayMetrics对象
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);// 获取屏幕尺寸
        // Size is set after show. Both width (nine tenths) and height (four fifths) are based on
        // the screen width; for example, a 1000 px wide screen gives a 900 × 800 dialog.
        lp.width = metrics.widthPixels * 9 / 10;
        lp.height = metrics.widthPixels * 4 / 5;
        dialog.getWindow().setAttributes(lp);
    }

    private void openOptionsPicker(final List<Map<String, String>> resultList, final int position,
                                   final List<String> stringList, final TextView resultName, final TextView resultPic, final String value) {
        OptionsPickerView pickerView = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                // options1 indexes stringList and resultList alike, since both were built in the
                // same order from the parsed custom string.
                resultName.setText("Close".equalsIgnoreCase(stringList.get(options1)) ? CommUtils.getResStringOrDefault(R.string.ecu_close, "") : stringList.get(options1));
                // Unlike getView, the PF icon here follows the picked name for any row, not only
                // CJ.
                if ("0.9PF".equalsIgnoreCase(stringList.get(options1))) {
                    resultPic.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.pf90,0);
                } else if ("0.95PF".equalsIgnoreCase(stringList.get(options1))) {
                    resultPic.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.pf95,0);
                } else if ("Close".equalsIgnoreCase(stringList.get(options1))){
                    resultPic.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
                // The new value is stored before the conflict check, because isWithinConflictLimit
                // reads it from items.
                items.get(position).put("value", resultList.get(options1).get("value"));
                //涉及到CJ ,CH的冲突验证
                if ((String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CJ") ||
                        String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CH"))) {
                    // Only CJ and CH selections are checked here. CI goes through the switch
                    // listener.
                    if (!isWithinConflictLimit()) {
                        new AlertDialog.Builder(activity).setCancelable(false)
                                .setMessage("\"" + activity.getResources().getString(R.string.protection60_CI) + "\" " + activity.getResources().getString(R.string.ecu_and) + "\" " +activity.getResources().getString(R.string.protection60_CH)+"\" "+activity.getResources().getString(R.string.ecu_and) + "\" " +activity.getResources().getString(R.string.protection60_CJ)+"\" "+activity.getResources().getString(R.string.not_enable_at_the_same_time))
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // On a conflict, the stored value is restored to the one
                                        // captured when the picker opened, and that option's
                                        // name and icon are shown.
                                        String nameText = resultList.get(0).get("name");
                                        // The first option's name is the fallback when no option
                                        // matches the value captured on open.
                                        for (Map<String, String> option : resultList) {
                                            if (ParseUtils.parseDoubleSafe(value) == ParseUtils.parseDoubleSafe(option.get("value"))) {
                                                nameText = option.get("name");
                                                break;
                                            }
                                        }
                                        // The icon is set from the raw option name, before "Close"
                                        // is swapped for the localised text. This is why the
                                        // "Close" test comes after it.
                                        resultPic.setCompoundDrawablesWithIntrinsicBounds(0,0,"0.9PF".equalsIgnoreCase(nameText) ? R.mipmap.pf90 : "0.95PF".equalsIgnoreCase(nameText) ? R.mipmap.pf95 : 0,0);
                                        if ("Close".equalsIgnoreCase(nameText)) {
                                            nameText = CommUtils.getResStringOrDefault(R.string.ecu_close, "");
                                        }
                                        resultName.setText(nameText);
                                        items.get(position).put("value", value);
                                    }
                                }).show();
                    }
                }
            }
        }).setSubmitText(CommUtils.getResStringOrDefault(R.string.ok, "")).setCancelText(CommUtils.getResStringOrDefault(R.string.cancel, "")).build();
        pickerView.setPicker(stringList);
        pickerView.show();
    }

    private class InstructionClickListener implements  View.OnClickListener{

        private  int position;

        private InstructionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // For a CJ row, values 1 and 3 show the 0.9 PF image and 2 shows the 0.95 PF image.
            // Any other value shows nothing.
            if(String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CJ")){
                double pfSetting = Double.parseDouble(String.valueOf(items.get(position).get("value")));
                if(pfSetting == 1 || pfSetting == 3){
                    showImageDialog(R.drawable.pf90);
                } else if (pfSetting == 2){
                    showImageDialog(R.drawable.pf95);
                }
            }
            // Matches only the instruction row that initItems added, because its flag was stored
            // as the String "999999".
            if("999999".equals(items.get(position).get("flag"))){
                // The text file name comes from tyCode, e.g. 44 reads
                // ecuModel/zalleRioInstruction44.txt.
                String instruction = ParseUtils.readAssetTextWithLineBreaks("ecuModel/zalleRioInstruction" + items.get(position).get("tyCode") + ".txt");
                DialogBuilder dialogBuilder = new DialogBuilder(activity);
                dialogBuilder.setMessage(instruction)
                        .setCancelable(Boolean.FALSE)
                        .setPositiveButton(CommUtils.getResStringOrDefault(R.string.ok, ""),null)
                        .create()
                        .show();
            }

        }
    }

    public List<ZalleRioToExcelBean> toExcelBeans() {
        List<ZalleRioToExcelBean> zalleRioToExcelBeanArrayList = new ArrayList<>();
        for(int i = 0; i < items.size(); i++){
            // Hidden rows (flag "9") and the instruction row are left out of the export. Each
            // exported name uses the same language choice as the list.
            if(!"999999".equalsIgnoreCase(String.valueOf(items.get(i).get("flag")))
                    && !"9".equalsIgnoreCase(String.valueOf(items.get(i).get("flag")))){
                Map<String, Object> map = new HashMap<>();
                String valueStr;
                if ("CN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea())
                        || isChinese) {
                    valueStr = String.valueOf(items.get(i).get("translateCN"));
                } else {
                    valueStr = String.valueOf(items.get(i).get("translateEN"));
                }
                map.put("parameterName", valueStr);
                map.put("parameterValue", items.get(i).get("value"));
                ZalleRioToExcelBean bean = new ZalleRioToExcelBean(valueStr, String.valueOf(items.get(i).get("value")));
                zalleRioToExcelBeanArrayList.add(bean);
            }
        }
        return zalleRioToExcelBeanArrayList;
    }

    /**
     * Returns the live map shared by all adapters, not a copy.
     */
    public HashMap<Integer, Boolean> getIsChecked() {
        return isChecked;
    }
    //检查所有输入是否合法（即在最小值和最大值之间）
    public boolean isAllInRange() {
        // Every row is checked, the instruction row included; its value 1 lies within 0 to 99. A
        // row whose value, min or max isn't numeric throws instead of returning false.
        for (int i = 0; i < items.size(); i++) {
            double value = Double.parseDouble(String.valueOf(items.get(i).get("value")));
            double max = Double.parseDouble(String.valueOf(items.get(i).get("max")));
            // Both limits are inclusive, so a value equal to min or max passes.
            if(Double.parseDouble(String.valueOf(items.get(i).get("min"))) > value || value > max){
                return false;
            }

        }
        return true;
    }

    /**
     * Each saved map keeps eight keys. The translations, tyCode and custom are dropped, and so is
     * the instruction row.
     */
    public List<Map<String, Object>> getSaveableItems() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Every row needs a non-null "flag", since equals is called on it directly.
            if (!items.get(i).get("flag").equals("999999")) {
                Map<String, Object> map = new HashMap<>();
                map.put("ty",items.get(i).get("ty"));
                map.put("name",items.get(i).get("name"));
                map.put("value",items.get(i).get("value"));
                map.put("unit",items.get(i).get("unit"));
                map.put("min",items.get(i).get("min"));
                map.put("max",items.get(i).get("max"));
                map.put("flag",items.get(i).get("flag"));
                map.put("code",items.get(i).get("code"));
                list.add(map);
            }

        }
        return list;
    }

    //刷新控件的条目
    public void refresh() {
        // Run again so a changed list gets its instruction row and switch entries. The last-row
        // check in initItems prevents a duplicate instruction row.
        initItems();
        notifyDataSetChanged();
    }

}
