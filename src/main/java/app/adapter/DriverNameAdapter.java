/*
 * Shows a clickable list of driver names from a list supplied by the caller and reports a tap on a
 * name to a listener as its row position. onCreateViewHolder and onBindViewHolder delegate to the
 * named helpers, so every row uses DriverViewHolder. The list is stored by reference, and
 * getItemCount reads its current size.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.KeyCarInfo;

import java.util.List;

/**
 * 驾驶人
 *
 */

public class DriverNameAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<KeyCarInfo.Driver> drivers;
    /**
     * Optional; taps are ignored while it is null.
     */
    private DriverClickListener clickListener;

    public DriverNameAdapter(Context context, List<KeyCarInfo.Driver> list) {
        this.context = context;
        drivers = list;
    }

    class DriverViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        public DriverViewHolder(View itemView) {
            super(itemView);
            // This text view shows the name and also receives the click.
            nameView = (TextView) itemView.findViewById(R.id.btn_other);
        }
    }

    public DriverViewHolder createDriverViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_driver_name, parent,
                false);
        return new DriverViewHolder(itemView);
    }

    public void bindDriver(final DriverViewHolder holder, final int position) {
        // A null or empty driver name is shown as empty text.
        holder.nameView.setText(TextUtils.isEmpty(drivers.get(position).driverName) ? "" :
                drivers.get(position).driverName);
        // A new click handler is set on every bind, so a recycled view reports the position it was
        // most recently bound to.
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != clickListener) {
                    clickListener.onDriverClick(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return drivers.size();
    }

    public interface DriverClickListener {
        void onDriverClick(int position);
    }

    public void setClickListener(DriverClickListener driverClickListener) {
        this.clickListener = driverClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDriverViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates DriverViewHolder instances.
        bindDriver((DriverViewHolder) holder, position);
    }
}
