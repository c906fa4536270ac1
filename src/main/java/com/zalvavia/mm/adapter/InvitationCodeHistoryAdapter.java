/*
 * Fills each row of an invitation-record list from a list supplied by the caller.
 * onCreateViewHolder inflates the item layout, and ViewHolder looks up the four text views once
 * per layout. onBindViewHolder writes the title, the state text and the plan title for the
 * position. It then picks the timestamp, the badge background and the text color from the record's
 * numeric state. The adapter keeps the caller's list by reference, so changes to it appear only
 * after the caller notifies the adapter.
 */
package com.zalvavia.mm.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.InvitationCodeBean;

import java.util.List;

public class InvitationCodeHistoryAdapter extends RecyclerView.Adapter<InvitationCodeHistoryAdapter.ViewHolder>{
    private static final String TAG = "InvitationCodeHistoryAdapter";
    private Context context;
    /**
     * The caller's list, held by reference; it may be null, and both the bind check and
     * getItemCount treat null as empty.
     */
    private List<InvitationCodeBean.Data> mData;

    public InvitationCodeHistoryAdapter(Context context, List<InvitationCodeBean.Data> mData) {
        this.context = context;
        this.mData = mData;
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder 调用，创建ViewHolder");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invitation_code, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 边界检查
        if (mData == null || position >= mData.size()) {
            // Returning early leaves the holder showing whatever it was last bound to.
            Log.e(TAG, "onBindViewHolder: 数据为空或位置越界");
            return;
        }

            holder.tvTitle.setText(mData.get(position).getColumn_title());
            holder.tvType.setText(mData.get(position).getState_text());
            holder.tvClass.setText(mData.get(position).getColumn_plan_title());
            //0待接受 1同意 2取消
            if (mData.get(position).getState() == 0){
                // A pending record (state 0) shows its creation time, while states 1 and 2 show
                // the last update time; any other state value changes none of the time, background
                // or color.
                holder.tvTime.setText(mData.get(position).getCreated_at());
                holder.tvType.setBackgroundResource(R.drawable.rounded_shape_code_send_bg);
                holder.tvType.setTextColor(Color.parseColor("#ffc2410c"));
            }else if (mData.get(position).getState() == 1) {
                holder.tvTime.setText(mData.get(position).getUpdated_at());
                holder.tvType.setBackgroundResource(R.drawable.rounded_shape_code_sure_bg);
                holder.tvType.setTextColor(Color.parseColor("#ff16a34a"));
            }else if(mData.get(position).getState() == 2) {
                holder.tvTime.setText(mData.get(position).getUpdated_at());
                holder.tvType.setBackgroundResource(R.drawable.rounded_shape_code_cannel_bg);
                holder.tvType.setTextColor(Color.parseColor("#ffdc2626"));
            }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so RecyclerView never asks to bind one.
        return mData != null ? mData.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvType;
        TextView tvClass;
        TextView tvTime;
        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvType = itemView.findViewById(R.id.tv_type);
            tvClass = itemView.findViewById(R.id.tv_class);
            tvTime = itemView.findViewById(R.id.tv_time);
        }
    }
}
