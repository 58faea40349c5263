/*
 * Shows the signed-in user's name, phone and department, and a set of tiles that open lists of
 * recorded cases. initView captures the current Account from AccountManager, and onViewCreated
 * fills the profile texts from that captured object. onClick sends each tile to its list screen
 * after a permission check, while the settings tile opens without one.
 */
package com.tornerel.trafficpolice.fragment.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.adapter.Refreshable;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.ui.AccidentListActivity;
import com.tornerel.trafficpolice.ui.IllegallyListActivity;
import com.tornerel.trafficpolice.ui.SettingActivity;
import com.tornerel.trafficpolice.ui.VideoListActivity;
import com.tornerel.trafficpolice.ui.illegal.IllegalExposureListActivity;

public class MineFragment extends BaseFragment implements Refreshable {
    @FieldOption
    private TextView tv_mine_name, tv_mine_phone, tv_mine_company;

    @FieldOption(required = true)
    private View tv_mine_set;
    @FieldOption(required = true)
    private View tv_moto, tv_video, tv_direction, tv_lockset, tv_entering, tv_ban, tv_accident,
            tv_fast, tv_line_ball, tv_illegal, tv_illegal_exposure;
    /**
     * Set in initView from AccountManager and read in onViewCreated. A null value leaves the
     * profile texts as the layout defines them.
     */
    Account account;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine3;
    }

    @Override
    protected void initView(View view) {

        account = AccountManager.getInstance().getAccount();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no account, none of the three texts is touched and the department line keeps its
        // layout visibility.
        if (account != null) {
            tv_mine_name.setText(account.realName);
            // The phone is inserted into the R.string.phone format as its argument rather than
            // being shown raw.
            tv_mine_phone.setText(getString(R.string.phone, account.phone));
            // An empty or null department hides the line entirely, so the formatted label never
            // appears without a value.
            if (!TextUtils.isEmpty(account.departmentName)) {
                tv_mine_company.setText(getString(R.string.departmentName,
                        account.departmentName));
                tv_mine_company.setVisibility(View.VISIBLE);
            } else tv_mine_company.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The permission codes checked here are the list variants (the ones ending in _LIST), not
        // the entry codes used on the home page. Where a code is also passed to a list screen, it
        // is the same string that was checked.
        switch (view.getId()) {

            // Settings is the only entry opened without a permission check.
            case R.id.tv_mine_set:

                SettingActivity.launch(mContext);
                break;

            case R.id.tv_illegal://违章采集
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_LIST")) {
                    IllegallyListActivity.startWithTag(mContext, 0, "ILLEGAL_LIST");
                }
                break;
            case R.id.tv_accident://交通事故
                if (AccountManager.getInstance().checkPermission(mContext, "ACCIDENT_LIST")) {
                    // The accident and fast-processing tiles open the same AccidentListActivity,
                    // differing only in the numeric second argument, the title string and the
                    // permission code.
                    AccidentListActivity.start2(mContext, 0, getString(R.string.homeAccident), "ACCIDENT_LIST", null);
                }
                break;
            case R.id.tv_fast://快速处理
                if (AccountManager.getInstance().checkPermission(mContext, "FASTACC_LIST")) {
                    AccidentListActivity.start2(mContext, 1, getString(R.string.fastAccident), "FASTACC_LIST", null);
                }
                break;
            case R.id.tv_direction://逆行
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_REVERSE_LIST")) {
                    // The reverse, lock, vehicle, motorbike and line-pressing tiles all use
                    // startWithTagAndType. They differ only in the numeric type constant and in
                    // the permission code, which is also passed on.
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 1001, null, "ILLEGAL_REVERSE_LIST", null);
                }
                break;
            case R.id.tv_lockset://锁车
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_LOCK_LIST")) {
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 1002, null, "ILLEGAL_LOCK_LIST", null);
                }
                break;
            case R.id.tv_entering://车辆采集
                if (AccountManager.getInstance().checkPermission(mContext, "CAR_INFO_LIST")) {
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 2002, null, "CAR_INFO_LIST", null);
                }
                break;
            case R.id.tv_moto://电动车采集
                if (AccountManager.getInstance().checkPermission(mContext, "MOTOR_INFO_LIST")) {
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 2001, null, "MOTOR_INFO_LIST", null);
                }
                break;
            case R.id.tv_video://视频采集
                if (AccountManager.getInstance().checkPermission(mContext, "VIDEO_COLLECT_LIST")) {
                    VideoListActivity.start(mContext, getString(R.string.videoBreakCollect));
                }
                break;
            case R.id.tv_ban://禁行
                if (AccountManager.getInstance().checkPermission(mContext, "THROUGH_LIST")) {
                    // The ban tile uses startWithTag like the illegal tile, but with 1 instead of
                    // 0 as the numeric argument.
                    IllegallyListActivity.startWithTag(mContext, 1, "THROUGH_LIST");
                }
                break;
            case R.id.tv_line_ball://压线
                if (AccountManager.getInstance().checkPermission(mContext, "ILLEGAL_INHIBIT_LINE_LIST")) {
                    IllegallyListActivity.startWithTagAndType(mContext, 0, 1003, null, "ILLEGAL_INHIBIT_LINE_LIST", null);
                }
                break;
            case R.id.tv_illegal_exposure://非现场曝光
                if (AccountManager.getInstance().checkPermission(mContext, "EXPOSURE_LIST")) {
                    IllegalExposureListActivity.start(mContext, getString(R.string.illegal_exposure), "EXPOSURE_LIST", null);
                }
                break;
        }
    }

    /**
     * Does nothing. The profile is filled only when the view is created.
     */
    @Override
    public void refresh() {

    }
}
