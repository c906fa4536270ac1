/*
 * Keeps an append-only list of text messages for a RecyclerView: applyDataMessage adds to the end
 * and reports only that insertion, and each row inflates layout_callback_message and shows one
 * string.
 */
package com.zalvavia.mm.live.messageview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * AutoScrollMessagesView 的适配器：每条消息一行文字，新消息追加在末尾。
 */
public class AutoScrollMessagesAdapter extends RecyclerView.Adapter<AutoScrollMessagesAdapter.ViewHolder> {
    private final List<String> mMessages = new ArrayList<>();

    /**
     * Example: with two messages stored, a third is added at index 2 and notifyItemInserted(2)
     * binds just that row instead of rebinding the list; like any adapter notification, call it on
     * the main thread.
     */
    public void applyDataMessage(String msg) {
        mMessages.add(msg);
        notifyItemInserted(mMessages.size() - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_callback_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textMsg.setText(mMessages.get(position));
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textMsg;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textMsg = itemView.findViewById(R.id.text_msg);
        }
    }
}
