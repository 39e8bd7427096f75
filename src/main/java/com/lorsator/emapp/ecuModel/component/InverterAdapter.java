/*
 * Turns a list of maps, one per inverter, into RecyclerView rows that use one of four row layouts
 * chosen by the map's "panelNum" entry. getItemViewType maps panelNum to 1, 2, 4 or 8,
 * onCreateViewHolder inflates the matching layout and holder subclass, and onBindViewHolder reads
 * the same map again to fill in the id and per-panel power texts. Missing or unavailable readings
 * are shown as "NC". Selection is kept in a static map keyed by row position, which selectPosition
 * changes before redrawing every row. The bound row then shows its frame views when its position
 * is marked selected, and clicks are forwarded with the row position to an optional listener.
 */
package com.lorsator.emapp.ecuModel.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InverterAdapter extends RecyclerView.Adapter<InverterAdapter.InverterViewHolder> {
    /**
     * Kept only so that onCreateViewHolder can get a LayoutInflater from it each time it runs.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list itself is kept, not a copy of it, so later changes to it appear after a
     * notify call. Keys read from each map are inverter_id, panelNum, ecu_model, inverter_type,
     * power_1 to power_8, machine_code, pv1_status, pv2_status and equipment_status.
     */
    List<Map<String, Object>> items;
    int panelType;
    /**
     * While this is null, onBindViewHolder attaches no click handler to the rows.
     */
    private OnItemClickListener listener = null;
    /**
     * Being static, this map is shared by every adapter of this class, so creating a new adapter
     * resets keys 0 to size-1 for all of them. Keys at or above the current list size, left from a
     * longer list, are never removed.
     */
    private static HashMap<Integer, Boolean> selectedPositions = new HashMap<>();   //用来记录选中item的position

    public InverterAdapter(Context context, List<Map<String, Object>> list, int panelType){
        this.context = context;
        this.panelType = panelType;
        items = list;
        // This must run after items is assigned, because updateSelection loops over items.size().
        updateSelection(false, -1);//初始状态下全部置为未选中状态
    }

    /**
     * Declares the view fields for all four layouts, but each subclass looks up only its own set,
     * so the rest stay null. onBindViewHolder stays within the matching set because it branches on
     * the same panelNum test that getItemViewType uses to pick the subclass.
     */
    static class InverterViewHolder extends RecyclerView.ViewHolder{

        public TextView oneInverterIdText, onePowerText;
        public ImageView onePanelImage;
        public LinearLayout oneLayout;

        public TextView twoInverterIdText, twoPower1Text, twoPower2Text;
        public ImageView twoPanel1Image, twoPanel2Image;
        public LinearLayout twoLayout;

        public TextView fourInverterIdText, fourPower1Text, fourPower2Text, fourPower3Text, fourPower4Text;
        public ImageView fourPanel1Image, fourPanel2Image, fourPanel3Image, fourPanel4Image;
        public LinearLayout fourLayout;

        public TextView eightInverterIdText, eightPower1Text, eightPower2Text, eightPower3Text, eightPower4Text,
                eightPower5Text, eightPower6Text, eightPower7Text, eightPower8Text;
        public ImageView eightPanel1Image, eightPanel2Image, eightPanel3Image, eightPanel4Image,
                eightPanel5Image, eightPanel6Image, eightPanel7Image, eightPanel8Image;
        public LinearLayout eightLayout;

        public TextView oneFrame1, twoFrame1, twoFrame2,
                fourFrame1, fourFrame2, fourFrame3, fourFrame4,
                eightFrame1, eightFrame2, eightFrame3, eightFrame4,
                eightFrame5, eightFrame6, eightFrame7, eightFrame8;

        public InverterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the single-panel layout: the id text, one power text and image, the layout and
     * one selection frame.
     */
    public static class OneInverterViewHolder extends InverterViewHolder{
        public OneInverterViewHolder(View itemView) {
            super(itemView);
            oneInverterIdText = itemView.findViewById(R.id.tv_inverter_id1);
            onePowerText = itemView.findViewById(R.id.tv1_power1);
            onePanelImage = itemView.findViewById(R.id.iv1_panel1);
            oneLayout = itemView.findViewById(R.id.linearlayout_one);
            oneFrame1 = itemView.findViewById(R.id.tv1_frame_1);
        }
    }

    /**
     * Holder for the two-panel layout, with two power texts, two images and two frames.
     */
    public static class TwoInverterViewHolder extends InverterViewHolder{
        public TwoInverterViewHolder(View itemView) {
            super(itemView);
            twoInverterIdText = itemView.findViewById(R.id.tv_inverter_id2);
            twoPower1Text = itemView.findViewById(R.id.tv2_power1);
            twoPanel1Image = itemView.findViewById(R.id.iv2_panel1);
            twoPower2Text = itemView.findViewById(R.id.tv2_power2);
            twoPanel2Image = itemView.findViewById(R.id.iv2_panel2);
            twoLayout = itemView.findViewById(R.id.linearlayout_two);
            twoFrame1 = itemView.findViewById(R.id.tv2_frame_1);
            twoFrame2 = itemView.findViewById(R.id.tv2_frame_2);
        }
    }

    /**
     * Holder for the four-panel layout, with numbered power, image and frame views 1 to 4.
     */
    public static class FourInverterViewHolder extends InverterViewHolder{
        public FourInverterViewHolder(View itemView) {
            super(itemView);
            fourInverterIdText = itemView.findViewById(R.id.tv_inverter_id4);
            fourPower1Text = itemView.findViewById(R.id.tv4_power1);
            fourPanel1Image = itemView.findViewById(R.id.iv4_panel1);
            fourPower2Text = itemView.findViewById(R.id.tv4_power2);
            fourPanel2Image = itemView.findViewById(R.id.iv4_panel2);
            fourPower3Text = itemView.findViewById(R.id.tv4_power3);
            fourPanel3Image = itemView.findViewById(R.id.iv4_panel3);
            fourPower4Text = itemView.findViewById(R.id.tv4_power4);
            fourPanel4Image = itemView.findViewById(R.id.iv4_panel4);
            fourLayout = itemView.findViewById(R.id.linearlayout_four);
            fourFrame1 = itemView.findViewById(R.id.tv4_frame_1);
            fourFrame2 = itemView.findViewById(R.id.tv4_frame_2);
            fourFrame3 = itemView.findViewById(R.id.tv4_frame_3);
            fourFrame4 = itemView.findViewById(R.id.tv4_frame_4);
        }
    }

    /**
     * Holder for the eight-panel layout, with numbered power, image and frame views 1 to 8.
     */
    public static class EightInverterViewHolder extends InverterViewHolder{
        public EightInverterViewHolder(View itemView) {
            super(itemView);
            eightInverterIdText = itemView.findViewById(R.id.tv_inverter_id8);

            eightPower1Text = itemView.findViewById(R.id.tv8_power1);
            eightPanel1Image = itemView.findViewById(R.id.iv8_panel1);
            eightPower2Text = itemView.findViewById(R.id.tv8_power2);
            eightPanel2Image = itemView.findViewById(R.id.iv8_panel2);
            eightPower3Text = itemView.findViewById(R.id.tv8_power3);
            eightPanel3Image = itemView.findViewById(R.id.iv8_panel3);
            eightPower4Text = itemView.findViewById(R.id.tv8_power4);
            eightPanel4Image = itemView.findViewById(R.id.iv8_panel4);

            eightPower5Text = itemView.findViewById(R.id.tv8_power5);
            eightPanel5Image = itemView.findViewById(R.id.iv8_panel5);
            eightPower6Text = itemView.findViewById(R.id.tv8_power6);
            eightPanel6Image = itemView.findViewById(R.id.iv8_panel6);
            eightPower7Text = itemView.findViewById(R.id.tv8_power7);
            eightPanel7Image = itemView.findViewById(R.id.iv8_panel7);
            eightPower8Text = itemView.findViewById(R.id.tv8_power8);
            eightPanel8Image = itemView.findViewById(R.id.iv8_panel8);

            eightLayout = itemView.findViewById(R.id.linearlayout_eight);
            eightFrame1 = itemView.findViewById(R.id.tv8_frame_1);
            eightFrame2 = itemView.findViewById(R.id.tv8_frame_2);
            eightFrame3 = itemView.findViewById(R.id.tv8_frame_3);
            eightFrame4 = itemView.findViewById(R.id.tv8_frame_4);
            eightFrame5 = itemView.findViewById(R.id.tv8_frame_5);
            eightFrame6 = itemView.findViewById(R.id.tv8_frame_6);
            eightFrame7 = itemView.findViewById(R.id.tv8_frame_7);
            eightFrame8 = itemView.findViewById(R.id.tv8_frame_8);
        }
    }

    /**
     * A negative position sets every index from 0 to size-1 to isSelected, which selects or clears
     * all rows. Any other position first clears every index and then sets only that one, so at
     * most one row is selected. With 3 items, (true, 1) gives {0:false, 1:true, 2:false}, and
     * (false, -1) gives all false.
     */
    private void updateSelection(boolean isSelected, int position){
        if (position < 0){
            for(int i = 0; i < items.size(); i++){
                selectedPositions.put(i, isSelected);
            }
        }else {
            //先全部置为未选中状态
            for(int j = 0; j < items.size(); j ++){
                selectedPositions.put(j, false);
            }
            // The position is not checked against the list size, so a value past the end only adds
            // a key that no row reads.
            selectedPositions.put(position, isSelected);
        }
    }

    /**
     * Public way to change the selection. notifyDataSetChanged rebinds every visible row so that
     * its frames follow the new map; without it, old frames would stay until rows happen to
     * rebind.
     */
    public void selectPosition(boolean isSelected, int position){
        updateSelection(isSelected, position);
        notifyDataSetChanged();
    }

    @Override
    public InverterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(context);
        InverterViewHolder holder = null;
        // viewType comes from getItemViewType, which returns only 1, 2, 4 or 8, so every type it
        // produces has a case here; any other value would return a null holder.
        switch (viewType){
            case 1: //一拖一扇
                holder = new OneInverterViewHolder(inflater.inflate(R.layout.component_item_one_by_ecu, parent, false));
                break;
            case 2: //一拖两扇
                holder = new TwoInverterViewHolder(inflater.inflate(R.layout.component_item_two_by_ecu, parent, false));
                break;
            case 4: //一拖四扇
                holder = new FourInverterViewHolder(inflater.inflate(R.layout.component_item_four_by_ecu, parent, false));
                break;
            case 8: //一拖八扇
                holder = new EightInverterViewHolder(inflater.inflate(R.layout.component_item_eight_by_ecu, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final InverterViewHolder holder, final int position) {
        // String.valueOf turns a missing key into the text "null" instead of throwing, and the
        // same holds for every lookup below.
        String inverterID = String.valueOf(items.get(position).get("inverter_id"));

        // Holds a View visibility constant (GONE or VISIBLE), not a boolean, and is passed
        // straight to setVisibility on the frames.
        int isSelected = View.GONE;

        // panelNum is compared as text, so the Integer 8 and the String "8" both match this
        // branch.
        if("8".equals(String.valueOf(items.get(position).get("panelNum")))){
            holder.eightLayout.setVisibility(View.VISIBLE);
            holder.eightInverterIdText.setText(inverterID);
            // Only ecu_model "01" fills in power texts here: inverter_type "05" shows eight
            // readings and "00" shows NC on all eight. Any other type sets no power text in this
            // call.
            if(String.valueOf(items.get(position).get("ecu_model")).equals("01")){
                if((items.get(position).get("inverter_type"))!=null && (String.valueOf(items.get(position).get("inverter_type")).equals("05"))) {
                    String power1 = String.valueOf(items.get(position).get("power_1"));
                    String power2 = String.valueOf(items.get(position).get("power_2"));
                    String power3 = String.valueOf(items.get(position).get("power_3"));
                    String power4 = String.valueOf(items.get(position).get("power_4"));
                    String power5 = String.valueOf(items.get(position).get("power_5"));
                    String power6 = String.valueOf(items.get(position).get("power_6"));
                    String power7 = String.valueOf(items.get(position).get("power_7"));
                    String power8 = String.valueOf(items.get(position).get("power_8"));

                    // A "-" value marks a channel with no reading, and it is shown as NC; the same
                    // rule applies to each power value below.
                    if(power1.equals("-")){
                        holder.eightPower1Text.setText("NC");
                    }else {
                        holder.eightPower1Text.setText(power1);
                    }

                    if(power2.equals("-")){
                        holder.eightPower2Text.setText("NC");
                    }else {
                        holder.eightPower2Text.setText(power2);
                    }

                    if(power3.equals("-")){
                        holder.eightPower3Text.setText("NC");
                    }else {
                        holder.eightPower3Text.setText(power3);
                    }

                    if(power4.equals("-")){
                        holder.eightPower4Text.setText("NC");
                    }else {
                        holder.eightPower4Text.setText(power4);
                    }

                    if(power5.equals("-")){
                        holder.eightPower5Text.setText("NC");
                    }else {
                        holder.eightPower5Text.setText(power5);
                    }

                    if(power6.equals("-")){
                        holder.eightPower6Text.setText("NC");
                    }else {
                        holder.eightPower6Text.setText(power6);
                    }

                    if(power7.equals("-")){
                        holder.eightPower7Text.setText("NC");
                    }else {
                        holder.eightPower7Text.setText(power7);
                    }

                    if(power8.equals("-")){
                        holder.eightPower8Text.setText("NC");
                    }else {
                        holder.eightPower8Text.setText(power8);
                    }

                }else if((items.get(position).get("inverter_type"))!=null && (String.valueOf(items.get(position).get("inverter_type")).equals("00"))){
                    holder.eightPower1Text.setText("NC");
                    holder.eightPower2Text.setText("NC");
                    holder.eightPower3Text.setText("NC");
                    holder.eightPower4Text.setText("NC");
                    holder.eightPower5Text.setText("NC");
                    holder.eightPower6Text.setText("NC");
                    holder.eightPower7Text.setText("NC");
                    holder.eightPower8Text.setText("NC");
                }
            }else if(String.valueOf(items.get(position).get("ecu_model")).equals("-")){
                holder.eightLayout.setVisibility(View.GONE);
            }

            // The stored Boolean can be null for a position that was never recorded, so it is
            // checked before unboxing, and a missing entry counts as not selected.
            if(selectedPositions.get(position) != null && selectedPositions.get(position)){
                isSelected = View.VISIBLE;
            }else {
                isSelected = View.GONE;
            }
            holder.eightFrame1.setVisibility(isSelected);
            holder.eightFrame2.setVisibility(isSelected);
            holder.eightFrame3.setVisibility(isSelected);
            holder.eightFrame4.setVisibility(isSelected);
            holder.eightFrame5.setVisibility(isSelected);
            holder.eightFrame6.setVisibility(isSelected);
            holder.eightFrame7.setVisibility(isSelected);
            holder.eightFrame8.setVisibility(isSelected);

        }else if("4".equals(String.valueOf(items.get(position).get("panelNum")))){
            holder.fourLayout.setVisibility(View.VISIBLE);
            holder.fourInverterIdText.setText(inverterID);

            // For four panels, inverter types "02", "03" and "04" show readings and "00" shows NC
            // on all four. Any other type sets no power text.
            if(String.valueOf(items.get(position).get("ecu_model")).equals("01")){
                if((items.get(position).get("inverter_type"))!=null && ((String.valueOf(items.get(position).get("inverter_type")).equals("02")||
                        String.valueOf(items.get(position).get("inverter_type")).equals("03")||
                        String.valueOf(items.get(position).get("inverter_type")).equals("04")))) {
                    String power1 = String.valueOf(items.get(position).get("power_1"));
                    String power2 = String.valueOf(items.get(position).get("power_2"));
                    String power3 = String.valueOf(items.get(position).get("power_3"));
                    String power4 = String.valueOf(items.get(position).get("power_4"));

                    if(power1.equals("-")){
                        holder.fourPower1Text.setText("NC");
                    }else {
                        holder.fourPower1Text.setText(power1);
                    }

                    if(power2.equals("-")){
                        holder.fourPower2Text.setText("NC");
                    }else {
                        holder.fourPower2Text.setText(power2);
                    }

                    if(power3.equals("-")){
                        holder.fourPower3Text.setText("NC");
                    }else {
                        holder.fourPower3Text.setText(power3);
                    }

                    if(power4.equals("-")){
                        holder.fourPower4Text.setText("NC");
                    }else {
                        holder.fourPower4Text.setText(power4);
                    }

                }else if((items.get(position).get("inverter_type"))!=null && (String.valueOf(items.get(position).get("inverter_type")).equals("00"))){
                    holder.fourPower1Text.setText("NC");
                    holder.fourPower2Text.setText("NC");
                    holder.fourPower3Text.setText("NC");
                    holder.fourPower4Text.setText("NC");
                }
            }else if(String.valueOf(items.get(position).get("ecu_model")).equals("-")){
                holder.fourLayout.setVisibility(View.GONE);
            }

            if(selectedPositions.get(position) != null && selectedPositions.get(position)){
                isSelected = View.VISIBLE;
            }else {
                isSelected = View.GONE;
            }
            holder.fourFrame1.setVisibility(isSelected);
            holder.fourFrame2.setVisibility(isSelected);
            holder.fourFrame3.setVisibility(isSelected);
            holder.fourFrame4.setVisibility(isSelected);

        }else if("2".equals(String.valueOf(items.get(position).get("panelNum")))){
            holder.twoLayout.setVisibility(View.VISIBLE);

            // Shows characters 6 to 11 of the id: "123456789012" gives "789012". The id needs at
            // least 12 characters, or substring throws StringIndexOutOfBoundsException.
            holder.twoInverterIdText.setText(inverterID.substring(6, 12));
            // For ecu_model "01", any inverter_type other than "00", including a missing one,
            // shows the two power values.
            if(String.valueOf(items.get(position).get("ecu_model")).equals("01")){
                if(items.get(position).get("inverter_type") != null && String.valueOf(items.get(position).get("inverter_type")).equals("00")){
                    holder.twoPower1Text.setText("NC");
                    holder.twoPower2Text.setText("NC");
                }else {
                    String power1 = String.valueOf(items.get(position).get("power_1"));
                    String power2 = String.valueOf(items.get(position).get("power_2"));

                    if(power1.equals("-")){
                        holder.twoPower1Text.setText("NC");
                    }else {
                        holder.twoPower1Text.setText(power1);
                    }
                    if(power2.equals("-")){
                        holder.twoPower2Text.setText("NC");
                    }else {
                        holder.twoPower2Text.setText(power2);
                    }
                }
            }else if(String.valueOf(items.get(position).get("ecu_model")).equals("02")){
                // For ecu_model "02", a machine_code of "FF" shows NC on both channels without
                // reading any status.
                if (items.get(position).get("machine_code") != null && String.valueOf(items.get(position).get("machine_code")).equals("FF")) {
                    holder.twoPower1Text.setText("NC");
                    holder.twoPower2Text.setText("NC");
                }else {
                    //如果PV1或PV2有一个有信号，有数据在去掉没信号的显示
                    String pv1Status = String.valueOf(items.get(position).get("pv1_status"));
                    String pv2Status = String.valueOf(items.get(position).get("pv2_status"));
                    String equipment_status = String.valueOf(items.get(position).get("equipment_status"));

                    // Readings are shown only when equipment_status is "1"; otherwise both
                    // channels show NC. After that, a pv status of "1" shows NC for just that
                    // channel.
                    if (equipment_status.equals("1")) {
                        String power1 = String.valueOf(items.get(position).get("power_1"));
                        String power2 = String.valueOf(items.get(position).get("power_2"));


                        if (pv1Status.equals("1")) {
                            holder.twoPower1Text.setText("NC");
                        } else {
                            // Keeps the text before the first dot, so "123.45" gives "123". The
                            // value must contain a dot, because indexOf returns -1 otherwise and
                            // substring then throws.
                            holder.twoPower1Text.setText(power1.substring(0, power1.indexOf(".")));
                        }

                        if (pv2Status.equals("1")) {
                            holder.twoPower2Text.setText("NC");
                        } else {
                            holder.twoPower2Text.setText(power2.substring(0, power2.indexOf(".")));
                        }

                    } else {
                        holder.twoPower1Text.setText("NC");
                        holder.twoPower2Text.setText("NC");
                    }
                }
            }else if(String.valueOf(items.get(position).get("ecu_model")).equals("-")){
                holder.twoLayout.setVisibility(View.GONE);
            }

            if(selectedPositions.get(position) != null && selectedPositions.get(position)){
                isSelected = View.VISIBLE;
            }else {
                isSelected = View.GONE;
            }
            holder.twoFrame1.setVisibility(isSelected);
            holder.twoFrame2.setVisibility(isSelected);


        }else {
            // Shows characters 9 to 11 of the id: "123456789012" gives "012". As in the two-panel
            // case, the id needs at least 12 characters.
            holder.oneInverterIdText.setText(inverterID.substring(9, 12));
            holder.oneLayout.setVisibility(View.VISIBLE);

            // With one panel and ecu_model "01", the power text is always NC; no reading is looked
            // at.
            if(String.valueOf(items.get(position).get("ecu_model")).equals("01")){
                holder.onePowerText.setText("NC");
            }else if(String.valueOf(items.get(position).get("ecu_model")).equals("02")){
                if (items.get(position).get("machine_code") != null) {
                    // Only machine codes "03" and "FF" show a reading here, while in the two-panel
                    // branch "FF" means NC. Any other code, or a missing one, shows NC.
                    if (String.valueOf(items.get(position).get("machine_code")).equals("03") ||
                            String.valueOf(items.get(position).get("machine_code")).equals("FF")) {
                        String pv1Status = String.valueOf(items.get(position).get("pv1_status"));
                        String equipment_status = String.valueOf(items.get(position).get("equipment_status"));

                        if (equipment_status.equals("1")) {
                            String power1 = String.valueOf(items.get(position).get("power_1"));
                            if (pv1Status.equals("1")) {
                                holder.onePowerText.setText("NC");
                            } else {
                                // Same truncation at the first dot as in the two-panel branch,
                                // with the same need for a dot in the value.
                                holder.onePowerText.setText(power1.substring(0, power1.indexOf(".")));
                            }
                        } else {
                            holder.onePowerText.setText("NC");
                        }
                    } else {
                        holder.onePowerText.setText("NC");
                    }
                }else{
                    holder.onePowerText.setText("NC");
                }
            }else if(String.valueOf(items.get(position).get("ecu_model")).equals("-")){
                holder.oneLayout.setVisibility(View.GONE);
            }

            if(selectedPositions.get(position) != null && selectedPositions.get(position)){
                isSelected = View.VISIBLE;
            }else {
                isSelected = View.GONE;
            }
            holder.oneFrame1.setVisibility(isSelected);
        }

        // The position is captured when the row is bound, and the click later reports this stored
        // value.
        final int adapterPosition = holder.getAdapterPosition();
        // The listener is checked at bind time, so a listener set after rows are bound takes
        // effect only when those rows bind again.
        if(listener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(view, adapterPosition);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if("8".equals(String.valueOf(items.get(position).get("panelNum")))){
            viewType = 8;
        }else if("4".equals(String.valueOf(items.get(position).get("panelNum")))){
            viewType = 4;
        }else if("2".equals(String.valueOf(items.get(position).get("panelNum")))){
            viewType = 2;
        }else {
            viewType = 1;
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Callback that receives the clicked row's view and the adapter position captured at its last
     * bind.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Replaces any earlier listener; rows already bound keep the handler they were given until
     * they bind again.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

}
