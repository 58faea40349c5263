/*
 * Lists the vehicles of a team, showing each vehicle's name and remark. Taps on a row's edit and
 * delete buttons go to one listener, which receives the tapped view and can tell edit from delete
 * by its id. The footer switches between end text and load-more according to footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class SpecialVehicleTeamInfoAdapter extends RecyclerBaseAdapter<SpecialVehicleManagementTeamBean> {

    public SpecialVehicleTeamInfoAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.special_vehicle_management_team_info;
    }

    @Override
    protected void convert(final BaseViewHolder holder, SpecialVehicleManagementTeamBean item, final int position) {

        holder.setText(R.id.tv_car_number, item.name);
        holder.setText(R.id.tv_remark, item.remark);
        // Click handlers are attached only if a listener exists when the row is bound. Rows bound
        // before setListener is called get no handlers until they are bound again.
        if (listener != null) {
            holder.getView(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed is the one captured at bind time, not read again when
                    // the button is tapped.
                    listener.onEditDeleteClick(holder.getView(R.id.tv_edit), position);
                }
            });
            holder.getView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onEditDeleteClick(holder.getView(R.id.tv_delete), position);

                }
            });
        }
    }

    public interface EditDeleteListener {
        void onEditDeleteClick(View view, int position);
    }

    private EditDeleteListener listener;

    public void setListener(EditDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Non-zero footerState shows the end text, zero shows load-more.
     */
    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        holder.getView(R.id.tv_end).setVisibility(footerState != 0 ? View.VISIBLE : View.GONE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }
}
