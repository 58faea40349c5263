/*
 * Shows one accident party's details, read-only, like AccidentDetailFragmentABC, but reads the
 * party as one element of a list on AccidentDetail instead of from prefixed fields. newInstance
 * stores the quick-entry flag and the index abc, initData reads them back, and onViewCreated sets
 * default visibility, disables the checkboxes and calls showResponsible. showResponsible finds the
 * Responsible at position abc and fills each text row or hides it when empty. Outside quick entry,
 * it shows and checks each detention box whose flag is 1.
 */
package com.tornerel.trafficpolice.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.AccidentDetail;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.ui.AccidentDetailActivity;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * 事故详情
 */
public class AccidentDetailFragmentABC2 extends BaseFragment {

    @FieldOption(required = true)
    private View tv_more;
    @FieldOption
    private View ll_more;
    @FieldOption
    private TextView tv_userName;
    @FieldOption
    private TextView tv_userID;
    @FieldOption
    private CheckBox cb_userIdDetain;
    @FieldOption
    private TextView tv_carType;
    @FieldOption
    private TextView tv_plateNum;
    @FieldOption
    private CheckBox cb_carDetain;
    @FieldOption
    private TextView tv_phoneNum;
    @FieldOption
    private TextView tv_drivingState;
    @FieldOption
    private TextView tv_illegalAction;
    @FieldOption
    private TextView tv_insurance;
    @FieldOption
    private TextView tv_insurance_num;
    @FieldOption
    private TextView tv_responsib;
    @FieldOption
    private View ll_introduce;
    @FieldOption
    private TextView tv_introduce;
    @FieldOption
    private CheckBox cb_driveDetain;
    @FieldOption
    private CheckBox cb_drivesDetain;

    private boolean isQuickEntry;
    /**
     * Position of the party in the list that showResponsible uses; it must be below that list's
     * size, because get(abc) is called with no range check.
     */
    private int abc;

    public static AccidentDetailFragmentABC2 newInstance(boolean isQuickEntry, int abc) {
        AccidentDetailFragmentABC2 fragment = new AccidentDetailFragmentABC2();
        Bundle args = new Bundle();
        args.putBoolean("isQuickEntry", isQuickEntry);
        args.putInt("abc", abc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Assumes the fragment was built through newInstance, since the same keys are read back
        // from its arguments.
        isQuickEntry = getArguments().getBoolean("isQuickEntry");
        abc = getArguments().getInt("abc");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Quick entry hides ll_more and the illegal-action row; the detention checkboxes are
        // disabled because they only display flags.
        ll_more.setVisibility(isQuickEntry ? GONE : VISIBLE);
        tv_illegalAction.setVisibility(!isQuickEntry ? VISIBLE : GONE);
        cb_carDetain.setEnabled(false);
        cb_driveDetain.setEnabled(false);
        cb_drivesDetain.setEnabled(false);
        cb_userIdDetain.setEnabled(false);
        showResponsible();
    }

    @Override
    protected int getLayoutId() {
        // Uses the same layout resource as AccidentDetailFragmentABC.
        return R.layout.fragment_accident_detail_abc;
    }

    @Override
    public void onClick(View v) {

    }

    private void showResponsible(){
        if (getAccidentDetail() == null)
            return;
        // When both lists are non-empty, getAccidents() is read second and wins. For example, with
        // accidentList of size 3, getAccidents() of size 2 and abc 1, the party shown is
        // getAccidents().get(1).
        Responsible accidentVo = null;
        if (getAccidentDetail().accidentList != null && getAccidentDetail().accidentList.size() > 0) {
            accidentVo = getAccidentDetail().accidentList.get(abc);
        }
        if (getAccidentDetail().getAccidents() != null && getAccidentDetail().getAccidents().size() > 0) {
            accidentVo = getAccidentDetail().getAccidents().get(abc);
        }
        // When neither list has entries, or the chosen element is null, the views keep the
        // defaults from onViewCreated.
        if (accidentVo == null)
            return;
        // An empty name or phone still shows its label, through entryUserName and entryPhoneNum
        // with no value, instead of hiding the row as the other fields do.
        if (TextUtils.isEmpty(accidentVo.name)) {
            tv_userName.setText(getString(R.string.entryUserName));
        } else {
            tv_userName.setText(getString(R.string.entryUserName2, accidentVo.name));
        }
        if (TextUtils.isEmpty(accidentVo.idNo)) {
            tv_userID.setVisibility(GONE);
        } else {
            tv_userID.setVisibility(VISIBLE);
            tv_userID.setText(getString(R.string.entryUserID2, accidentVo.idNo));
        }
        if (TextUtils.isEmpty(accidentVo.vehicleName)) {
            tv_carType.setVisibility(GONE);
        } else {
            tv_carType.setVisibility(VISIBLE);
            tv_carType.setText(getString(R.string.entryVehicleType3, accidentVo.vehicleName));
        }
        if (TextUtils.isEmpty(accidentVo.carNo)) {
            tv_plateNum.setVisibility(GONE);
        } else {
            tv_plateNum.setVisibility(VISIBLE);
            tv_plateNum.setText(getString(R.string.entryPlate2, accidentVo.carNo));
        }
        if (TextUtils.isEmpty(accidentVo.phone)) {
            tv_phoneNum.setText(getString(R.string.entryPhoneNum));
        } else {
            tv_phoneNum.setText(getString(R.string.entryPhoneNum2, accidentVo.phone));
        }
        if (TextUtils.isEmpty(accidentVo.directName)) {
            tv_drivingState.setVisibility(GONE);
        } else {
            tv_drivingState.setVisibility(VISIBLE);
            tv_drivingState.setText(getString(R.string.drivingDirection3, accidentVo.directName));
        }
        // In quick entry the illegal-action row stays hidden, as onViewCreated left it.
        if (!isQuickEntry) {
            if (TextUtils.isEmpty(accidentVo.behaviourName)) {
                tv_illegalAction.setVisibility(GONE);
            } else {
                tv_illegalAction.setVisibility(VISIBLE);
                tv_illegalAction.setText(getString(R.string.illegalAction3, accidentVo.behaviourName));
            }
        }
        if (TextUtils.isEmpty(accidentVo.insuranceCompanyName)) {
            tv_insurance.setVisibility(GONE);
        } else {
            tv_insurance.setVisibility(VISIBLE);
            tv_insurance.setText(getString(R.string.entryInsurance3, accidentVo.insuranceCompanyName));
        }
        if (TextUtils.isEmpty(accidentVo.policyNo)) {
            tv_insurance_num.setVisibility(GONE);
        } else {
            tv_insurance_num.setVisibility(VISIBLE);
            tv_insurance_num.setText(getString(R.string.entryInsuranceNum3, accidentVo.policyNo));
        }
        if (TextUtils.isEmpty(accidentVo.responsibilityName)) {
            tv_responsib.setVisibility(GONE);
        } else {
            tv_responsib.setVisibility(VISIBLE);
            tv_responsib.setText(getString(R.string.entryResponsibility3, accidentVo.responsibilityName));
        }
        // The description comes from resume and is set as raw text; visibility is switched on
        // ll_introduce.
        if (TextUtils.isEmpty(accidentVo.resume)) {
            ll_introduce.setVisibility(GONE);
        } else {
            ll_introduce.setVisibility(VISIBLE);
            tv_introduce.setText(accidentVo.resume);
        }
        // The detention flags sit on the same Responsible, so only quick entry skips this step. A
        // value of 1 shows and checks a box; any other value hides it and clears the check.
        if (!isQuickEntry) {
            cb_carDetain.setVisibility(accidentVo.isZkCl == 1 ? VISIBLE : GONE);
            cb_carDetain.setChecked(accidentVo.isZkCl == 1);
            cb_driveDetain.setVisibility(accidentVo.isZkXsz == 1 ? VISIBLE : GONE);
            cb_driveDetain.setChecked(accidentVo.isZkXsz == 1);
            cb_drivesDetain.setVisibility(accidentVo.isZkJsz == 1 ? VISIBLE : GONE);
            cb_drivesDetain.setChecked(accidentVo.isZkJsz == 1);
            cb_userIdDetain.setVisibility(accidentVo.isZkSfz == 1 ? VISIBLE : GONE);
            cb_userIdDetain.setChecked(accidentVo.isZkSfz == 1);
        }
    }

    /**
     * Same host lookup as in AccidentDetailFragmentABC: any other host returns null, and
     * showResponsible then exits early.
     */
    private AccidentDetail getAccidentDetail() {
        if (mContext instanceof AccidentDetailActivity) {
            return ((AccidentDetailActivity) mContext).getAccidentDetail();
        } else if (mContext instanceof AccidentHandledDetailActivity) {
            return ((AccidentHandledDetailActivity) mContext).getAccidentDetail();
        }
        return null;
    }
}
