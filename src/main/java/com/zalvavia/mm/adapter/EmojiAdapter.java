/*
 * Feeds a grid of emoji strings, one text cell per entry. Cells are reused through a view holder
 * kept in each view's tag.
 */
package com.zalvavia.mm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvavia.mm.R;

import java.util.List;

/**
 * 表情面板（GridView）的适配器，每格显示一个表情字符；点击由调用方的 OnItemClickListener 处理。
 */
public class EmojiAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference. getCount and getView read it directly, so a caller that changes it must
     * notify the adapter.
     */
    private List<String> emojiList;

    public EmojiAdapter(Context context, List<String> emojiList) {
        this.context = context;
        this.emojiList = emojiList;
    }

    @Override
    public int getCount() {
        return emojiList.size();
    }

    @Override
    public Object getItem(int position) {
        return emojiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to the same emoji only while the
        // list order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled convertView already carries its holder in its tag, so findViewById runs once
        // per inflated cell, not on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_emoji, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tvEmoji.setText(emojiList.get(position));
        return convertView;
    }

    static class ViewHolder {
        TextView tvEmoji;

        ViewHolder(View itemView) {
            tvEmoji = itemView.findViewById(R.id.tv_emoji);
        }
    }
}
