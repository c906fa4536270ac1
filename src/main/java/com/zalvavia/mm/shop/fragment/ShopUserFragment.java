/*
 * Shows the shop user's order shortcuts: five rows, each of which starts AllOrdersActivity when
 * tapped. The all-orders row sends no extra. The others put an int extra under the key "wait_pay",
 * with the values 1, 2, 3 and 3 in the order of their fields. init must bind the rows before
 * listener attaches the handlers, which is the order onCreateView calls them in.
 */
package com.zalvavia.mm.shop.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zalvavia.mm.R;
import com.zalvavia.mm.shop.activity.AllOrdersActivity;

public class ShopUserFragment extends Fragment {


    private LinearLayout llAllOrders;
    private LinearLayout llWaitPay;
    private LinearLayout llWaitSend;
    private LinearLayout llWaitComment;
    private LinearLayout llFinish;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_shop_user, container, false);

        // listener dereferences the fields that init assigns, so the two calls cannot be swapped.
        init(v);
        listener();
        return v;
    }

    private void init(View v) {
        llAllOrders = v.findViewById(R.id.ll_all_orders);
        llWaitPay = v.findViewById(R.id.ll_wait_pay);
        llWaitSend = v.findViewById(R.id.ll_wait_send);
        llWaitComment = v.findViewById(R.id.ll_wait_comment);
        llFinish = v.findViewById(R.id.ll_finish);
    }

    private void listener() {
        llAllOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No "wait_pay" extra is added, so the activity finds none in its intent.
                Intent intent = new Intent(getActivity(), AllOrdersActivity.class);
                startActivity(intent);
            }
        });

        llWaitPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AllOrdersActivity.class);
                // The int under "wait_pay" is the only thing that tells these launches apart. This
                // row sends 1.
                intent.putExtra("wait_pay", 1);
                startActivity(intent);
            }
        });

        llWaitSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AllOrdersActivity.class);
                // This row sends 2.
                intent.putExtra("wait_pay", 2);
                startActivity(intent);
            }
        });

        llWaitComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AllOrdersActivity.class);
                // This row sends 3, the same value as the last row.
                intent.putExtra("wait_pay", 3);
                startActivity(intent);
            }
        });

        llFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AllOrdersActivity.class);
                intent.putExtra("wait_pay", 3);
                startActivity(intent);
            }
        });
    }

    public void refreshData() {
    }
}
