/*
 * Configuration that CollectionFactory builds for type 1001. It uses the same save path as the
 * park, lock and line configurations and differs from them only in its title and its two
 * lower-case location keys.
 */
package com.tornerel.trafficpolice.ui.collection;

import com.tornerel.trafficpolice.R;

public class DirectionCollection implements CollectionConfig {
    private int type;

    public DirectionCollection(int type) {
        this.type = type;
    }

    @Override
    public String getSaveUrl() {
        return "app/illegalPark/save.json";
    }

    @Override
    public String getHandleKey() {
        return "location_handle_direction";
    }

    @Override
    public String getAddressKey() {
        return "location_address_direction";
    }

    @Override
    public int getTitleRes() {
        return R.string.illegallyDirection;
    }
}
