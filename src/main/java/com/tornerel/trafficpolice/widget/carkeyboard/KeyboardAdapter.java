/*
 * Renders a list of key strings as RecyclerView items and reports their clicks to a
 * KeyboardListener. Each bound item shows an icon for the "delete" and "hide" strings or a text
 * label for any other string, and its click calls onDelete, onHide or onKeyPress with that string.
 * updateKeys replaces the whole list and redraws every item, which is how the owner switches key
 * sets.
 */
package com.tornerel.trafficpolice.widget.carkeyboard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;

import java.util.List;

/**
 * 车牌键盘键盘Adapter
 */
public class KeyboardAdapter extends RecyclerView.Adapter {

    private List<String> keys;
    private Context context;
    private KeyboardListener listener;

    public KeyboardAdapter(List<String> keys, Context context, KeyboardListener listener) {
        this.keys = keys;
        this.context = context;
        this.listener = listener;
    }

    /**
     * With no listener, clicks do nothing, since every click handler checks for null first.
     */
    public KeyboardAdapter(List<String> keys, Context context) {
        this.keys = keys;
        this.context = context;
    }

    /**
     * A null or empty list is ignored, so the keys already shown stay on screen.
     */
    public void updateKeys(List<String> keyList) {

        if (keyList != null && keyList.size() > 0) {
            keys = keyList;
            // All items are rebound, so each picks up its new string and click action.
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createKeyViewHolder(parent, viewType);
    }

    @NonNull
    public KeyViewHolder createKeyViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so each item starts without parent-supplied layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_car_plate_keybord, null, false);
        KeyViewHolder holder = new KeyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        bindKey((KeyViewHolder) holder, position);
    }

    public void bindKey(@NonNull KeyViewHolder holder, final int position) {

        final String key = keys.get(position);

        // Holders are recycled, so each branch sets both views' visibility and replaces the click
        // listener; otherwise an item that once showed the delete icon could keep that icon or
        // action after rebinding to a letter.
        if ("delete".equals(key)) {
            holder.icon.setImageResource(R.mipmap.icon_del);
            holder.label.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDelete();
                    }
                }
            });
        } else if ("hide".equals(key)) {
            holder.icon.setImageResource(R.mipmap.icon_hide);
            holder.label.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHide();
                    }
                }
            });
        } else {
            // The label text is written only in this branch; icon branches just hide the label,
            // leaving its old text unseen.
            holder.label.setText(keys.get(position));

            // Clearing the drawable drops any icon left from an earlier delete or hide binding.
            holder.icon.setImageDrawable(null);
            holder.icon.setVisibility(View.GONE);
            holder.label.setVisibility(View.VISIBLE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Sends the string captured at bind time, which matches the list until the
                        // item is rebound.
                        listener.onKeyPress(key);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return keys == null ? 0 : keys.size();
    }

    static class KeyViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        ImageView icon;

        KeyViewHolder(View itemView) {
            super(itemView);
            // Both views are looked up once per holder and reused on every rebind.
            label = (TextView) itemView.findViewById(R.id.app_car_palate_keyboard_item_btn);
            icon = (ImageView) itemView.findViewById(R.id.app_car_palate_keyboard_item_image);
        }
    }

    public interface KeyboardListener {
        /**
         * 隐藏键盘
         */
        void onHide();

        /**
         * 键盘输入
         *
         * @param key
         */
        void onKeyPress(String key);

        /**
         * 删除
         */
        void onDelete();
    }
}
