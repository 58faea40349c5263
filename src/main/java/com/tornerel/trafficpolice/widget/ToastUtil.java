/*
 * A single stateless static helper that shows a short toast with a fixed message, using whatever
 * context the caller passes.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts shared by the plate scanning screens.
 */
public class ToastUtil {

    /**
     * Shown when a scan gives no valid plate number: the recognition failed, or its result is not a
     * plate.
     */
    public static void show(Context context) {
        Toast.makeText(context, "车牌识别失败，请重试或手动输入", Toast.LENGTH_SHORT).show();
    }
}
