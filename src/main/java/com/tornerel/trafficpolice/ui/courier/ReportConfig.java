/*
 * Supplies the settings for courier evidence collection to the shared collection flow: the submit
 * endpoint path, two location key names, and the page title resource.
 */
package com.tornerel.trafficpolice.ui.courier;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.ui.collection.CollectionConfig;

public class ReportConfig implements CollectionConfig {

    private int type;

    public ReportConfig(int type) {
        this.type = type;
    }

    @Override
    public String getSaveUrl() {
        return "app/deliveryReport/submitReport.json";
    }

    @Override
    public String getHandleKey() {
        return "LOCATION_HANDLE_COURIER";
    }

    @Override
    public String getAddressKey() {
        return "LOCATION_ADDRESS_COURIER";
    }

    @Override
    public int getTitleRes() {
        return R.string.courier_obtain_evidence;
    }
}
