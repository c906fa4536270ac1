/*
 * Shows the picked images plus one trailing add cell, using two view types chosen by position.
 * Each image cell loads its file with Glide, shows a progress bar while its item is uploading, and
 * forwards delete taps by position. The add cell forwards taps with its view. The adapter keeps no
 * state besides the shared item list and the two listeners, so callers update SelectedImageItem
 * fields or the list and then notify.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;

import java.io.File;
import java.util.List;

/**
 * 举报页已选图片的横向列表：每张图显示缩略图、删除按钮和上传中进度，最后一格是添加按钮。
 * 数量上限由调用方在添加回调里判断。
 */
public class SelectedImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: every position below the list size is an image; the one position equal to the
     * list size is the add cell.
     */
    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_ADD = 1;

    private Context context;
    private List<SelectedImageItem> mData;
    private OnImageRemoveListener onImageRemoveListener;
    private OnAddImageListener onAddImageListener;

    /**
     * The list is kept by reference. The listeners are set afterwards and may stay null, in which
     * case taps do nothing.
     */
    public SelectedImageAdapter(Context context, List<SelectedImageItem> mData) {
        this.context = context;
        this.mData = mData;
    }

    public void setOnImageRemoveListener(OnImageRemoveListener onImageRemoveListener) {
        this.onImageRemoveListener = onImageRemoveListener;
    }

    public void setOnAddImageListener(OnAddImageListener onAddImageListener) {
        this.onAddImageListener = onAddImageListener;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with 2 images, positions 0 and 1 are images and position 2 is the add cell.
        // With an empty list, position 0 is the add cell.
        return position < mData.size() ? TYPE_IMAGE : TYPE_ADD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ADD) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_image, parent, false);
            return new AddViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddViewHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add cell has no data; it only passes the tapped view to the caller.
                    if (onAddImageListener != null) {
                        onAddImageListener.onAddImage(v);
                    }
                }
            });
            return;
        }
        ImageViewHolder imageHolder = (ImageViewHolder) holder;
        SelectedImageItem item = mData.get(position);
        // centerCrop fills the thumbnail from the local file, cropping the overflow.
        Glide.with(context)
                .load(item.getFile())
                .centerCrop()
                .into(imageHolder.ivImage);
        // 上传中显示进度
        imageHolder.pbLoading.setVisibility(item.isUploading() ? View.VISIBLE : View.GONE);
        imageHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onImageRemoveListener != null) {
                    // The position is read at tap time, so it matches the list after earlier
                    // removals. The listener gets whatever getAdapterPosition returns, which is
                    // NO_POSITION (-1) for a row already being removed.
                    onImageRemoveListener.onRemoveImage(imageHolder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // 多出的一格是添加按钮
        return mData.size() + 1;
    }

    /**
     * Called with the position of the image to remove. Removing it from the list and notifying is
     * left to the caller.
     */
    public interface OnImageRemoveListener {
        void onRemoveImage(int position);
    }

    public interface OnAddImageListener {
        void onAddImage(View view);
    }

    /**
     * 一张已选图片及其上传状态，上传成功后保存服务器返回的地址。
     */
    public static class SelectedImageItem {
        /**
         * Set once in the constructor; only the upload fields change afterwards.
         */
        private File file;
        private boolean uploading;
        private boolean uploaded;
        private String uploadedUrl;

        public SelectedImageItem(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public boolean isUploading() {
            return uploading;
        }

        public void setUploading(boolean uploading) {
            this.uploading = uploading;
        }

        public boolean isUploaded() {
            return uploaded;
        }

        public void setUploaded(boolean uploaded) {
            this.uploaded = uploaded;
        }

        public String getUploadedUrl() {
            return uploadedUrl;
        }

        public void setUploadedUrl(String uploadedUrl) {
            this.uploadedUrl = uploadedUrl;
        }
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        ImageView ivDelete;
        ProgressBar pbLoading;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.iv_image);
            ivDelete = itemView.findViewById(R.id.iv_delete);
            pbLoading = itemView.findViewById(R.id.pb_loading);
        }
    }

    /**
     * No view references are needed, since the whole item view is the click target.
     */
    static class AddViewHolder extends RecyclerView.ViewHolder {
        public AddViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
