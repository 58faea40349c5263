/*
 * Supplies AMap with one shared info-window view for patrol check-point markers and wires its
 * buttons for each marker. getInfoWindow builds the row of title, sign and close texts once and
 * returns that same view for every marker. showSignState then finds the children by tag, writes
 * the marker's title and the sign-in or sign-out label, and replaces both click listeners with
 * ones bound to that marker and state. Both listener interfaces may be set at once, and every tap
 * notifies each one that is set. release clears all state, after which getInfoWindow returns null.
 */
package com.tornerel.trafficpolice.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;

/**
 * Map info window for a patrol check point: the point's title, a sign button and a close button.
 * showSignState fills it for a marker before the map shows it; with signed false the button signs
 * in, with true it signs out. Taps go to whichever listeners are set.
 */
public class RoutinePatrolInfoWindow implements AMap.InfoWindowAdapter {

    private static final String TAG_TITLE = "title";
    private static final String TAG_SIGN = "sign";
    private static final String TAG_CLOSE = "close";

    /**
     * The single cached view; it is null until the first getInfoWindow call that has a context,
     * and null again after release.
     */
    private View infoWindow;
    private Context context;
    private InfoWindowListener listener;
    private OnSignClickListener signClickListener;

    public interface InfoWindowListener {
        void onInfoWindowClick(Marker marker);

        void onSignClick(Marker marker);
    }

    public interface OnSignClickListener {
        void onCloseClick(Marker marker);

        void onSignClick(Marker marker, boolean isStand);
    }

    public RoutinePatrolInfoWindow(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Built once and reused for every marker; showSignState refills it.
        if (infoWindow == null && context != null) {
            infoWindow = createView(context);
        }
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Only getInfoWindow supplies the view, so this returns null for every marker.
        return null;
    }

    private View createView(Context context) {
        // Sizes are given in dp and scaled to pixels: at density 3, the 10 dp padding becomes 30
        // px and the 6 dp corner radius becomes 18 px.
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (10 * density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(6 * density);
        layout.setBackgroundDrawable(background);

        TextView title = new TextView(context);
        // The tags let showSignState find each child in whatever view it is handed.
        title.setTag(TAG_TITLE);
        title.setTextColor(0xFF333333);
        layout.addView(title);

        TextView sign = new TextView(context);
        sign.setTag(TAG_SIGN);
        sign.setTextColor(Color.WHITE);
        sign.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable signBackground = new GradientDrawable();
        signBackground.setColor(0xFF3396FC);
        signBackground.setCornerRadius(4 * density);
        sign.setBackgroundDrawable(signBackground);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = padding;
        layout.addView(sign, params);

        TextView close = new TextView(context);
        close.setTag(TAG_CLOSE);
        close.setText("关闭");
        close.setTextColor(0xFF999999);
        close.setPadding(padding, 0, 0, 0);
        layout.addView(close);
        return layout;
    }

    /**
     * Expects the view built by createView, which is the one getInfoWindow returns; a null view is
     * ignored. A null or empty marker title falls back to the default check-point label.
     */
    public void showSignState(final Marker marker, View view, final boolean signed) {
        if (view == null) {
            return;
        }
        TextView title = (TextView) view.findViewWithTag(TAG_TITLE);
        title.setText(TextUtils.isEmpty(marker.getTitle()) ? "打卡点" : marker.getTitle());
        TextView sign = (TextView) view.findViewWithTag(TAG_SIGN);
        sign.setText(signed ? "签退" : "签到");
        // Set again on every fill, so the taps always carry the marker shown now.
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSignClick(marker);
                }
                if (signClickListener != null) {
                    // The shown state is passed as isStand: false for a sign-in tap, true for a
                    // sign-out tap.
                    signClickListener.onSignClick(marker, signed);
                }
            }
        });
        // A close tap reports onInfoWindowClick to the first listener and onCloseClick to the
        // second.
        view.findViewWithTag(TAG_CLOSE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInfoWindowClick(marker);
                }
                if (signClickListener != null) {
                    signClickListener.onCloseClick(marker);
                }
            }
        });
    }

    public void setListener(InfoWindowListener listener) {
        this.listener = listener;
    }

    public void setOnSignClickListener(OnSignClickListener listener) {
        this.signClickListener = listener;
    }

    /**
     * Drops the context, the view and the listeners, so the window holds no activity after it is
     * destroyed.
     */
    public void release() {
        // With the context null, getInfoWindow no longer builds a view.
        context = null;
        infoWindow = null;
        listener = null;
        signClickListener = null;
    }
}
