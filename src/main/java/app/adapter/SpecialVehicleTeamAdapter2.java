/*
 * Binds special vehicle team rows, each showing the team name and a select icon chosen from its
 * flag. A footer layout is requested in the constructor and then bound by footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;

public class SpecialVehicleTeamAdapter2 extends RecyclerBaseAdapter<SpecialVehicleManagementTeamBean> {
    public SpecialVehicleTeamAdapter2(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.special_vehicle_management_team_notice;
    }

    @Override
    protected void convert(final BaseViewHolder holder, SpecialVehicleManagementTeamBean specialVehicleManagementTeamBean, final int position) {
        // The name is set exactly as the bean holds it.
        holder.setText(R.id.tv_team_name, specialVehicleManagementTeamBean.name);

        ImageView iv = holder.getView(R.id.iv_is_select);
        // Only flag 0 shows the selected icon, and every other value, such as 1, shows the
        // unselected one. Both branches set the image, so a recycled row never keeps a stale icon.
        if (specialVehicleManagementTeamBean.flag == 0) {
            iv.setImageResource(R.mipmap.ic_special_vehicle_selected);
        } else {
            iv.setImageResource(R.mipmap.ic_special_vehicle_unselect);
        }
    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // Exactly one of the two footer views is visible: tv_more when footerState is 0, tv_end
        // otherwise.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);
    }
}
