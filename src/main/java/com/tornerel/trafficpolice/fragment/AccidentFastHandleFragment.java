/*
 * Shows the responsibility finding and the memo of a fast-handled accident from an AccidentDetail.
 * initData reads the bean from the arguments, and onViewCreated copies its two texts into the
 * views.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.AccidentDetail;

/**
 * Use the {@link AccidentFastHandleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccidentFastHandleFragment extends BaseFragment {

    @FieldOption
    private TextView tv_fact;

    @FieldOption
    private TextView tv_remark;

    private AccidentDetail detail;

    /**
     * Stores the detail in the arguments so initData can restore it after the fragment is
     * recreated.
     */
    public static AccidentFastHandleFragment newInstance(AccidentDetail detail) {
        Bundle args = new Bundle();
        args.putSerializable("accidentDetail", detail);
        AccidentFastHandleFragment fragment = new AccidentFastHandleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        detail = (AccidentDetail) getArguments().getSerializable("accidentDetail");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When there is no detail, or no accident inside it, both views keep their layout text.
        if (detail == null || detail.accident == null) {
            return;
        }

        tv_fact.setText(detail.accident.responsibility);
        tv_remark.setText(detail.accident.memo);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_fastaccident_handle;
    }

    @Override
    public void onClick(View v) {

    }
}
