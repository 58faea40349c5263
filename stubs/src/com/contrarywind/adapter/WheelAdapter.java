/*
 * Small stand-in for the WheelView library (com.contrarywind:wheelview 4.1.0), written for this
 * app: the items a WheelView shows.
 */
package com.contrarywind.adapter;

/**
 * Lacks the library's indexOf.
 */
public interface WheelAdapter<T> {

    int getItemsCount();

    T getItem(int index);
}
