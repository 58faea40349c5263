/*
 * Shows the handling record of an ordinary accident from an AccidentDetail: casualties, causes,
 * mediation record and memo, each copied into its own view. initData reads the bean from the
 * arguments that newInstance set.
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
 * Use the {@link AccidentHandleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccidentHandleFragment extends BaseFragment {

    @FieldOption
    private TextView tv_fact;

    @FieldOption
    private TextView tv_mediate;

    @FieldOption
    private TextView tv_record;

    @FieldOption
    private TextView tv_remark;

    private AccidentDetail detail;

    public static AccidentHandleFragment newInstance(AccidentDetail detail) {
        Bundle args = new Bundle();
        args.putSerializable("accidentDetail", detail);
        AccidentHandleFragment fragment = new AccidentHandleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        detail = (AccidentDetail) getArguments().getSerializable("accidentDetail");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When there is no detail, or no accident inside it, all four views keep their layout
        // text.
        if (detail == null || detail.accident == null) {
            return;
        }

        // The casualties text goes into tv_fact and the causes into tv_mediate, so the view names
        // do not match the fields they show.
        tv_fact.setText(detail.accident.casualties);
        tv_mediate.setText(detail.accident.causes);
        tv_record.setText(detail.accident.mediationRecord);
        tv_remark.setText(detail.accident.memo);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accident_handle;
    }

    @Override
    public void onClick(View v) {

    }
}
