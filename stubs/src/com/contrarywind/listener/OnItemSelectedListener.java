/*
 * Small stand-in for the WheelView library (com.contrarywind:wheelview 4.1.0), written for this
 * app: told the index of the item a WheelView settles on.
 */
package com.contrarywind.listener;

public interface OnItemSelectedListener {

    void onItemSelected(int index);
}
