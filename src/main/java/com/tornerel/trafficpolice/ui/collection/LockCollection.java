/*
 * Configuration that CollectionFactory builds for type 1002. It shares the illegalPark save path
 * with the park, direction and line configurations and has its own title and "lock" location keys.
 */
package com.tornerel.trafficpolice.ui.collection;

import com.tornerel.trafficpolice.R;

public class LockCollection implements CollectionConfig {
    private int type;

    public LockCollection(int type) {
        this.type = type;
    }

    @Override
    public String getSaveUrl() {
        return "app/illegalPark/save.json";
    }

    @Override
    public String getHandleKey() {
        return "location_handle_lock";
    }

    @Override
    public String getAddressKey() {
        return "location_address_lock";
    }

    @Override
    public int getTitleRes() {
        return R.string.illegallyLock;
    }
}
