/*
 * Shows contacts in a RecyclerView as rows of a name and a circular avatar, each inflated from
 * item_person_contacts. The constructor keeps the caller's list and click listener without copying
 * the list, so the caller owns any updates and must notify the adapter. onBindViewHolder reads one
 * entry per position, sets the name, has Glide load and circle-crop the head image, and forwards
 * clicks on the row layout together with the bound position.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.PersonContactsBean;

import java.util.List;

public class PersonContactsAdapter extends RecyclerView.Adapter<PersonContactsAdapter.ViewHolder> {
    private static final String TAG = "PersonContactsAdapter";
    private Context context;
    private List<PersonContactsBean.Data> mData;
    /**
     * May be null, in which case clicks are ignored.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llPersonContacts;
        TextView tvPersonContacts;
        ImageView ivPersonContacts;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            llPersonContacts = itemView.findViewById(R.id.ll_person_contacts);
            tvPersonContacts = itemView.findViewById(R.id.tv_person_contacts);
            ivPersonContacts = itemView.findViewById(R.id.iv_person_contacts);
        }
    }

    public PersonContactsAdapter(Context context, List<PersonContactsBean.Data> mData, OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData = mData;
        Log.d(TAG, "Adapter构造函数调用，数据条数: " + (mData != null ? mData.size() : 0));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person_contacts, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // 先检查数据是否已加载
        if (mData == null || position >= mData.size()) {
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

        // Reached only when the list is non-null and the position is in range. Otherwise the early
        // return leaves a recycled row's old contents in place.
        PersonContactsBean.Data dataItem = mData.get(position);
        holder.tvPersonContacts.setText(dataItem.getName());
        // Glide is started from the context stored at construction. circleCrop scales and crops
        // the avatar to a circle that fits the view.
        Glide.with(context)
                .load(dataItem.getHead_img())
                .circleCrop()
                .into(holder.ivPersonContacts);
        holder.llPersonContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the clicked row layout and the position captured at bind time.
                    listener.onItemClick(v, position);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
