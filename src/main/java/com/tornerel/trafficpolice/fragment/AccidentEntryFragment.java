/*
 * Shows one party of an accident entry as a summary page inside the pager of
 * AccidentEntryActivity, and opens AccidenResponsibleEntryActivity to edit that party. initData
 * reads the newInstance arguments, and initView takes the activity's pager adapter and fills the
 * views from the Responsible bean. The edit screen answers through onActivityResult with request
 * code 4, which either removes this page from the pager or replaces the bean and refills the
 * views. The host can then call hasAnyInput, validateInput, getResponsible and buildUserCert to
 * check and collect what the page holds.
 */
package com.tornerel.trafficpolice.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.adapter.FragmentListPagerAdapter2;

import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.AccidentCause;
import com.tornerel.trafficpolice.bean.CommonBean;
import com.tornerel.trafficpolice.bean.CommonBean2;
import com.tornerel.trafficpolice.bean.MultipartBean;
import com.tornerel.trafficpolice.bean.Responsible;
import com.tornerel.trafficpolice.bean.UserCert;
import com.tornerel.trafficpolice.ui.AccidenResponsibleEntryActivity;
import com.tornerel.trafficpolice.ui.AccidentEntryActivity;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Use the {@link AccidentEntryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AccidentEntryFragment extends BaseFragment {

    @FieldOption
    private View ll_illegal;
    @FieldOption
    private View ll_more;

    @FieldOption
    private View ll_other;

    @FieldOption
    private TextView tv_carType;

    @FieldOption
    private TextView tv_drivingState;

    @FieldOption
    private TextView tv_illegalAction;

    @FieldOption
    private TextView tv_insurance;

    @FieldOption
    private TextView tv_insuranceNum;

    @FieldOption
    private TextView tv_introduce;

    @FieldOption(required = true)
    private TextView tv_modify;

    @FieldOption(required = true)
    private TextView tv_more;

    @FieldOption
    private TextView tv_phoneNum;

    @FieldOption
    private TextView tv_plateNum;

    @FieldOption
    private TextView tv_responsib;

    @FieldOption
    private TextView tv_userID;

    @FieldOption
    private TextView tv_userName;

    @FieldOption
    private TagFlowLayout tag_police_accident;

    /**
     * Pager adapter of the hosting AccidentEntryActivity; the page-removal path in
     * onActivityResult goes through it.
     */
    private FragmentListPagerAdapter2 adapter;
    
    /**
     * True for quick entry, which hides the extra and illegal-action sections and is passed on to
     * the edit screen.
     */
    private boolean isQuickEntry;
    /**
     * Index of this page in the pager and of the party it shows; validateInput checks only page 0,
     * and buildUserCert numbers its remarks from this value plus one.
     */
    private int position;
    private AccidentCause accidentCause;
    /**
     * Bean shown on this page; it may be null until the edit screen returns one or getResponsible
     * creates one.
     */
    private Responsible responsible;
    private int state;

    private CommonBean insurance;
    private CommonBean carType;
    private CommonBean2 driverDirect;
    private CommonBean responsib;
    private CommonBean illegalAction;
    
    private String userIdPhotoPath;
    private String driveDetainPhotoPath;
    private String drivesDetainPhotoPath;

    /**
     * Packs the arguments into a Bundle so initData can restore them when the system recreates the
     * fragment.
     */
    public static AccidentEntryFragment newInstance(boolean isQuickEntry, AccidentCause accidentCause, Responsible responsible, int position) {
        AccidentEntryFragment fragment = new AccidentEntryFragment();
        Bundle args = new Bundle();
        args.putBoolean("isQuickEntry", isQuickEntry);
        args.putSerializable("accidentCause", accidentCause);
        args.putSerializable("responsible", responsible);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        isQuickEntry = getArguments().getBoolean("isQuickEntry");
        accidentCause = (AccidentCause) getArguments().getSerializable("accidentCause");
        responsible = (Responsible) getArguments().getSerializable("responsible");
        position = getArguments().getInt("position");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ll_more.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        ll_illegal.setVisibility(isQuickEntry ? View.GONE : View.VISIBLE);
        state = isQuickEntry ? 9 : 1;
    }

    @Override
    protected void initView(View view) {
        // The adapter is taken only when the fragment is hosted by AccidentEntryActivity.
        if (mContext instanceof AccidentEntryActivity) {
            adapter = ((AccidentEntryActivity)mContext).adapter;
        }
        fillResponsibleInfo();
    }
    
    /**
     * Copies the bean into the views, writing empty text for missing strings and null choice beans
     * so that a refill overwrites stale values; when responsible is null the views keep their old
     * text.
     */
    private void fillResponsibleInfo() {
        if (responsible != null) {
            tv_userName.setText(TextUtils.isEmpty(responsible.name) ? "" : responsible.name);
            tv_userID.setText(TextUtils.isEmpty(responsible.idNo) ? "" : responsible.idNo);
            tv_plateNum.setText(TextUtils.isEmpty(responsible.carNo) ? "" : responsible.carNo);
            tv_phoneNum.setText(TextUtils.isEmpty(responsible.phone) ? "" : responsible.phone);
            tv_insuranceNum.setText(TextUtils.isEmpty(responsible.policyNo) ? "" : responsible.policyNo);

            tv_carType.setText(responsible.carType == null ? "" : responsible.carType.name);
            tv_drivingState.setText(responsible.driverDirect == null ? "" : responsible.driverDirect.name);

            tv_insurance.setText(responsible.insurance == null ? "" : responsible.insurance.name);
            tv_responsib.setText(responsible.responsib == null ? "" : responsible.responsib.name);

            tv_illegalAction.setText(responsible.illegalAction == null ? "" : responsible.illegalAction.name);
            tv_introduce.setText(TextUtils.isEmpty(responsible.resume) ? "" : responsible.resume);

            // Builds the detained-item tags in a fixed order, counting a flag only when it equals
            // 1; for example, isZkCl 1 and isZkSfz 1 give two tags, the car tag first.
            List<String> holdList = new ArrayList<>();
            if (responsible.isZkCl == 1) {
                holdList.add(mContext.getString(R.string.CarDetain));
            }
            if (responsible.isZkXsz == 1) {
                holdList.add(mContext.getString(R.string.DriveDetain));
            }
            if (responsible.isZkJsz == 1) {
                holdList.add(mContext.getString(R.string.DrivesDetain));
            }
            if (responsible.isZkSfz == 1) {
                holdList.add(mContext.getString(R.string.UserIdDetain));
            }

            // A new adapter is set on each fill, so the tags are replaced rather than added to.
            tag_police_accident.setAdapter(new TagAdapter<String>(holdList) {
                @Override
                public View getView(FlowLayout parent, int position, String s) {
                    TextView tv = (TextView) mInflater.inflate(R.layout.tv_tag_duty_police,
                            tag_police_accident, false);
                    tv.setText(TextUtils.isEmpty(s) ? "" : s);
                    return tv;
                }
            });
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or one without data leaves the page unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Request code 4 is the one passed to AccidenResponsibleEntryActivity.start in onClick.
        if (requestCode == 4) {
            // A missing state extra defaults to 5, so a result without it removes this page; any
            // other state replaces the bean and refills the views.
            int resultState = data.getIntExtra("state", 5);
            if (resultState == 5) {
                adapter.removeFragment(position);
            } else {
                responsible = (Responsible) data.getSerializableExtra("responsible");
                fillResponsibleInfo();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_more:
                ll_other.setVisibility(ll_other.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_modify:
                AccidenResponsibleEntryActivity.start(this, isQuickEntry, accidentCause, responsible, 4, position);
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_accident_entry;
    }
    
    /**
     * Only the five free-text fields count; choices such as car type or insurance alone do not
     * mark the page as filled.
     */
    public boolean hasAnyInput() {
        return !TextUtils.isEmpty(tv_userName.getText())
                     || !TextUtils.isEmpty(tv_userID.getText())
                     || !TextUtils.isEmpty(tv_plateNum.getText())
                     || !TextUtils.isEmpty(tv_phoneNum.getText())
                     || !TextUtils.isEmpty(tv_introduce.getText());
    }

    /**
     * Checks only the first party (position 0) and stops at the first failure, showing a toast.
     * The name is required. The ID number and plate are optional but must match their formats when
     * given, and the plate is trimmed and upper-cased first. The phone number is checked even when
     * empty. Every other position passes.
     */
    public boolean validateInput() {
        if (position == 0) {
            if (TextUtils.isEmpty(tv_userName.getText())) {
                showToastResId(R.string.inputNameA);
                return false;
            }

            String userId = tv_userID.getText().toString().trim();
            if (!TextUtils.isEmpty(userId) && !PhoneUtils.isIdCardNumber(userId)) {
                showToastResId(R.string.inputUserIdA);
                return false;
            }

            String plateNum = tv_plateNum.getText().toString().trim().toUpperCase();
            if (!TextUtils.isEmpty(plateNum) && !PhoneUtils.isCarNo(plateNum)) {
                showToastResId(R.string.inputPlateNumA);
                return false;
            }

            if (!PhoneUtils.isPhoneNumber(tv_phoneNum.getText().toString().trim())) {
                showToastResId(R.string.inputPhoneNumA);
                return false;
            }
        }
        return true;
    }

    /**
     * Creates and keeps an empty bean on first use, so callers never get null and later calls
     * return the same instance.
     */
    public Responsible getResponsible() {
        if (responsible == null) {
            responsible = new Responsible();
        }
        return responsible;
    }
    
    /**
     * Collects up to three certificate photos from the bean's stored paths and skips any null path
     * or path that is not an existing regular file. Each kept file adds a remark and a part named
     * certFiles, in the same order, so the two lists line up by index.
     */
    public UserCert buildUserCert() {
        File file;
        UserCert userCert = new UserCert();
        
        // 方身份证
        if (responsible.userIdPhotoPath != null) {
            file = new File(responsible.userIdPhotoPath);
            if (file != null && file.isFile()) {
                // position + 1 is added as an int before the string is joined, so the page at
                // position 0 gives a remark that starts with 1.
                userCert.certRemarks.add(position + 1 + "方身份证");
                userCert.multipartBeanList.add(new MultipartBean("certFiles", file));
            }
        }
    
        // 方行驶证
        if (responsible.driveDetainPhotoPath != null) {
            file = new File(responsible.driveDetainPhotoPath);
            if (file != null && file.isFile()) {
                userCert.certRemarks.add(position + 1 + "方行驶证");
                userCert.multipartBeanList.add(new MultipartBean("certFiles", file));
            }
        }
    
        // 方驾驶证
        if (responsible.drivesDetainPhotoPath != null) {
            file = new File(responsible.drivesDetainPhotoPath);
            if (file != null && file.isFile()) {
                userCert.certRemarks.add(position + 1 + "方驾驶证");
                userCert.multipartBeanList.add(new MultipartBean("certFiles", file));
            }
        }
    
        return userCert;
    }
}
