/*
 * Shows four expiry dates from an AlarmRecordBean passed as the "expire" extra, each next to its
 * own marker view. bindViews sets the title and reads the bean, and initAfterViews then fills the
 * rows. bindViews must therefore run first, or the bean stays null and nothing is shown.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;
import com.tornerel.trafficpolice.bean.AlarmRecordBean;

import app.util.DateUtils;

/**
 * 车辆到期提醒
 *
 */
@PageConfig(priority = R.layout.activity_vehicle_due)
public class VehicleDueActivity extends BaseToolbarActivity {

    @FieldOption(required = true)
    private View iv_return;
    @FieldOption
    TextView tv_vehicle_annual_time;
    @FieldOption
    TextView tv_vehicle_annual_expire;
    @FieldOption
    TextView tv_vehicle_constraint_time;
    @FieldOption
    TextView tv_vehicle_constraint_expire;
    @FieldOption
    TextView tv_vehicle_commerce_time;
    @FieldOption
    TextView tv_vehicle_commerce_expire;
    @FieldOption
    TextView tv_vehicle_subordinate_time;
    @FieldOption
    TextView tv_vehicle_subordinate_expire;

    @FieldOption
    private TextView tv_title;
    private AlarmRecordBean alarmRecordBean;

    /**
     * There is no null check here; a null bean arrives as a null extra, and initAfterViews then
     * leaves every row at its layout default.
     */
    public static void start(Context context, AlarmRecordBean alarmRecordBean) {
        Intent intent = new Intent(context, VehicleDueActivity.class);
        intent.putExtra("expire", alarmRecordBean);
        context.startActivity(intent);
    }

    @Override
    protected void bindViews(View rootView) {
        // tv_title is used only after super.bindViews returns.
        super.bindViews(rootView);
        tv_title.setText(getString(R.string.carExpire));

        alarmRecordBean = (AlarmRecordBean) getIntent().getSerializableExtra("expire");
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        // A missing bean skips all rows rather than failing.
        if (alarmRecordBean != null) {
            // Three of the dates pass through Long.valueOf before being formatted as yyyy-MM-dd,
            // so each must hold a value that Long.valueOf accepts.
            tv_vehicle_annual_time.setText(DateUtils.formatMillis("yyyy-MM-dd",
                    Long.valueOf(alarmRecordBean.inspectTimeEndDate)));
            // A flag of 1 shows the row's expire marker and any other value hides it; for example,
            // inspectTimeEnd 0 leaves only the date.
            tv_vehicle_annual_expire.setVisibility(alarmRecordBean.inspectTimeEnd == 1 ?
                    View.VISIBLE : View.GONE);
            tv_vehicle_constraint_time.setText(DateUtils.formatMillis("yyyy-MM-dd",
                    Long.valueOf(alarmRecordBean.compInsuranceTimeEndDate)));
            tv_vehicle_constraint_expire.setVisibility(alarmRecordBean.compInsuranceTimeEnd == 1 ?
                    View.VISIBLE : View.GONE);
            tv_vehicle_commerce_time.setText(DateUtils.formatMillis("yyyy-MM-dd",
                    Long.valueOf(alarmRecordBean.bussInsuranceTimeEndDate)));
            tv_vehicle_commerce_expire.setVisibility(alarmRecordBean.bussInsuranceTimeEnd == 1 ?
                    View.VISIBLE : View.GONE);
            // affiliatdTimeEndDate is set as stored, without Long.valueOf or formatting, unlike
            // the three rows above.
            tv_vehicle_subordinate_time.setText(alarmRecordBean.affiliatdTimeEndDate);
            tv_vehicle_subordinate_expire.setVisibility(alarmRecordBean.affiliatdTimeEnd == 1 ?
                    View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only iv_return is handled; it closes the page.
        switch (v.getId()) {
            case R.id.iv_return:
                finish();
                break;
        }
    }
}
