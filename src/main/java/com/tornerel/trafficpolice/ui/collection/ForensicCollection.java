/*
 * Configuration that CollectionFactory builds for type 6001. Unlike the park, direction, lock and
 * line configurations, it saves to the parkingOrder path, and its two location keys are
 * upper-case.
 */
package com.tornerel.trafficpolice.ui.collection;

import com.tornerel.trafficpolice.R;

public class ForensicCollection implements CollectionConfig {
    private int type;
    public ForensicCollection(int type){
        this.type = type;
    }

    @Override
    public String getSaveUrl() {
        return "app/parkingOrder/saveParkingOrder.json";
    }

    @Override
    public String getHandleKey() {
        return "LOCATION_HANDLE_FORENSIC";
    }

    @Override
    public String getAddressKey() {
        return "LOCATION_ADDRESS_FORENSIC";
    }

    @Override
    public int getTitleRes() {
        return R.string.obtain_evidence;
    }
}
