/*
 * Shows one special-vehicle record, which launch passes in as a serializable extra under the key
 * specialVehicle. initData reads the record, and initAfterViews fills the plate, team, time,
 * address and device rows and loads the picture with Glide when there is a URL. Any click closes
 * the screen.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagement;

import app.util.DateUtils;

import com.bumptech.glide.Glide;

@PageConfig(priority = R.layout.activity_special_vehicle_management_detail, order = R.layout.base_actionbar)
public class SpecialVehicleManagementDetailActivity extends BaseToolbarActivity {
    @FieldOption(required = true)
    private ImageView iv_return;
    @FieldOption
    private TextView tv_carNum;
    @FieldOption
    private TextView tv_time;
    @FieldOption
    private TextView tv_team;
    @FieldOption
    private ImageView iv_picture;
    @FieldOption
    private TextView tv_address;
    @FieldOption
    private TextView tv_facility;

    private SpecialVehicleManagement specialVehicle;

    /**
     * The extra key must match the one that initData reads back.
     */
    public static void launch(Context context, SpecialVehicleManagement specialVehicle) {
        Intent intent = new Intent(context, SpecialVehicleManagementDetailActivity.class);
        intent.putExtra("specialVehicle", specialVehicle);
        context.startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        specialVehicle = (SpecialVehicleManagement) getIntent().getSerializableExtra("specialVehicle");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // Each row puts three spaces between label and value; the team row's label is in the layout.
        tv_carNum.setText(getString(R.string.recognition_license_plate) + "   " + specialVehicle.carno);
        // The label for this row comes from the layout, so only the spacing and the team name are
        // set here.
        tv_team.setText("   " + specialVehicle.groupName);
        tv_time.setText(getString(R.string.recognition_time) + "   " + DateUtils
                .formatMillis("yyyy/MM/dd HH:mm", specialVehicle.happenTime));
        tv_address.setText(getString(R.string.recognition_address) + "   " + specialVehicle.address);
        tv_facility.setText(getString(R.string.recognition_facility) + "   " + specialVehicle.devno);
        // Glide is skipped when originalPic is null or empty, which leaves the image view as the
        // layout defines it.
        if (!TextUtils.isEmpty(specialVehicle.originalPic)) {
            Glide.with(this).load(specialVehicle.originalPic).into(iv_picture);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click routed here finishes the screen, whatever view was clicked.
        finish();
    }

}
