/*
 * Shows the intake details of an impounded car, copying each field of the argument record into its
 * own text view. Tapping the required edit view closes the host activity and opens AddCarActivity
 * with the same record, so the record is kept in a field for that click.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.CarParkingInfo;

public class PutStorageFragment extends BaseFragment {

    @FieldOption
    private TextView tv_mandatory_no;
    @FieldOption
    private TextView tv_illegal_type;
    @FieldOption
    private TextView tv_buckle_car_date;
    @FieldOption
    private TextView tv_buckle_car_address;
    @FieldOption
    private TextView tv_buckle_car_police;
    @FieldOption
    private TextView tv_execute_company;
    @FieldOption
    private TextView tv_car_no;
    @FieldOption
    private TextView tv_car_color;
    @FieldOption
    private TextView tv_vehicle_type;
    @FieldOption
    private TextView tv_label_type;
    @FieldOption
    private TextView tv_engine_number;
    @FieldOption
    private TextView tv_driving_license;
    @FieldOption
    private TextView tv_horse_no;
    @FieldOption(required = true)
    private TextView tv_updata;
    @FieldOption
    private TextView tv_remark_info;

    /**
     * Set in onViewCreated and passed on to AddCarActivity when the user clicks.
     */
    private CarParkingInfo detail;

    /**
     * The record is stored in the arguments bundle as a Serializable and read back when the view
     * is created.
     */
    public static PutStorageFragment newInstance(CarParkingInfo carParkingInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", carParkingInfo);
        PutStorageFragment fragment = new PutStorageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_car_put_storage;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        detail = (CarParkingInfo) getArguments().getSerializable("detail");
        tv_mandatory_no.setText(detail.mandatoryNo);
        tv_illegal_type.setText(detail.illegalName);
        tv_buckle_car_date.setText(detail.buckleDateStr);
        tv_buckle_car_address.setText(detail.detainPlace);
        tv_buckle_car_police.setText(detail.realName);
        tv_execute_company.setText(detail.departmentName);
        tv_car_no.setText(detail.carNo);
        tv_car_color.setText(detail.carColor);
        tv_vehicle_type.setText(detail.carTypeName);
        tv_label_type.setText(detail.labelType);
        tv_engine_number.setText(detail.engineNo);
        tv_driving_license.setText(detail.drivingNo);
        tv_horse_no.setText(detail.chassisNo);
        tv_remark_info.setText(detail.remarks);
    }

    @Override
    public void onClick(View v) {
        // Calling finish only marks the host activity to close, so the next screen can still start
        // from its context afterwards; every click handled here does both steps.
        mContext.finish();
        AddCarActivity.start(mContext, detail);
    }
}
