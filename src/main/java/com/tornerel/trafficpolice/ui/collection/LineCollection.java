/*
 * Configuration that CollectionFactory builds for type 1003. It shares the illegalPark save path
 * with the park, direction and lock configurations and has its own title and "line" location keys.
 */
package com.tornerel.trafficpolice.ui.collection;

import com.tornerel.trafficpolice.R;

public class LineCollection implements CollectionConfig {
    private int type;

    public LineCollection(int type) {
        this.type = type;
    }

    @Override
    public String getSaveUrl() {
        return "app/illegalPark/save.json";
    }

    @Override
    public String getHandleKey() {
        return "location_handle_line";
    }

    @Override
    public String getAddressKey() {
        return "location_address_line";
    }

    @Override
    public int getTitleRes() {
        return R.string.lineBall;
    }
}
