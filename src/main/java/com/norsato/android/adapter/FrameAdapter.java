/*
 * Shows a list of frame images in a RecyclerView and tracks which position is selected. A tap on
 * an item goes through the holder's click listener to selectFrame. selectFrame refreshes the old
 * and new rows and then informs the registered listener. onBindViewHolder marks only the row at
 * selectedPosition as selected. Clicks depend on the RecyclerView stored in
 * onAttachedToRecyclerView, which maps a tapped view back to its adapter position.
 */
package com.norsato.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import beauty.sweet.camera.selfie.R;

import com.norsato.android.framelibrary.FrameData;

import java.util.ArrayList;

public class FrameAdapter extends RecyclerView.Adapter {

    private ArrayList<FrameData> frames;
    /**
     * Starts at 0, so the first frame is drawn as selected before any tap.
     */
    private int selectedPosition = 0;
    OnFrameSelectedListener listener;
    RecyclerView recyclerView;

    public FrameAdapter(ArrayList<FrameData> frames) {
        this.frames = frames;
    }

    @Override
    public int getItemCount() {
        return this.frames.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFrameView(parent, viewType);                               // 返回封装好的 FrameViewHolder
    }

    /**
     * Both notifyItemChanged calls are needed: the first rebinds the previously selected row so it
     * loses its selected look, and the second rebinds the new one. For example, moving from 2 to 5
     * rebinds rows 2 and 5 only. The forced flag is passed through unchanged, and a tap always
     * sends false.
     */
    public void selectFrame(int position, boolean forced) {
        notifyItemChanged(selectedPosition);                                         // 将 上一次选中状态取消
        selectedPosition = position;
        notifyItemChanged(selectedPosition);                                         // 设置新的 选中状态。
        listener.onFrameSelected(selectedPosition, forced);
        // 通知外部发生改变
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFrameView((FrameViewHolder) holder, position);
        // 对应的position得: 框    并设置选中状态
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {       // 记录当前的RecyclerView
        this.recyclerView = recyclerView;
    }

    public void setOnFrameSelectedListener(OnFrameSelectedListener listener) {
        this.listener = listener;
        // 把外界的：   OnFrameSelectedListener 传进来
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {

        public ImageView frameImage;

        public FrameViewHolder(View itemView) {
            super(itemView);
            this.frameImage = itemView.findViewById(R.id.frame_recycle_image_view);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up from the tapped view at click time, not captured
                    // at bind time, so a recycled holder reports the row it currently shows.
                    selectFrame(recyclerView.getChildAdapterPosition(v), false);
                }
            });
            // 点击后：定位被点击的对象并更新选中状态。
        }
    }

    public FrameViewHolder createFrameView(ViewGroup parent, int viewType) {
        return new FrameViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_frame_recycler, parent, false));
    }

    public void bindFrameView(FrameViewHolder holder, int position) {
        holder.frameImage.setImageResource(frames.get(position).imageRes);      // 赋值到布局中：
        // Compared on every bind, so the selected state follows selectedPosition even after views
        // are recycled.
        holder.itemView.setSelected(selectedPosition == position);       // 判断是否是选中状态
    }

    public interface OnFrameSelectedListener {
        public void onFrameSelected(int position, boolean forced);
    }

}
