/*
 * Hosts two fragments, a team list and team info, and places them into their frame layouts in one
 * transaction once the views exist. Every click routed to onClick, whatever the view, broadcasts
 * SPECIAL_VEHICLE_LIST and then closes the page.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.fragment.FragmentFrameLayout;
import com.tornerel.trafficpolice.fragment.SpecialVehicleManagementTeamFragment;
import com.tornerel.trafficpolice.fragment.SpecialVehicleManagementTeamInfoFragment;

@PageConfig(priority = R.layout.activity_special_vehicel_management_set, order = R.layout.base_actionbar)
public class SpecialVehicelManagementSetActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_title;
    @FieldOption
    private FragmentFrameLayout ffl_team;
    @FieldOption
    private FragmentFrameLayout ffl_team_info;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SpecialVehicelManagementSetActivity.class));
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        tv_title.setText(getString(R.string.special_vehicle_management));
        // Both replacements share one commit so that the two fragments appear together; replace
        // swaps out any fragment already in each container.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.ffl_team, SpecialVehicleManagementTeamFragment.newInstance());
        ft.replace(R.id.ffl_team_info, SpecialVehicleManagementTeamInfoFragment.newInstance());
        ft.commit();
    }

    @Override
    public void onClick(View v) {
        // The view id is ignored, so every view that sends clicks here both sends the broadcast
        // and finishes the page.
        sendBroadcast(new Intent("SPECIAL_VEHICLE_LIST"));
        finish();
    }

}
