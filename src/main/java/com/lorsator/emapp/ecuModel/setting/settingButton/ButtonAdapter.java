/*
 * Binds a list of ButtonBean items to a grid in which each item is either a section header or a
 * tappable entry, chosen per position from its button attribute. getItemViewType returns 1 for
 * "title" items and 2 otherwise, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the text, the icon and, for headers, the icon rotation. The adapter reads
 * the list it was given directly, so its owner edits that list in place and then notifies the
 * adapter. Clicks report the bean's number, not its adapter position, to the registered listener.
 */
package com.lorsator.emapp.ecuModel.setting.settingButton;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.bean.ButtonBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置按钮列表适配器
 */
public class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ButtonViewHolder> {
    private Context context;
    private List<ButtonBean> buttons;
    private LayoutInflater inflater;
    private List<ButtonBean> items = new ArrayList<>();

    private OnButtonClickListener listener;

    /**
     * Only the caller's list reference is kept, so getItemCount and binding always see the owner's
     * current contents once it calls a notify method.
     */
    public ButtonAdapter(Context context, List<ButtonBean> buttons) {
        this.listener = null;
        this.context = context;
        this.buttons = buttons;
    }

    @Override
    public ButtonAdapter.ButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder viewHolder = null;

        // Both holder types share the ButtonViewHolder base, which has fields for both layouts, so
        // the type chosen here decides which pair of fields is filled.
        switch (viewType) {
            case 1:
                viewHolder = new TitleViewHolder(inflater.inflate(R.layout.item_button_title, parent, false));
                break;
            case 2:
                viewHolder = new ContentViewHolder(inflater.inflate(R.layout.item_button_list, parent, false));
                break;
            default:
                break;
        }

        return (ButtonAdapter.ButtonViewHolder) viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ButtonViewHolder holder, int position) {
        final ButtonBean bean = buttons.get(position);

        if (null != bean) {
            // Headers also get the bean's rotation, which the fragment switches between 0 and 180
            // when a group is collapsed or expanded.
            if ("title".equals(buttons.get(position).getButtonAttr())) {
                holder.titleText.setText(bean.getName());
                holder.titleIcon.setImageResource(bean.getDrawable());
                holder.titleIcon.setRotation(bean.getButtonRotation());
            } else {
                holder.contentText.setText(bean.getName());
                holder.contentIcon.setImageResource(bean.getDrawable());
            }
        }

        // The click handler is attached only if a listener was registered before this bind. It
        // reports the bean's number and falls back to the adapter position only for a null bean,
        // so a header numbered 2 reports 2 wherever it sits in the list.
        if (null != listener) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int poi = position;
                    if (null != bean) {
                        poi = bean.getNumber();
                    }
                    listener.onButtonClick(view, poi, bean);
                }
            });
        }
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 2;
        // Any attribute other than "title", including null, maps to type 2.
        if ("title".equals(String.valueOf(buttons.get(position).getButtonAttr()))) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return buttons.size();
    }

    public interface OnButtonClickListener {
        void onButtonClick(View view, int position, ButtonBean bean);
    }

    public class ContentViewHolder extends ButtonAdapter.ButtonViewHolder {

        public ContentViewHolder(View view) {
            super(view);
            this.contentText = view.findViewById( R.id.tv_content);
            this.contentIcon = view.findViewById(R.id.iv_content);
        }
    }

    public class TitleViewHolder extends ButtonViewHolder {

        public TitleViewHolder(View view) {
            super(view);
            this.titleText = view.findViewById(R.id.tv_title);
            this.titleIcon = view.findViewById(R.id.iv_title);
        }
    }

    /**
     * Each subclass fills only the pair of fields found in its own layout and leaves the other
     * pair null. Binding must therefore pick the pair with the same "title" check that chose the
     * view type.
     */
    class ButtonViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        ImageView contentIcon;

        TextView titleText;
        ImageView titleIcon;

        private ButtonViewHolder(View itemView) {
            super(itemView);
        }
    }
}
