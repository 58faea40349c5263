/*
 * Shows a list of vehicle teams with one index highlighted. The last row is always drawn as an add
 * entry instead of a team, whatever item sits at that position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class SpecialVehicleTeamAdapter extends RecyclerBaseAdapter<SpecialVehicleManagementTeamBean> {

    /**
     * Starts at 0, so the first team is highlighted until setSelectedIndex is called; the value is
     * not checked against the list size.
     */
    private int selectedIndex = 0;


    public SpecialVehicleTeamAdapter(Context context) {
        super(context);

    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.special_vehicle_management_team;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // Redraws every row, because both the previously selected row and the newly selected row
        // have to change.
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder holder, SpecialVehicleManagementTeamBean item, final int position) {
        // With 4 rows, positions 0 to 2 show teams and position 3 shows only the add view; that
        // last item's data is never read.
        if (position == getItemCount() - 1) {
            holder.getView(R.id.tv_team_name).setVisibility(View.GONE);
            holder.getView(R.id.indicatrix).setVisibility(View.GONE);
            holder.getView(R.id.tv_add).setVisibility(View.VISIBLE);
        } else {

            holder.getView(R.id.tv_add).setVisibility(View.GONE);
            TextView teamNameView = (TextView) holder.getView(R.id.tv_team_name);
            teamNameView.setText(item.name);
            teamNameView.setVisibility(View.VISIBLE);
            // Both branches set the indicator, the background and the text colour, so a recycled
            // row never keeps an old selection look.
            if (position == selectedIndex) {
                holder.getView(R.id.indicatrix).setVisibility(View.VISIBLE);
                holder.getView(R.id.rl_content).setBackgroundResource(R.color.white);
                teamNameView.setTextColor(context.getResources().getColor(R.color.color_3396fc));
            } else {
                holder.getView(R.id.indicatrix).setVisibility(View.GONE);
                holder.getView(R.id.rl_content).setBackgroundResource(R.color.color_F0F4F5);
                teamNameView.setTextColor(context.getResources().getColor(R.color.color_999999));
            }
        }


    }
}
