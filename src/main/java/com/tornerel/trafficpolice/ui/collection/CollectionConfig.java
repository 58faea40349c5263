/*
 * Settings that differ between collection screens: title resource, two location keys and the
 * relative save path.
 */
package com.tornerel.trafficpolice.ui.collection;

public interface CollectionConfig {
    int getTitleRes();
    String getHandleKey();
    String getAddressKey();
    String getSaveUrl();
}
