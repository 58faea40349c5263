/*
 * Screen for four vehicle expiry markers: annual, constraint, commerce and subordinate. On start
 * it stores today's date and hides every marker. showExpire then reveals one marker chosen by the
 * constants 0 to 3. The layout comes from getLayoutResId.
 */
package com.tornerel.trafficpolice.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;

import java.util.Calendar;

public class VehicleDueActivity extends BaseToolbarActivity{
    /**
     * These values pick the marker in showExpire. Any value outside 0 to 3 matches no case and
     * changes nothing.
     */
    private static final int annual_show = 0 ;
    private static final int constraint_show = 1;
    private static final int commerce_show = 2;
    private static final int subordinate_show =3;

    @FieldOption
    TextView tv_vehicle_annual_expire;
    @FieldOption
    TextView tv_vehicle_constraint_expire;
    @FieldOption
    TextView tv_vehicle_commerce_expire;
    @FieldOption
    TextView tv_vehicle_subordinate_expire;
    @FieldOption
    TextView tv_vehicle_annual_time;
    @FieldOption
    TextView tv_vehicle_constraint_time;
    @FieldOption
    TextView tv_vehicle_commerce_time;
    @FieldOption
    TextView tv_vehicle_subordinate_time;

    /**
     * Filled by initDate. month comes from Calendar.MONTH and is zero-based, so March is stored as
     * 2.
     */
    int day;
    int month;
    int year;

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
    // The date is stored first, then all markers are hidden, so the screen opens with no marker
    // shown.
    initDate();
     hideAllExpire();



    }

    @Override
    public void onClick(View v) {

    }
    public void initDate (){

        // Calendar.getInstance uses the device's default time zone and locale, so the stored day
        // follows local time.
        Calendar ca = Calendar.getInstance();	//获取日期对象
        year = ca.get(Calendar.YEAR);	//获取年份
        month = ca.get(Calendar.MONTH);	//获取月份
        day = ca.get(Calendar.DAY_OF_MONTH);	//获取天数
    }
    /**
     * This is the only method that hides the markers again.
     */
    public void hideAllExpire(){
        // 隐藏过期标志
        tv_vehicle_annual_expire.setVisibility(View.GONE);
        tv_vehicle_constraint_expire.setVisibility(View.GONE);
        tv_vehicle_commerce_expire.setVisibility(View.GONE);
        tv_vehicle_subordinate_expire.setVisibility(View.GONE);

    }
    /**
     * Only makes one marker visible. Several calls can show several markers at once.
     */
    public void showExpire( int view){
        // 显示对应的过期标志
        switch (view) {
            case annual_show:
                tv_vehicle_annual_expire.setVisibility(View.VISIBLE);
                break;
            case constraint_show:
                tv_vehicle_constraint_expire.setVisibility(View.VISIBLE);
                break;
            case commerce_show:
                tv_vehicle_commerce_expire.setVisibility(View.VISIBLE);
                break;
            case subordinate_show:
                tv_vehicle_subordinate_expire.setVisibility(View.VISIBLE);
                break;
        }

    }
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vehicle_due;
    }
}
