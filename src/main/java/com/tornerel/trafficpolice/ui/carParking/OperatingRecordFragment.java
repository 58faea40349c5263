/*
 * Shows a car's yard record from the argument: the intake time, staff and yard, and a release
 * block that is visible only when a release date is present. Both blocks format their values with
 * the same three string resources, and both show the same yardName field.
 */
package com.tornerel.trafficpolice.ui.carParking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.CarParkingInfo;

public class OperatingRecordFragment extends BaseFragment {

    @FieldOption
    private TextView tv_put_in_time;
    @FieldOption
    private TextView tv_put_in_yard;
    @FieldOption
    private TextView tv_put_in_staff;
    @FieldOption
    private LinearLayout ll_out_of_storage;
    @FieldOption
    private TextView tv_out_of_time;
    @FieldOption
    private TextView tv_out_of_staff;
    @FieldOption
    private TextView tv_out_of_yard;

    /**
     * The record must be Serializable because it is stored in the arguments bundle and read back
     * in onViewCreated.
     */
    public static OperatingRecordFragment newInstance(CarParkingInfo carParkingInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", carParkingInfo);
        OperatingRecordFragment fragment = new OperatingRecordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CarParkingInfo detail = (CarParkingInfo) getArguments().getSerializable("detail");
        // Each resource is a format string that takes the single value passed here.
        tv_put_in_time.setText(getString(R.string.handover_time, detail.detainDateStr));
        tv_put_in_staff.setText(getString(R.string.reception_staff, detail.detainRealName));
        tv_put_in_yard.setText(getString(R.string.reception_yard, detail.yardName));
        // TextUtils.isEmpty treats both null and an empty string as not yet released, and the
        // release block is then hidden.
        if (!TextUtils.isEmpty(detail.releaseDateStr)) {
            ll_out_of_storage.setVisibility(View.VISIBLE);
            tv_out_of_time.setText(getString(R.string.handover_time, detail.releaseDateStr));
            tv_out_of_staff.setText(getString(R.string.reception_staff, detail.releaseRealName));
            // The release yard comes from the same yardName field as the intake yard.
            tv_out_of_yard.setText(getString(R.string.reception_yard, detail.yardName));
        } else {
            ll_out_of_storage.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_car_parking_record;
    }

}
