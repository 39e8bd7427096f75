/*
 * Shows a list of ECU ids in a RecyclerView popup whose width is a fraction of the screen width,
 * and records which row matches the current id. Clicking a row moves the selection marker from the
 * previously selected row to the clicked one and posts a Message carrying that row's text under
 * "ecuId" to one of two fragment handlers, chosen by whether titleName is empty. The RecyclerView,
 * layout manager and selected position are static fields, so they are shared by every instance and
 * a newer popup replaces what an older popup's click listener reads. The adapter receives the same
 * list, id, title and flag to draw the rows.
 */
package com.meltato.util.popwindow;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltato.R;
import com.meltato.main.data.access.ModuleFragment;
import com.meltato.main.data.access.PerformanceFragment;
import com.meltato.util.menu.MyECUListAdapterForPerformance;
import com.meltato.util.menu.layoutManager;

import java.util.ArrayList;

/**
 * 展示ECU的List的弹框，把这部分东西抽取出来
 */
public class MyPopupWindowForECUList extends PopupWindow {
    /**
     * 展示列表用的RecyclerView
     */
    private static RecyclerView eculistView;
    /**
     * 选中的pos
     */
    private static int nowSelectedPos;
    /**
     * 基本的布局加载器
     */
    private static layoutManager layoutManager;


    /**
     *
     * @param context 上下文
     * @param ecuArrayList 展示用的ECU的集合
     * @param nowEcuId 当前选中的ECU的值
     * @param titleName 大标题
     * @param widthCoeff 相对屏幕宽度的系数，为0时取0.6
     * @param flag 决定回调消息的what值
     */
    public MyPopupWindowForECUList(Context context, ArrayList<String> ecuArrayList,final String nowEcuId,String titleName,double widthCoeff, final int flag){
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.performance_popup_eculistview, null, false);

        TextView ecuListText = (TextView)view.findViewById(R.id.ecuListText);
        // Stored in a static field, so each construction replaces the list view held for earlier
        // instances.
        eculistView = (RecyclerView) view.findViewById(R.id.eculistView);
        //字体化了一下
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.textfont2));
        ecuListText.setTypeface(typeFace);

        //这个判断是做了取titleName哪个值给Title用
        if(!"".equals(titleName) && !"1".equals(titleName)){
            ecuListText.setText(titleName);
        }
        //做了判断，把当前选中的pos做一下固定，为了选中后的显示方便一些
        nowSelectedPos = -1;
        for(int i = 0 ; i < ecuArrayList.size() ; i++){
            // nowEcuId must not be null. The first matching entry wins. If no entry matches,
            // nowSelectedPos stays -1.
            if(nowEcuId.equals(ecuArrayList.get(i))){
                nowSelectedPos = i;
                break;
            }
        }

        //下面的这些是展示用RecyclerView的基本用法
        eculistView.setHasFixedSize(true);
        // A fresh layout manager per popup, kept in the static field that the click listener uses
        // to look up the previously selected row's view.
        layoutManager = new layoutManager(context);
        eculistView.setLayoutManager(layoutManager);
        // 添加竖直方向的分割线
        eculistView.addItemDecoration(new DividerItemDecoration(context,DividerItemDecoration.VERTICAL));
        //数据适配部分
        MyECUListAdapterForPerformance myECUListAdapter = new MyECUListAdapterForPerformance(context,ecuArrayList,nowEcuId,titleName,flag);
        eculistView.setAdapter(myECUListAdapter);
        //具体的事件监听，主要看点击
        myECUListAdapter.setOnItemClickListener(new MyECUListAdapterForPerformance.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked row's marker is shown only if the row view contains one.
                ImageView imageView = (ImageView) view.findViewById(R.id.ecuSelectImage);
                if(imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
                // findViewByPosition returns null for -1 and for rows not currently laid out, so
                // in those cases no old marker is hidden; clicking the already selected row also
                // skips the hide, leaving the marker just shown visible.
                View previousRow = layoutManager.findViewByPosition(nowSelectedPos);
                if(previousRow != null && nowSelectedPos != position) {
                    ((ImageView) previousRow.findViewById(R.id.ecuSelectImage)).setVisibility(View.GONE);
                }
                nowSelectedPos = position;
                // The id sent is the text displayed in the row, not the list entry looked up by
                // position.
                TextView ecuText = (TextView) view.findViewById(R.id.ecuSelectNo);
                String ecuSelect = ecuText.getText().toString();
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                // what equals flag for 1, 2 and 3; any other flag leaves what at 0, the value of a
                // freshly obtained Message.
                if(flag == 1){
                    message.what = 1;
                }
                else if(flag == 2){
                    message.what = 2;
                }
                else if(flag == 3){
                    message.what = 3;
                }
                bundle.putString("ecuId",ecuSelect);
                message.setData(bundle);
                // An empty titleName routes to PerformanceFragment.ecuListHandler; any other
                // title, including "1", routes to ModuleFragment.selectHandler.
                if("".equals(titleName)) {
                    PerformanceFragment.ecuListHandler.sendMessage(message);
                }
                else{
                    ModuleFragment.selectHandler.sendMessage(message);
                }
            }
        });

        WindowManager manager = (WindowManager)context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outmetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outmetrics);
        // Zero means use the default 0.6, so a 1080-pixel-wide screen gives (int)(1080 * 0.6) =
        // 648 px; any other value is used as given, so a value above 1 makes the popup wider than
        // the screen.
        if(widthCoeff == 0){
            widthCoeff = 0.6;
        }

        int width = (int) (outmetrics.widthPixels * widthCoeff);
        //弹出框的view
        this.setContentView(view);
        //弹出框的宽度
        this.setWidth(width);
        //弹出框的高度
        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);

        this.setAnimationStyle(R.style.AnimECUList);//动画效果
        this.setFocusable(true);
        //设置背景，不设置的话弹出框的外观和它的parent是一样的，不能够与其它界面区别开来
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.transparent));
        this.setBackgroundDrawable(dw);
        this.setOutsideTouchable(false);
    }
}
