/*
 * Supplies a custom info window for map markers whose attached object is an EPoliceList.
 * getInfoWindow inflates one view on first use and returns that same view for every marker, and
 * getInfoContents returns null so the whole window comes from it. fillInfoWindow is called
 * separately to write the marker's place, camera type and name into a view and to link its close
 * and look-up buttons to the listener.
 */
package map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.EPoliceList;

public class EPoliceInfoWindow implements AMap.InfoWindowAdapter {

    /**
     * Inflated once and then reused for every marker.
     */
    View infoWindow = null;
    private Context context;
    private InfoWindowListener listener;

    public interface InfoWindowListener {
        void onLookUpClicked(Marker marker, long id);
        void onCloseClicked(Marker marker);
    }

    public EPoliceInfoWindow(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        if (infoWindow == null) {
            infoWindow = LayoutInflater.from(context).inflate(R.layout.dialog_epolice, null);
        }
        return infoWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * 将标记点上的电子警察信息填充到窗口视图
     */
    public void fillInfoWindow(final Marker marker, View infoWindow) {
        // The marker's object must be an EPoliceList, or this cast fails.
        final EPoliceList info = (EPoliceList) marker.getObject();
        TextView tv = (TextView) infoWindow.findViewById(R.id.tv_use);
        tv.setText(info.usePlace);
        tv = (TextView) infoWindow.findViewById(R.id.tv_type);
        tv.setText(info.cameraType);
        tv = (TextView) infoWindow.findViewById(R.id.tv_name);
        tv.setText(info.cameraName);
        // Click handlers are replaced on each fill and read the listener field when clicked, so a
        // listener set later still gets the clicks; with none set, clicks do nothing.
        infoWindow.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked(marker);
                }
            }
        });
        infoWindow.findViewById(R.id.tv_look_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passes the camera's id along with the marker so the receiver can find the
                    // record.
                    listener.onLookUpClicked(marker, info.id);
                }
            }
        });
    }

    public void setListener(InfoWindowListener listener) {
        this.listener = listener;
    }

    public View getInfoWindowView() {
        return infoWindow;
    }

    public void clearContext() {
        context = null;
    }
}
