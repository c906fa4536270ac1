/*
 * Shows a grid of image strings loaded with Glide and center-cropped; tapping an image opens an
 * ImagePreviewDialog for that same string.
 */
package com.zalvavia.mm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;
import com.zalvavia.mm.dialog.ImagePreviewDialog;

import java.util.ArrayList;

public class ImgGridAdapter extends RecyclerView.Adapter<ImgGridAdapter.ImgViewHolder> {

    private ArrayList<String> data;
    public ImgGridAdapter(ArrayList<String> data) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing. A
        // non-null list is kept by reference.
        this.data = data == null ? new ArrayList<>() : data;
    }

    @NonNull
    @Override
    public ImgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_img_grid, parent, false);
        return new ImgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImgViewHolder holder, int position) {
        String path = this.data.get(position);

        // The placeholder shows while loading and the error drawable if loading fails. The click
        // handler below captures this row's path, so the preview opens the image this row
        // displays.
        Glide.with(holder.itemView.getContext())
                .load(path)
                .placeholder(R.drawable.ic_launcher_background) //加载站位图
                .error(R.drawable.ic_launcher_foreground) //报错显示的图
                .centerCrop() //剪切
                .into(holder.iv); // 设置图片视图

        // 点击预览大图
        holder.iv.setOnClickListener(v -> new ImagePreviewDialog(v.getContext(), path).show());
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * Holds only the image view that Glide fills.
     */
    static class ImgViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        public ImgViewHolder(@NonNull View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv_item);
        }
    }
}
