/*
 * Binds each system message's title, formatted creation time and text into a recycled row. Binding
 * the last position calls onPullToBottom. The call happens on every bind of that row, not once per
 * page, so the listener gets repeated calls whenever the same last row is bound again.
 */
package com.belvorix.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.base.util.StringUtils;
import com.belvorix.im.entity.Message_entity;

import java.util.ArrayList;

/**
 * System messages: title, time and text. Binding the last row asks for the next page through
 * onPullToBottomListener.
 */
public class MessageAdapter extends MyBaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Message_entity> messages;

    public MessageAdapter(Context context, ArrayList<Message_entity> messages) {
        this.context = context;
        this.messages = messages;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty; then getView never runs and the listener is never called.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Message_entity getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_item, parent, false);
            holder = new ViewHolder();
            holder.tv_1 = (TextView) convertView.findViewById(R.id.tv_1);
            holder.tv_2 = (TextView) convertView.findViewById(R.id.tv_2);
            holder.tv_3 = (TextView) convertView.findViewById(R.id.tv_3);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Message_entity msg = getItem(position);
        // Prefixing "" shows a null title or text as the word null.
        holder.tv_1.setText("" + msg.getTitle());
        holder.tv_2.setText(StringUtils.getFormatChatTime(msg.getCreate_time(), context));
        holder.tv_3.setText("" + msg.getContent());
        // With 20 messages only position 19 triggers the call, and nothing happens while no
        // listener is set.
        if (position == getCount() - 1 && onPullToBottomListener != null) {
            onPullToBottomListener.onPullToBottom();
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tv_1, tv_2, tv_3;
    }
}
