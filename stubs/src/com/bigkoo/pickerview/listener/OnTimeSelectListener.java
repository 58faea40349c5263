/*
 * Small stand-in for Android-PickerView (com.contrarywind:Android-PickerView 4.1.9), written for
 * this app: told the date and time confirmed in a TimePickerView, and the view it was shown for.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
