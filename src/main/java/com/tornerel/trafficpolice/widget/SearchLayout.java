/*
 * Loads the search-history rows of one page type through DbUtils, keeps them in histories, and
 * rebuilds one rounded TextView per row inside the parent line-wrapping layout. loadHistory and
 * clearHistory refill the list and redraw it; addHistory saves a row and then reloads. Each view
 * is tagged with its index in histories, and onClick uses that tag to hand back the matching row,
 * so the views and the list must always be rebuilt together.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.util.DbUtils;

import com.tornerel.trafficpolice.bean.HistorySearch;

import java.util.ArrayList;
import java.util.List;

/**
 * The current user's search history for one search page type, newest first, one tappable word per
 * entry, wrapped onto as many lines as needed.
 */
public class SearchLayout extends AutoLineLayout implements View.OnClickListener {

    /**
     * Mirrors the child views one to one: index i here belongs to the view tagged i.
     */
    private final List<HistorySearch> histories = new ArrayList<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position, HistorySearch history);
    }

    public SearchLayout(Context context) {
        super(context);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void loadHistory(int type) {
        histories.clear();
        List<HistorySearch> saved = DbUtils.getHistorySearches(type);
        if (saved != null) {
            // Walks the stored list backwards, so the last stored row is shown first; a null
            // result leaves the history empty.
            for (int i = saved.size() - 1; i >= 0; i--) {
                histories.add(saved.get(i));
            }
        }
        showHistory();
    }

    /**
     * A name already in the shown history is not saved a second time.
     */
    public void addHistory(String name, int type) {
        // The duplicate check sees only the rows last loaded, so it relies on loadHistory having
        // run for the same type.
        for (HistorySearch history : histories) {
            if (name.equals(history.getName())) {
                return;
            }
        }
        DbUtils.saveHistorySearch(new HistorySearch(name, type));
        // Reloading instead of adding the row keeps the shown order and the view tags in step with
        // the stored rows.
        loadHistory(type);
    }

    public void clearHistory(int type) {
        DbUtils.deleteHistorySearches(type);
        histories.clear();
        showHistory();
    }

    public boolean isEmpty() {
        return histories.isEmpty();
    }

    private void showHistory() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < histories.size(); i++) {
            TextView textView = new TextView(getContext());
            textView.setText(histories.get(i).getName());
            textView.setTextColor(0xFF444444);
            textView.setSingleLine(true);
            textView.setPadding((int) (12 * density), (int) (6 * density), (int) (12 * density), (int) (6 * density));
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setStroke((int) density, 0xFFDDDDDD);
            background.setCornerRadius(14 * density);
            textView.setBackgroundDrawable(background);
            textView.setTag(i);
            textView.setOnClickListener(this);
            addView(textView);
        }
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (listener != null) {
            listener.onItemClick(position, histories.get(position));
        }
    }
}
