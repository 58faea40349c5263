/*
 * Called once for each refresh that a CoolRefreshView starts, with that view as the argument.
 */
package com.tornerel.trafficpolice.widget.refresh;

public interface OnRefreshListener {
    void onRefresh(CoolRefreshView view);
}
