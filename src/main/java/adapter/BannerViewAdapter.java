package adapter;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorsator.emapp.apStorage.bean.BannerViewBean;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

/**
 * Banner pages made of ready views (BannerViewBean.view) or drawable resources (imageRes). Each
 * page is a full-size frame that holds the bean's view.
 */
public class BannerViewAdapter extends BannerAdapter<BannerViewBean, BannerViewAdapter.PageHolder> {

    public BannerViewAdapter(List<BannerViewBean> data) {
        super(data);
    }

    @Override
    public PageHolder onCreateHolder(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        // The banner's ViewPager2 requires pages that fill it.
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PageHolder(frame);
    }

    @Override
    public void onBindView(PageHolder holder, BannerViewBean data, int position, int size) {
        holder.frame.removeAllViews();
        if (data.view != null) {
            // A view has one parent; a rebound page takes it from the frame that held it before.
            ViewGroup oldParent = (ViewGroup) data.view.getParent();
            if (oldParent != null) {
                oldParent.removeView(data.view);
            }
            holder.frame.addView(data.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (data.imageRes != null) {
            ImageView image = new ImageView(holder.frame.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(data.imageRes);
            holder.frame.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public static class PageHolder extends RecyclerView.ViewHolder {
        final FrameLayout frame;

        PageHolder(@NonNull FrameLayout frame) {
            super(frame);
            this.frame = frame;
        }
    }
}
