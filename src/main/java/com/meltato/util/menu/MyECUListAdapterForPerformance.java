package com.meltato.util.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;

import java.util.ArrayList;

/**
 * The rows of MyPopupWindowForECUList (ECU ids, module views or display modes). The row equal to
 * nowEcuId shows the check mark; a tap goes to the OnItemClickListener with the row view.
 */
public class MyECUListAdapterForPerformance extends RecyclerView.Adapter<MyECUListAdapterForPerformance.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private ArrayList<String> items;
    private String nowEcuId;
    private Typeface typeface;
    private OnItemClickListener onItemClickListener;

    /**
     * @param titleName the popup title and flag its list kind (1 ECU, 2 module view, 3 display
     *                  mode); the rows look the same for all of them
     */
    public MyECUListAdapterForPerformance(Context context, ArrayList<String> items, String nowEcuId, String titleName, int flag) {
        this.context = context;
        this.items = items;
        this.nowEcuId = nowEcuId;
        this.typeface = Typeface.createFromAsset(context.getAssets(),
                context.getResources().getString(R.string.textfont2));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.performance_popup_eculist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The text is the raw item: the popup sends it back as the chosen value.
        holder.ecuSelectNo.setText(items.get(position));
        holder.ecuSelectNo.setTypeface(typeface);
        holder.ecuSelectImage.setVisibility(items.get(position).equals(nowEcuId) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ecuSelectNo;
        ImageView ecuSelectImage;

        ViewHolder(View itemView) {
            super(itemView);
            ecuSelectNo = (TextView) itemView.findViewById(R.id.ecuSelectNo);
            ecuSelectImage = (ImageView) itemView.findViewById(R.id.ecuSelectImage);
        }
    }
}
