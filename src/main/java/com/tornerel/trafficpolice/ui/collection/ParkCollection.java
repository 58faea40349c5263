/*
 * Configuration that CollectionFactory builds for type 1 and for any unknown type code. It saves
 * to the illegalPark path and uses the "park" location keys with the illegal-parking title.
 */
package com.tornerel.trafficpolice.ui.collection;

import com.tornerel.trafficpolice.R;

public class ParkCollection implements CollectionConfig {
    private int type;

    public ParkCollection(int type) {
        this.type = type;
    }

    @Override
    public String getSaveUrl() {
        return "app/illegalPark/save.json";
    }

    @Override
    public String getHandleKey() {
        return "location_handle_park";
    }

    @Override
    public String getAddressKey() {
        return "location_address_park";
    }

    @Override
    public int getTitleRes() {
        return R.string.illegallyParkedCollect;
    }
}
