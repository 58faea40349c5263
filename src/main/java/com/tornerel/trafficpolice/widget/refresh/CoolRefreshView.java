/*
 * Lets many listeners hear of one refresh. The base class's single listener slot is filled once in
 * init with a forwarder, and setRefreshing adds the same notification for refreshes started from
 * code.
 */
package com.tornerel.trafficpolice.widget.refresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.tornerel.trafficpolice.widget.refresh.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container for one scrolling child. A pull past the trigger distance shows the
 * header's spinner and calls every added listener, and so does setRefreshing(true) when no refresh
 * is running; setRefreshing(false) hides the spinner again.
 */
public class CoolRefreshView extends SwipeRefreshLayout {

    private final List<com.tornerel.trafficpolice.widget.refresh.OnRefreshListener> refreshListeners = new ArrayList<>();

    public CoolRefreshView(Context context) {
        super(context);
        init();
    }

    public CoolRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Calling setOnRefreshListener elsewhere would replace this forwarder, and the added
        // listeners would no longer hear of pulls.
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notifyRefresh();
            }
        });
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Must be read before super changes the state. Read this way, a second setRefreshing(true)
        // during a running refresh calls no listener again.
        boolean start = refreshing && !isRefreshing();
        super.setRefreshing(refreshing);
        if (start) {
            notifyRefresh();
        }
    }

    private void notifyRefresh() {
        // A copy, so a listener may add another while being called.
        for (com.tornerel.trafficpolice.widget.refresh.OnRefreshListener listener : new ArrayList<>(refreshListeners)) {
            listener.onRefresh(this);
        }
    }

    public void setPullHeader(MaterialHeader header) {
        // Only the header's colours are used.
        setColorSchemeColors(header.getColors());
    }

    public void addOnRefreshListener(com.tornerel.trafficpolice.widget.refresh.OnRefreshListener listener) {
        // There is no duplicate check, so a listener added twice is called twice per refresh.
        refreshListeners.add(listener);
    }
}
