/*
 * Shows a list of grid-profile parameter rows, each a map with keys such as flag, value, custom,
 * code, unit, min and max, and lets the user edit them in place. The flag of each row picks its
 * widget in getView: read-only or editable text, an on/off switch, or a picker of named options.
 * Edits are written straight back into the row maps, which the adapter shares with the hosting
 * activity; it also calls setDataChanged on that activity and can report the values through
 * toValueMap and isAllInRange. Rows coded CI, CH and CJ are cross-checked after each switch or
 * picker change, and a dialog rolls back the change when more than one of them ends up enabled.
 */
package app.grid.profile;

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
import com.lorsator.emapp.apStorage.WorkSpaceFragment.GridParameter.GridParameterActivityByStorage;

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
    private static List<Map<String, Object>> sharedRows =  new ArrayList<>();
    /**
     * Per-position switch state, keyed by row index and seeded with false for every flag "4" row
     * in init. The field is static, so each new adapter replaces the map seen by all instances.
     */
    private static HashMap<Integer, Boolean> checkedStates;
    /**
     * Index of the row whose value field was last tapped, or -1; getView uses it to give focus
     * back to that row after views are rebuilt or recycled.
     */
    private int focusedPosition = -1;
    /**
     * One text watcher shared by every value field; it is created lazily and re-pointed at a row
     * whenever a field gains focus.
     */
    private ValueWatcher valueWatcher;
    private String defaultCode = "000000000000";
    private List<Map<String, Object>> rows = new ArrayList<>();

    private List<String> names = new ArrayList<>();
    private List<String> codes = new ArrayList<>();
    private List<String> values = new ArrayList<>();
    private Map<String, String> nameMap = new HashMap<>();
    private Map<String, String> labelMap = new HashMap<>();
    private Map<String, String> hintMap = new HashMap<>();
    private boolean isChinese = false;

    private GridParameterActivityByStorage activity;

    /**
     * Row maps are held by reference and edited in place, so the caller's list sees every change,
     * including the appended instruction row.
     */
    private List<Map<String,Object>> items;
    private LayoutInflater inflater;

    /**
     * The layoutId, nameStr and ids arguments are not read. The language preference is checked
     * once here, so changing it later has no effect on this adapter.
     */
    public ZalleRioAdapter(GridParameterActivityByStorage activity,
                              List<Map<String, Object>> items, int layoutId, String[] nameStr, int[] ids) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.items = items;
        checkedStates = new HashMap<>();
        String language = PrefsUtils.getString("language");
        if ("zh_CN".equals(language)) {
            this.isChinese = true;
        } else {
            this.isChinese = false;
        }
        this.init();
    }

    /**
     * Must run before the list is shown, because getView expects the instruction row and the
     * switch states to exist already. Calling it again through reload is guarded so the extra row
     * is not added twice.
     */
    private void init() {
        // Some device types get an extra instruction row appended
        if (items.size() > 0 &&
                (
                        "44".equals(items.get(0).get("tyCode")) ||
                        "45".equals(items.get(0).get("tyCode")) ||
                        "47".equals(items.get(0).get("tyCode"))
                ) && !"999999".equals(String.valueOf(items.get(items.size() - 1).get("flag")))
        ) {
            // The instruction row has flag "999999", which getView and the click listener use to
            // tell it apart from parameter rows. Its value "1" lies inside its min "0" and max
            // "99", so isAllInRange accepts it.
            Map<String, Object> map = new HashMap<>();
            map.put("ty", "");
            map.put("name", CommUtils.getResString(R.string.grid_profile_instruction));
            map.put("value", "1");
            map.put("unit", "");
            map.put("min", "0");
            map.put("max", "99");
            map.put("flag", "999999");
            map.put("code", "");
            map.put("tyCode", items.get(0).get("tyCode"));
            map.put("translateCN", CommUtils.getResString(R.string.grid_profile_instruction));
            map.put("translateEN", CommUtils.getResString(R.string.grid_profile_instruction));
            map.put("custom", "");
            items.add(map);
        }
        // Positions are list indices, so the map keys stay valid only as long as rows are not
        // inserted or removed before them.
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).get("flag")).equalsIgnoreCase("4")) {
                this.getCheckedStates().put(i, false);
            }
        }
    }

    // CI, CH and CJ must not be enabled at the same time; returns false when more than one is enabled
    private boolean hasNoConflict() {
            // Counts the enabled rows among the three codes and returns as soon as the count
            // reaches two. For example, CI with value 1 and custom "1,0" counts, and CJ with value
            // 2 whose first option value is 0 also counts, so the result is false.
            int conflictCount = 0;

            for (Map<String, Object> item : items) {
                String code = String.valueOf(item.get("code"));

                // CI counts as enabled when its value equals the first entry of its
                // comma-separated custom pair, which is the value the switch stores when it is
                // turned on.
                if (code.equalsIgnoreCase("CI")) {
                    if ((Double.parseDouble(String.valueOf(item.get("value")))) ==
                            Double.parseDouble((String.valueOf(item.get("custom"))).split(",")[0])) {
                        conflictCount++;
                    }
                } else if (code.equalsIgnoreCase("CJ")) {
                    String customValue = String.valueOf(item.get("custom"));

                    List<Map<String, String>> options = new ArrayList<>();
                    options = ParseUtils.parseStringMapList(customValue);

                    // CJ, like CH below, counts as enabled whenever its value differs from the
                    // value of its first option. The first option is therefore treated as the off
                    // state.
                    if ((Double.parseDouble(String.valueOf(item.get("value")))) !=
                            Double.parseDouble(ParseUtils.toPlainNumberStringOr(options.get(0).get("value"), "-1"))) {
                        conflictCount++;
                    }
                } else if (code.equalsIgnoreCase("CH")) {
                    String customValue = String.valueOf(item.get("custom"));

                    List<Map<String, String>> options = new ArrayList<>();
                    options = ParseUtils.parseStringMapList(customValue);

                    if ((Double.parseDouble(String.valueOf(item.get("value")))) !=
                            Double.parseDouble(ParseUtils.toPlainNumberStringOr(options.get(0).get("value"), "-1"))) {
                        conflictCount++;
                    }
                }

                if (conflictCount > 1) {
                    return false;
                }
            }
            return true;
    }

    /**
     * Shows a full-bleed drawable as a title-less dialog that closes when the user touches outside
     * it. The size is set after show() because the window attributes are applied to the dialog
     * that is already shown.
     */
    private void showBackgroundDialog(int drawableId) {
        Dialog dialog = new Dialog(activity, 0);
        dialog.getWindow().setBackgroundDrawable(
                activity.getResources().getDrawable(drawableId));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        WindowManager windowManager = activity.getWindowManager();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;

        // Both sides are derived from the screen width. On a 1080-pixel-wide screen this gives 972
        // by 864 pixels.
        lp.width = screenWidth * 9 / 10;
        lp.height = screenWidth * 4 / 5;

        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Opens a wheel picker over the option names. On confirm it updates the label, the CJ/CH icon
     * and the stored value. If this creates a conflict, a dialog puts back originalValue and the
     * label that matches it.
     */
    private void showOptionPicker(final List<Map<String, String>> options, final int position, final List<String> labels, final TextView spinnerView, final TextView nameView, final String originalValue) {
        OptionsPickerView pvOptions = new OptionsPickerBuilder(activity, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                spinnerView.setText("Close".equalsIgnoreCase(labels.get(options1)) ? CommUtils.getResStringOrDefault(R.string.ecu_close, "") : labels.get(options1));
                if ("0.9PF".equalsIgnoreCase(labels.get(options1))) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf90, 0);
                } else if ("0.95PF".equalsIgnoreCase(labels.get(options1))) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf95, 0);
                } else if ("Close".equalsIgnoreCase(labels.get(options1))) {
                    nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Stores the option's raw value string, not its label, so toValueMap reports what
                // the option list defines.
                items.get(position).put("value", options.get(options1).get("value"));

                if ((String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CJ")) ||
                        (String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CH"))) {
                    // The conflict check runs after the new value has been stored, because
                    // hasNoConflict reads the row maps rather than the picker.
                    if (!hasNoConflict()) {
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(
                                        "\"" + CommUtils.getResString(R.string.protection60_CI) + "\" " + CommUtils.getResString(R.string.ecu_and) + "\" " +
                                                CommUtils.getResString(R.string.protection60_CH) + "\" " + CommUtils.getResString(R.string.ecu_and) + "\" " +
                                                CommUtils.getResString(R.string.protection60_CJ) + "\" " +
                                                CommUtils.getResString(R.string.not_enable_at_the_same_time)
                                )
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Finds the label for the value held before the change by
                                        // numeric comparison; if no option matches, it falls back
                                        // to the first option's name.
                                        String content = options.get(0).get("name");
                                        for (Map<String, String> option : options) {
                                            if (ParseUtils.parseDoubleSafe(originalValue) == ParseUtils.parseDoubleSafe(option.get("value"))) {
                                                content = option.get("name");
                                                break;
                                            }
                                        }
                                        nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, "0.9PF".equalsIgnoreCase(content) ? R.mipmap.pf90 : "0.95PF".equalsIgnoreCase(content) ? R.mipmap.pf95 : 0, 0);

                                        if ("Close".equalsIgnoreCase(content)) {
                                            content = CommUtils.getResStringOrDefault(R.string.ecu_close, "");
                                        }

                                        spinnerView.setText(content);

                                        // Restoring the value after the label keeps the row map
                                        // and the text shown in step for the next getView.
                                        items.get(position).put("value", originalValue);
                                    }
                                })
                                .show();
                    }
                }
            }
        }).setSubmitText(CommUtils.getResString(R.string.ok)).setCancelText(CommUtils.getResString(R.string.cancel)).build();

        // Option labels and the option maps share the same order, so the index options1 from the
        // listener selects the matching map.
        pvOptions.setPicker(labels);
        pvOptions.show();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row. Every visibility, enabled state, icon and listener is set again on each call,
     * because a recycled view still holds whatever the last row it showed left behind.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v;
        final ItemViewHolder viewHolder;
        // Views are found only once per inflation and cached in the holder stored as the view's
        // tag. The spinner's original background is saved here so that a flag "8" row can put it
        // back after a flag "7" row cleared it.
        if (convertView == null) {
            viewHolder = new ItemViewHolder();
            this.inflater = LayoutInflater.from(activity);
            v = this.inflater.inflate(R.layout.grid_profile_item, null);
            viewHolder.itemLayout = (LinearLayout) v.findViewById(R.id.linearlayout_item);
            viewHolder.eifsLayout = (LinearLayout) v.findViewById(R.id.linearlayout_eifs);
            viewHolder.eifsText = v.findViewById(R.id.textview_eifs);
            viewHolder.nameText = (TextView) v.findViewById(R.id.textview_name);
            viewHolder.valueEdit = (EditText) v.findViewById(R.id.edittext_value);
            viewHolder.unitText = (TextView) v.findViewById(R.id.edittext_unit);
            viewHolder.rangeText = (TextView) v.findViewById(R.id.textview_range);
            viewHolder.spinnerText = (TextView)v.findViewById(R.id.item_spinner);
            viewHolder.spinnerBackground = viewHolder.spinnerText.getBackground();
            viewHolder.checkBox = (Switch) v.findViewById(R.id.item_check);
            viewHolder.divider = v.findViewById(R.id.view_divider);

            // Records which row was tapped on finger-up; returning false lets the EditText still
            // take focus and show the keyboard.
            viewHolder.valueEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        focusedPosition = (Integer) v.getTag();
                    }
                    return false;
                }
            });

            v.setTag(viewHolder);
        } else {
            viewHolder = (ItemViewHolder)convertView.getTag();
            v = convertView;
        }
        // The tag is reset on every bind so that the touch listener and focus handling see the
        // current position, not the one from a recycled row.
        viewHolder.valueEdit.setTag(position);

        // unit field looks like "unit(range)"
        String strUnit = String.valueOf(items.get(position).get("unit"));
        String unitText = "s";
        String rangeText = "";
        // Units of three characters or fewer are shown with no range. For example, "V(100-300)"
        // gives unit "V" and range "100-300", while a short value falls back to unit "s".
        if (strUnit.length() > 3) {
            unitText = strUnit.substring(0, strUnit.lastIndexOf("("));
            rangeText = strUnit.substring(strUnit.indexOf("(") + 1, strUnit.lastIndexOf(")"));
        }

        // Flag "9" hides the row completely. Flag "999999" shows only the clickable instruction
        // text, and all other flags show the normal parameter layout.
        if (String.valueOf(items.get(position).get("flag")).equals("9")) {
            viewHolder.eifsLayout.setVisibility(View.GONE);
            viewHolder.itemLayout.setVisibility(View.GONE);
        } else if (String.valueOf(items.get(position).get("flag")).equals("999999")) {
            viewHolder.eifsLayout.setVisibility(View.VISIBLE);
            viewHolder.itemLayout.setVisibility(View.GONE);
            viewHolder.eifsText.setText(String.valueOf(items.get(position).get("name")));
            viewHolder.eifsText.setOnClickListener(new InstructionClickListener(position));
        } else {
            viewHolder.eifsLayout.setVisibility(View.GONE);
            viewHolder.itemLayout.setVisibility(View.VISIBLE);
            viewHolder.eifsText.setText("");
        }

        // The divider is hidden only under the last row.
        if (position == this.items.size() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        // Chinese names are used when either the app area is CN or the saved language is zh_CN; in
        // every other case the English translation is used.
        if (("CN".equalsIgnoreCase(BaseApplication.getApStorageInfo().getAppArea())) ||
                (this.isChinese == true)
        ) {
            viewHolder.nameText.setText(String.valueOf(items.get(position).get("translateCN")));
        } else {
            viewHolder.nameText.setText(String.valueOf(items.get(position).get("translateEN")));
        }
        // Clears any power-factor icon left over from a recycled row; the CJ branch below adds it
        // back when it applies.
        viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewHolder.unitText.setText(unitText);
        viewHolder.rangeText.setText(rangeText);

        // Flag "0" shows the value as gray text that cannot be edited, while flag "1" below makes
        // the same field editable.
        if (String.valueOf(items.get(position).get("flag")).equals("0")) {
            viewHolder.valueEdit.setTag(position);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.spinnerText.setVisibility(View.GONE);
            viewHolder.unitText.setVisibility(View.VISIBLE);
            viewHolder.valueEdit.setVisibility(View.VISIBLE);
            viewHolder.rangeText.setVisibility(View.VISIBLE);
            viewHolder.valueEdit.setEnabled(false);
            viewHolder.valueEdit.setTextColor(SkinCompatResources.getColor(activity, R.color.gray_ecu));
        }

        if (String.valueOf(items.get(position).get("flag")).equals("1")) {
            viewHolder.valueEdit.setTag(position);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.spinnerText.setVisibility(View.GONE);
            viewHolder.unitText.setVisibility(View.VISIBLE);
            viewHolder.valueEdit.setVisibility(View.VISIBLE);
            viewHolder.rangeText.setVisibility(View.VISIBLE);
            viewHolder.valueEdit.setEnabled(true);
            viewHolder.valueEdit.setTextColor(SkinCompatResources.getColor(activity, R.color.dataText_ecu));
        }

        // Flag "4" rows are switches whose custom holds "onValue,offValue". The state is derived
        // from the stored value by numeric comparison, so "0" and "0.0" match alike.
        if (String.valueOf(items.get(position).get("flag")).equals("4")) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.spinnerText.setVisibility(View.GONE);
            viewHolder.unitText.setVisibility(View.GONE);
            viewHolder.valueEdit.setVisibility(View.GONE);
            viewHolder.rangeText.setVisibility(View.GONE);
            viewHolder.checkBox.setTag(position);
            // custom holds "onValue,offValue"
            String[] arrValue = String.valueOf(items.get(position).get("custom")).split(",");
            // For example, with custom "1,0", a value of 0 shows the switch off. A value of 5
            // matches neither entry, so it is rewritten to "1" and the switch is shown on.
            if ((Double.parseDouble(arrValue[1])) ==
                    (Double.parseDouble(ParseUtils.toPlainNumberStringOr(items.get(position).get("value"), "1209")))) {
                viewHolder.checkBox.setChecked(false);
            }
            else {
                if ((Double.parseDouble(arrValue[0])) !=
                        (Double.parseDouble(ParseUtils.toPlainNumberStringOr(items.get(position).get("value"), "1209")))) {
                    items.get(position).put("value", arrValue[0]);
                }
                viewHolder.checkBox.setChecked(true);
            }
        }

        // Flag "7" shows the option label read-only and centered with no background; flag "8"
        // below makes it a clickable picker again.
        if (String.valueOf(items.get(position).get("flag")).equals("7")) {
            viewHolder.spinnerText.setEnabled(false);
            viewHolder.spinnerText.setBackgroundResource(R.color.transparent);
            viewHolder.spinnerText.setGravity(Gravity.CENTER);
        }

        if (String.valueOf(items.get(position).get("flag")).equals("8")) {
            viewHolder.spinnerText.setEnabled(true);
            viewHolder.spinnerText.setBackground(viewHolder.spinnerBackground);
            viewHolder.spinnerText.setGravity(Gravity.START);
        }

        // Both picker flags parse custom into a list of name/value maps and show the name whose
        // value numerically equals the stored value.
        if (String.valueOf(items.get(position).get("flag")).equals("8") ||
                String.valueOf(items.get(position).get("flag")).equals("7")) {
            viewHolder.spinnerText.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.unitText.setVisibility(View.GONE);
            viewHolder.valueEdit.setVisibility(View.GONE);
            viewHolder.rangeText.setVisibility(View.GONE);

            String customValue = String.valueOf(items.get(position).get("custom"));
            List<Map<String, String>> option = new ArrayList<>();
            option = ParseUtils.parseStringMapList(customValue);

            // The label is cleared first so that a recycled row shows nothing when no option
            // matches, instead of the previous row's text.
            String label = "";
            viewHolder.spinnerText.setText(label);
            for (Map<String, String> item : option) {
                if (ParseUtils.parseDoubleSafe(String.valueOf(items.get(position).get("value"))) == ParseUtils.parseDoubleSafe(item.get("value"))) {
                    label = item.get("name");
                    if ("Close".equalsIgnoreCase(label)) {
                        label = CommUtils.getResStringOrDefault(R.string.ecu_close, "");
                    }
                    viewHolder.spinnerText.setText(label);
                    break;
                }
            }

            // Only CJ gets an icon, chosen from the matched label; the Close comparison uses the
            // localized text, because the label was already translated above.
            if (String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CJ")) {
                if ("0.9PF".equalsIgnoreCase(label)) {
                    viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf90, 0);
                }
                else if ("0.95PF".equalsIgnoreCase(label)) {
                    viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.pf95, 0);
                }
                else if (CommUtils.getResStringOrDefault(R.string.ecu_close, "").equalsIgnoreCase(label)) {
                    viewHolder.nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }
        }

        // The single watcher is attached while a field has focus and detached when it loses focus.
        // Its position is set after attaching, so only the focused row's map is written.
        viewHolder.valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                if (valueWatcher == null) {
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

        // Clearing focus before setText detaches the watcher, so filling a recycled field does not
        // write its text into another row's map.
        viewHolder.valueEdit.clearFocus();

        // If this row was the last one tapped, focus returns here; the watcher then sees a setText
        // with the row's own value, which leaves the map unchanged.
        if (focusedPosition != -1 && focusedPosition == position) {
            viewHolder.valueEdit.requestFocus();
        }

        // The cursor is placed at the end of the value so that typing appends to it.
        viewHolder.valueEdit.setText(String.valueOf(items.get(position).get("value")));
        viewHolder.valueEdit.setSelection(viewHolder.valueEdit.getText().length());

        // A new listener is set after setChecked above, so the state change made while binding
        // went to the previous listener; its isPressed guard keeps that change from writing a
        // value.
        viewHolder.checkBox.setOnCheckedChangeListener(new CheckChangeListener());

        viewHolder.nameText.setOnClickListener(new InstructionClickListener(position));
        viewHolder.spinnerText.setOnClickListener(new OptionClickListener(position, viewHolder.spinnerText, viewHolder.nameText));

        // Any touch on the switch or the picker marks the screen as changed before the change
        // itself happens; returning false lets the widget handle the event normally.
        viewHolder.checkBox.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                activity.setDataChanged(true);
                return false;
            }
        });
        viewHolder.spinnerText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                activity.setDataChanged(true);
                return false;
            }
        });

        return v;
    }

    /**
     * Returns the shared static map, not a copy.
     */
    public HashMap<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }

    /**
     * Maps each row's code to its value as a string, leaving out the instruction row. If two rows
     * have the same code, the later row's value wins.
     */
    public Map<String, Object> toValueMap() {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).get("flag").equals("999999")) {
                map.put(String.valueOf(items.get(i).get("code")), String.valueOf(items.get(i).get("value")));
            }
        }
        return map;
    }

    /**
     * Bounds are inclusive and the loop stops at the first failure. For example, min 0, max 99 and
     * value 100 gives false. A value, min or max that is not numeric throws NumberFormatException.
     */
    public boolean isAllInRange() {
        boolean allInRange = true;
        for (int i = 0; i < items.size(); i++) {
            double value = Double.parseDouble(String.valueOf(items.get(i).get("value")));
            double max = Double.parseDouble(String.valueOf(items.get(i).get("max")));
            double min = Double.parseDouble(String.valueOf(items.get(i).get("min")));
            if (min > value || value > max) {
                allInRange = false;
                break;
            }
        }
        return allInRange;
    }

    /**
     * Runs init again so that newly added rows get the instruction row and switch states, then
     * redraws the list.
     */
    public void reload() {
        this.init();
        notifyDataSetChanged();
    }


    /**
     * Caches a row's child views; spinnerBackground keeps the picker's original background so that
     * it can be restored.
     */
    private class ItemViewHolder {
        LinearLayout itemLayout;
        LinearLayout eifsLayout;
        TextView eifsText;
        TextView nameText;
        EditText valueEdit;
        TextView unitText;
        TextView rangeText;
        TextView spinnerText;
        Drawable spinnerBackground;
        Switch checkBox;
        View divider;
    }

    /**
     * Handles clicks on a parameter name and on the instruction text. A CJ name shows an image
     * dialog for values 1 or 3 and a different one for value 2, while the instruction row opens a
     * text dialog read from the assets.
     */
    private class InstructionClickListener
            implements View.OnClickListener{
        private int position;
        private InstructionClickListener(int position) {
            this.position = position;
        }

        public void onClick(View v) {
            if (String.valueOf(items.get(position).get("code")).equalsIgnoreCase("CJ")) {
                double value = Double.parseDouble(String.valueOf(items.get(position).get("value")));
                if (value == 1 || value == 3) {
                    showBackgroundDialog(R.drawable.pf90);
                } else if (value == 2) {
                    showBackgroundDialog(R.drawable.pf95);
                }
            }

            // The flag is compared as an object, so this branch runs only when the flag is stored
            // as the String "999999", as init does.
            if ("999999".equals(items.get(position).get("flag"))) {
                // For example, tyCode 44 reads ecuModel/zalleRioInstruction44.txt from the
                // assets.
                String fileName = "ecuModel/zalleRioInstruction" + items.get(position).get("tyCode") + ".txt";
                String strContent = ParseUtils.readAssetTextWithLineBreaks(fileName);
                DialogBuilder dlgBld = new DialogBuilder(activity);
                dlgBld.setMessage(strContent).setCancelable(false).setPositiveButton(CommUtils.getResString(R.string.ok), null).create().show();
            }
        }
    }

    /**
     * Writes the switch's on or off value into its row, then checks for a conflict when CI is
     * turned on. If there is one, a dialog turns the switch back off and restores the previous
     * value.
     */
    private class CheckChangeListener
            implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean checked) {
            final String originalValue = String.valueOf(items.get((Integer) buttonView.getTag()).get("value"));
            String[] option = String.valueOf(items.get((Integer) buttonView.getTag()).get("custom")).split(",");

            // Only presses by the user change the value; state changes made in code, such as
            // setChecked while binding or rolling back, leave the row untouched.
            if (buttonView.isPressed()) {
                items.get((Integer) buttonView.getTag()).put("value", checked ? option[0] : option[1]);
            }
            try {
                // The check runs only when CI becomes checked, because turning a code off cannot
                // make more than one code enabled.
                if (checked && items.get((Integer) buttonView.getTag()).get("code").toString().equalsIgnoreCase("CI")) {
                    if (!hasNoConflict()) {
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(
                                        "\"" + CommUtils.getResString(R.string.protection60_CI) + "\" " + CommUtils.getResString(R.string.ecu_and) + "\" " +
                                                CommUtils.getResString(R.string.protection60_CH) + "\" " + CommUtils.getResString(R.string.ecu_and) + "\" " +
                                                CommUtils.getResString(R.string.protection60_CJ) + "\" " +
                                                CommUtils.getResString(R.string.not_enable_at_the_same_time)
                                )
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unchecking here calls this listener again, but the
                                        // button is not pressed and is no longer checked, so that
                                        // second call neither writes a value nor opens another
                                        // dialog.
                                        buttonView.setChecked(false);
                                        items.get((Integer) buttonView.getTag()).put("value", originalValue);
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
     * Opens the option picker for a flag "8" row. It keeps the row's label and name views so that
     * the chosen option can update them directly.
     */
    private class OptionClickListener
            implements View.OnClickListener {
        private int position;
        private TextView spinnerView;
        private TextView nameView;
        public OptionClickListener(int position, TextView spinnerView, TextView nameView) {
            this.position = position;
            this.spinnerView = spinnerView;
            this.nameView = nameView;
        }

        @Override
        public void onClick(View v) {
            // The names are collected in option order so that the picker index maps back to the
            // same option map.
            final List<String> selectLabel = new ArrayList<>();
            String customValue = String.valueOf(items.get(position).get("custom"));
            List<Map<String, String>> option = new ArrayList<>();
            option = ParseUtils.parseStringMapList(customValue);

            for (Map<String,String> item : option) {
                selectLabel.add(item.get("name"));
            }

            // The value is captured before the picker opens so that a conflicting choice can be
            // rolled back to it.
            String originalValue = String.valueOf(items.get(position).get("value"));

            showOptionPicker(option, position, selectLabel, this.spinnerView, this.nameView, originalValue);
        }
    }

    /**
     * Copies the text of the focused value field into its row's map on each edit and marks the
     * screen as changed when the text differs from the stored value.
     */
    class ValueWatcher
            implements TextWatcher {
        private int position;
        public void setPosition(int position) { this.position = position; }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // keep at most two decimal places
            String temp = s.toString();
            // Deletes the third digit after the dot. For example, "12.345" has the dot at index 2,
            // so the digit at index 5 is removed, giving "12.34". The delete causes the watcher to
            // run again with the shorter text.
            if (temp.contains(".")) {
                int posDot = temp.indexOf(".");
                if (temp.length() - posDot - 1 > 2) {
                    s.delete(posDot + 3, posDot + 4);
                }
            }

            // The empty and "." checks come first because Double.parseDouble throws on those
            // strings. Either one counts as a change without any number comparison.
            if (s.toString().isEmpty() ||
                    s.toString().equals(".") ||
                    Double.parseDouble(s.toString()) !=
                            Double.parseDouble(String.valueOf(items.get(position).get("value")))) {
                activity.setDataChanged(true);
            }

            // An empty field is stored as "0", so the row always holds a numeric string after the
            // user clears it.
            String newValue = s.toString();
            if (newValue.isEmpty()) {
                newValue = "0";
            }
            items.get(position).put("value", newValue);
        }
    }
}
