/*
 * Shows address records (receiver name, phone, region parts and detail) in a RecyclerView, one
 * item_address row per entry of the list given to the constructor. onCreateViewHolder inflates the
 * row and the ViewHolder looks up its views once. onBindViewHolder then fills name, phone, the
 * joined address text and the default checkbox from the entry at that position. Taps on a row's
 * edit and delete areas go to the OnItemClickListener with the row position, so the caller decides
 * what editing or deleting does.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;
import com.zalvavia.mm.bean.AddressListResultBean;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder>{
    private Context context;
    private AddressAdapter.OnItemClickListener listener;
    private static final String TAG="AddressAdapter";
    /**
     * Held by reference, not copied; getItemCount reads its size on every call, so the caller must
     * notify the adapter after changing this list.
     */
    private List<AddressListResultBean.Data> mData;

    public AddressAdapter(Context context, List<AddressListResultBean.Data> mData, AddressAdapter.OnItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mData=mData;
    }
    @Override
    public AddressAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address, parent, false);
        AddressAdapter.ViewHolder viewHolder = new AddressAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final AddressAdapter.ViewHolder holder, final int position) {
        holder.tvName.setText(mData.get(position).getReceiver_name());
        holder.tvPhone.setText(mData.get(position).getReceiver_phone());
        // Province, city, district and detail are joined with no separator, e.g. parts A, B, C and
        // D show as ABCD.
        holder.tvAddress.setText(mData.get(position).getProvince_name()+mData.get(position).getCity_name()+mData.get(position).getDistrict_name()+mData.get(position).getDetail_address());
        // is_default 1 checks the box and 0 clears it; any other value leaves the checkbox as it
        // already is.
        if (mData.get(position).getIs_default()==0){
            holder.cbAddress.setChecked(false);
        }else if (mData.get(position).getIs_default()==1){
            holder.cbAddress.setChecked(true);
        }
        // The listener gets the position captured at bind time; with a null listener, taps do
        // nothing.
        holder.llAddressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemEditClick(v, position);
                }
            }
        });
        holder.llAddressDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemDelClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Caches the six row views so each bind avoids repeated findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvPhone;
        private TextView tvAddress;
        private CheckBox cbAddress;
        private LinearLayout llAddressEdit;
        private LinearLayout llAddressDel;
        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            tvAddress = itemView.findViewById(R.id.tv_address);
            cbAddress = itemView.findViewById(R.id.cb_address);
            llAddressEdit=itemView.findViewById(R.id.ll_address_edit);
            llAddressDel=itemView.findViewById(R.id.ll_address_del);

        }
    }

    /**
     * 设置item的监听事件的接口
     */
    public interface OnItemClickListener {
        /**
         * 接口中的点击每一项的实现方法
         *
         * @param view     点击的item的视图
         * @param position 点击的位置
         */
        void onItemEditClick(View view, int position);
        /**
         * Called for a tap on the delete area; like the edit callback, it gets the tapped view and
         * the row position.
         */
        void onItemDelClick(View view, int position);
    }
}
