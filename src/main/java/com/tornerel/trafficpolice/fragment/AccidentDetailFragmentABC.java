/*
 * Shows one accident party's details, read-only, inside the activity that hosts it. newInstance
 * stores a quick-entry flag and the index abc in the fragment's arguments, initData reads them
 * back, and onViewCreated sets base visibility, disables the four checkboxes and then calls
 * showAccidentDetail. That method takes the AccidentDetail from the host activity through
 * getAccidentDetail and uses abc (0, 1 or 2) to pick the pta, ptb or ptc fields on accident. It
 * fills each text row and hides the row when its value is empty. Outside quick entry, and when
 * accidentVo is present, it shows and checks each detention checkbox whose flag for that party
 * equals 1.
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
import com.tornerel.trafficpolice.ui.AccidentDetailActivity;
import com.tornerel.trafficpolice.ui.AccidentHandledDetailActivity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * 事故详情
 */
public class AccidentDetailFragmentABC extends BaseFragment {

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

    /**
     * When true, the ll_more section and the illegal-action row are hidden, and the accidentVo
     * checkbox pass is skipped; the value is read from the arguments in initData.
     */
    private boolean isQuickEntry;
    /**
     * Selects the party: 0, 1 and 2 choose the pta, ptb and ptc fields. Any other value matches no
     * switch case, so no party data reaches the views and they keep the state onViewCreated left
     * them in.
     */
    private int abc;

    /**
     * Puts both values into the argument Bundle under the keys "isQuickEntry" and "abc", the same
     * keys initData reads, so they are kept with the fragment's arguments rather than only in its
     * fields.
     */
    public static AccidentDetailFragmentABC newInstance(boolean isQuickEntry,int abc) {
        AccidentDetailFragmentABC fragment = new AccidentDetailFragmentABC();
        Bundle args = new Bundle();
        args.putBoolean("isQuickEntry", isQuickEntry);
        args.putInt("abc", abc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Assumes the fragment was built through newInstance; without arguments getArguments()
        // returns null and these reads cannot run.
        isQuickEntry = getArguments().getBoolean("isQuickEntry");
        abc = getArguments().getInt("abc");
    }

    /**
     * Depends on initData having already filled isQuickEntry and abc; before that, both still hold
     * their defaults, false and 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The illegal-action row gets the opposite visibility to ll_more, so it shows only outside
        // quick entry; showAccidentDetail may still hide it later when the party's behaviour name
        // is empty.
        ll_more.setVisibility(isQuickEntry ? GONE : VISIBLE);
        tv_illegalAction.setVisibility(!isQuickEntry ? VISIBLE : GONE);
        // The checkboxes only display detention flags, so they are disabled here and taps cannot
        // change them; their checked state is set later in showAccidentDetail.
        cb_carDetain.setEnabled(false);
        cb_driveDetain.setEnabled(false);
        cb_drivesDetain.setEnabled(false);
        cb_userIdDetain.setEnabled(false);
        // Called after the defaults above, so the per-field show and hide decisions it makes
        // override them.
        showAccidentDetail();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accident_detail_abc;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Fills the views for the party chosen by abc, first from accident and then from accidentVo.
     * getAccidentDetail is called again at each use, so the host activity is asked for the record
     * several times in one call.
     */
    private void showAccidentDetail() {

        // When the host supplies no record, or the record has no accident, the method returns
        // before touching any view, and the layout keeps the defaults set in onViewCreated.
        if (getAccidentDetail()==null||getAccidentDetail().accident == null)
            return;
        AccidentDetail accidentDetail = getAccidentDetail();
        switch (abc) {
            // In this branch the name and phone are written without an emptiness check, so an
            // empty value still shows the formatted label, while the B and C branches hide those
            // rows instead.
            case 0:
                //人A
                tv_userName.setText(getString(R.string.entryUserName2, accidentDetail.accident.ptaName));
                // Every row follows the same rule. A null or empty ptaIdNo makes tv_userID GONE. A
                // value "X" makes it VISIBLE with the entryUserID2 string formatted with "X".
                if (TextUtils.isEmpty(accidentDetail.accident.ptaIdNo)) {
                    tv_userID.setVisibility(GONE);
                } else {
                    tv_userID.setVisibility(VISIBLE);
                    tv_userID.setText(getString(R.string.entryUserID2, accidentDetail.accident.ptaIdNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptaVehicleName)) {
                    tv_carType.setVisibility(GONE);
                } else {
                    tv_carType.setVisibility(VISIBLE);
                    tv_carType.setText(getString(R.string.entryVehicleType3, accidentDetail.accident.ptaVehicleName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptaCarNo)) {
                    tv_plateNum.setVisibility(GONE);
                } else {
                    tv_plateNum.setVisibility(VISIBLE);
                    tv_plateNum.setText(getString(R.string.entryPlate2, accidentDetail.accident.ptaCarNo));
                }
                tv_phoneNum.setText(getString(R.string.entryPhoneNum2, accidentDetail.accident.ptaPhone));
                if (TextUtils.isEmpty(accidentDetail.accident.ptaDirectName)) {
                    tv_drivingState.setVisibility(GONE);
                } else {
                    tv_drivingState.setVisibility(VISIBLE);
                    tv_drivingState.setText(getString(R.string.drivingDirection3, accidentDetail.accident.ptaDirectName));
                }
                // In quick entry the illegal-action row was already hidden in onViewCreated, so it
                // is left as it is here.
                if (!isQuickEntry) {
                    if (TextUtils.isEmpty(accidentDetail.accident.ptaBehaviourName)) {
                        tv_illegalAction.setVisibility(GONE);
                    } else {
                        tv_illegalAction.setVisibility(VISIBLE);
                        tv_illegalAction.setText(getString(R.string.illegalAction3, accidentDetail.accident.ptaBehaviourName));
                    }
                }
                // The insurer and policy number are checked separately, so either row can appear
                // without the other.
                if (TextUtils.isEmpty(accidentDetail.accident.ptaInsuranceCompanyName)) {
                    tv_insurance.setVisibility(GONE);
                } else {
                    tv_insurance.setVisibility(VISIBLE);
                    tv_insurance.setText(getString(R.string.entryInsurance3, accidentDetail.accident.ptaInsuranceCompanyName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptaPolicyNo)) {
                    tv_insurance_num.setVisibility(GONE);
                } else {
                    tv_insurance_num.setVisibility(VISIBLE);
                    tv_insurance_num.setText(getString(R.string.entryInsuranceNum3, accidentDetail.accident.ptaPolicyNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptaResponsibilityName)) {
                    tv_responsib.setVisibility(GONE);
                } else {
                    tv_responsib.setVisibility(VISIBLE);
                    tv_responsib.setText(getString(R.string.entryResponsibility3, accidentDetail.accident.ptaResponsibilityName));
                }
                // The description is set as raw text with no format string, and its visibility is
                // switched on ll_introduce, not on tv_introduce.
                if (TextUtils.isEmpty(accidentDetail.accident.ptaDescribe)) {
                    ll_introduce.setVisibility(GONE);
                } else {
                    ll_introduce.setVisibility(VISIBLE);
                    tv_introduce.setText(accidentDetail.accident.ptaDescribe);
                }
                break;
            // Uses the same rows as party A, but here every row, the name and phone included, is
            // hidden when its ptb value is empty.
            case 1:
                //人B
                if (TextUtils.isEmpty(accidentDetail.accident.ptbName)) {
                    tv_userName.setVisibility(GONE);
                } else {
                    tv_userName.setVisibility(VISIBLE);
                    tv_userName.setText(getString(R.string.entryUserName2, accidentDetail.accident.ptbName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbIdNo)) {
                    tv_userID.setVisibility(GONE);
                } else {
                    tv_userID.setVisibility(VISIBLE);
                    tv_userID.setText(getString(R.string.entryUserID2, accidentDetail.accident.ptbIdNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbVehicleName)) {
                    tv_carType.setVisibility(GONE);
                } else {
                    tv_carType.setVisibility(VISIBLE);
                    tv_carType.setText(getString(R.string.entryVehicleType3, accidentDetail.accident.ptbVehicleName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbCarNo)) {
                    tv_plateNum.setVisibility(GONE);
                } else {
                    tv_plateNum.setVisibility(VISIBLE);
                    tv_plateNum.setText(getString(R.string.entryPlate2, accidentDetail.accident.ptbCarNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbPhone)) {
                    tv_phoneNum.setVisibility(GONE);
                } else {
                    tv_phoneNum.setVisibility(VISIBLE);
                    tv_phoneNum.setText(getString(R.string.entryPhoneNum2, accidentDetail.accident.ptbPhone));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbDirectName)) {
                    tv_drivingState.setVisibility(GONE);
                } else {
                    tv_drivingState.setVisibility(VISIBLE);
                    tv_drivingState.setText(getString(R.string.drivingDirection3, accidentDetail.accident.ptbDirectName));
                }
                // As for party A, the behaviour row is only touched outside quick entry.
                if (!isQuickEntry) {
                    if (TextUtils.isEmpty(accidentDetail.accident.ptbBehaviourName)) {
                        tv_illegalAction.setVisibility(GONE);
                    } else {
                        tv_illegalAction.setVisibility(VISIBLE);
                        tv_illegalAction.setText(getString(R.string.illegalAction3, accidentDetail.accident.ptbBehaviourName));
                    }
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbInsuranceCompanyName)) {
                    tv_insurance.setVisibility(GONE);
                } else {
                    tv_insurance.setVisibility(VISIBLE);
                    tv_insurance.setText(getString(R.string.entryInsurance3, accidentDetail.accident.ptbInsuranceCompanyName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbPolicyNo)) {
                    tv_insurance_num.setVisibility(GONE);
                } else {
                    tv_insurance_num.setVisibility(VISIBLE);
                    tv_insurance_num.setText(getString(R.string.entryInsuranceNum3, accidentDetail.accident.ptbPolicyNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbResponsibilityName)) {
                    tv_responsib.setVisibility(GONE);
                } else {
                    tv_responsib.setVisibility(VISIBLE);
                    tv_responsib.setText(getString(R.string.entryResponsibility3, accidentDetail.accident.ptbResponsibilityName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptbDescribe)) {
                    ll_introduce.setVisibility(GONE);
                } else {
                    ll_introduce.setVisibility(VISIBLE);
                    tv_introduce.setText(accidentDetail.accident.ptbDescribe);
                }
                break;
            // Mirrors the party B branch, using the ptc fields.
            case 2:
                //人C
                if (TextUtils.isEmpty(accidentDetail.accident.ptcName)) {
                    tv_userName.setVisibility(GONE);
                } else {
                    tv_userName.setVisibility(VISIBLE);
                    tv_userName.setText(getString(R.string.entryUserName2, accidentDetail.accident.ptcName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcIdNo)) {
                    tv_userID.setVisibility(GONE);
                } else {
                    tv_userID.setVisibility(VISIBLE);
                    tv_userID.setText(getString(R.string.entryUserID2, accidentDetail.accident.ptcIdNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcVehicleName)) {
                    tv_carType.setVisibility(GONE);
                } else {
                    tv_carType.setVisibility(VISIBLE);
                    tv_carType.setText(getString(R.string.entryVehicleType3, accidentDetail.accident.ptcVehicleName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcCarNo)) {
                    tv_plateNum.setVisibility(GONE);
                } else {
                    tv_plateNum.setVisibility(VISIBLE);
                    tv_plateNum.setText(getString(R.string.entryPlate2, accidentDetail.accident.ptcCarNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcPhone)) {
                    tv_phoneNum.setVisibility(GONE);
                } else {
                    tv_phoneNum.setVisibility(VISIBLE);
                    tv_phoneNum.setText(getString(R.string.entryPhoneNum2, accidentDetail.accident.ptcPhone));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcDirectName)) {
                    tv_drivingState.setVisibility(GONE);
                } else {
                    tv_drivingState.setVisibility(VISIBLE);
                    tv_drivingState.setText(getString(R.string.drivingDirection3, accidentDetail.accident.ptcDirectName));
                }
                if (!isQuickEntry) {
                    if (TextUtils.isEmpty(accidentDetail.accident.ptcBehaviourName)) {
                        tv_illegalAction.setVisibility(GONE);
                    } else {
                        tv_illegalAction.setVisibility(VISIBLE);
                        tv_illegalAction.setText(getString(R.string.illegalAction3, accidentDetail.accident.ptcBehaviourName));
                    }
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcInsuranceCompanyName)) {
                    tv_insurance.setVisibility(GONE);
                } else {
                    tv_insurance.setVisibility(VISIBLE);
                    tv_insurance.setText(getString(R.string.entryInsurance3, accidentDetail.accident.ptcInsuranceCompanyName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcPolicyNo)) {
                    tv_insurance_num.setVisibility(GONE);
                } else {
                    tv_insurance_num.setVisibility(VISIBLE);
                    tv_insurance_num.setText(getString(R.string.entryInsuranceNum3, accidentDetail.accident.ptcPolicyNo));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcResponsibilityName)) {
                    tv_responsib.setVisibility(GONE);
                } else {
                    tv_responsib.setVisibility(VISIBLE);
                    tv_responsib.setText(getString(R.string.entryResponsibility3, accidentDetail.accident.ptcResponsibilityName));
                }
                if (TextUtils.isEmpty(accidentDetail.accident.ptcDescribe)) {
                    ll_introduce.setVisibility(GONE);
                } else {
                    ll_introduce.setVisibility(VISIBLE);
                    tv_introduce.setText(accidentDetail.accident.ptcDescribe);
                }
                break;
        }

        // The detention flags come from accidentVo, a separate object from accident. They are
        // skipped entirely in quick entry or when accidentVo is null, and the checkboxes then keep
        // the visibility they already had.
        if (getAccidentDetail().accidentVo != null && !isQuickEntry) {
            AccidentDetail.AccidentVo accidentVo = getAccidentDetail().accidentVo;
            switch (abc) {
                case 0:
                    //人A
                    cb_carDetain.setVisibility(accidentVo.ptaIsZkCl == 1 ? VISIBLE : GONE);
                    cb_carDetain.setChecked(accidentVo.ptaIsZkCl == 1);
                    cb_driveDetain.setVisibility(accidentVo.ptaIsZkXsz == 1 ? VISIBLE : GONE);
                    cb_driveDetain.setChecked(accidentVo.ptaIsZkXsz == 1);
                    cb_drivesDetain.setVisibility(accidentVo.ptaIsZkJsz == 1 ? VISIBLE : GONE);
                    cb_drivesDetain.setChecked(accidentVo.ptaIsZkJsz == 1);
                    cb_userIdDetain.setVisibility(accidentVo.ptaIsZkSfz == 1 ? VISIBLE : GONE);
                    cb_userIdDetain.setChecked(accidentVo.ptaIsZkSfz == 1);
                    break;
                // Same rule, using the ptb flags.
                case 1:
                    //人B
                    cb_carDetain.setVisibility(accidentVo.ptbIsZkCl == 1 ? VISIBLE : GONE);
                    cb_carDetain.setChecked(accidentVo.ptbIsZkCl == 1);
                    cb_driveDetain.setVisibility(accidentVo.ptbIsZkXsz == 1 ? VISIBLE : GONE);
                    cb_driveDetain.setChecked(accidentVo.ptbIsZkXsz == 1);
                    cb_drivesDetain.setVisibility(accidentVo.ptbIsZkJsz == 1 ? VISIBLE : GONE);
                    cb_drivesDetain.setChecked(accidentVo.ptbIsZkJsz == 1);
                    cb_userIdDetain.setVisibility(accidentVo.ptbIsZkSfz == 1 ? VISIBLE : GONE);
                    cb_userIdDetain.setChecked(accidentVo.ptbIsZkSfz == 1);
                    break;
                // Same rule, using the ptc flags.
                case 2:
                    //人C
                    cb_carDetain.setVisibility(accidentVo.ptcIsZkCl == 1 ? VISIBLE : GONE);
                    cb_carDetain.setChecked(accidentVo.ptcIsZkCl == 1);
                    cb_driveDetain.setVisibility(accidentVo.ptcIsZkXsz == 1 ? VISIBLE : GONE);
                    cb_driveDetain.setChecked(accidentVo.ptcIsZkXsz == 1);
                    cb_drivesDetain.setVisibility(accidentVo.ptcIsZkJsz == 1 ? VISIBLE : GONE);
                    cb_drivesDetain.setChecked(accidentVo.ptcIsZkJsz == 1);
                    cb_userIdDetain.setVisibility(accidentVo.ptcIsZkSfz == 1 ? VISIBLE : GONE);
                    cb_userIdDetain.setChecked(accidentVo.ptcIsZkSfz == 1);
                    break;
            }
        }

    }

    /**
     * Takes the record from whichever of the two known host activities mContext is. Any other host
     * yields null, which makes showAccidentDetail return without drawing anything.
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
