/*
 * A menu of record categories: each tapped view opens a list screen with a title or an integer
 * argument, and a tag string that names the list. Accident entries go to AccidentListActivity, the
 * illegal-parking group to IllegallyListActivity (some with an extra integer type code), and video
 * to VideoListActivity. A tap on any view whose id has no case here does nothing.
 */
package com.tornerel.trafficpolice.fragment;

import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.fragment.BaseFragment;
import com.tornerel.trafficpolice.ui.AccidentListActivity;
import com.tornerel.trafficpolice.ui.IllegallyListActivity;
import com.tornerel.trafficpolice.ui.VideoListActivity;

public class MineRecordFragment extends BaseFragment {

    @FieldOption(required = true)
    private View tv_video;
    @FieldOption(required = true)
    private View tv_illegal;
    @FieldOption(required = true)
    private View tv_direction;
    @FieldOption(required = true)
    private View tv_vehicle;
    @FieldOption(required = true)
    private View tv_fast;
    @FieldOption(required = true)
    private View tv_accident;
    @FieldOption(required = true)
    private View tv_lock;
    @FieldOption(required = true)
    private View tv_ban;

    public static MineRecordFragment newInstance() {

        return new MineRecordFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine_record;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_accident:
                //事故记录
                AccidentListActivity.start2(mContext, 0, getString(R.string.homeAccident), "ACCIDENT_LIST", null);
                break;
            // The ban entry uses startWithTag with argument 1, while the plain illegal entry uses
            // the same call with argument 0 and its own tag.
            case R.id.tv_ban:
                IllegallyListActivity.startWithTag(mContext, 1, "THROUGH_LIST");
                break;
            case R.id.tv_direction:
                // The direction, lock and vehicle entries share startWithTagAndType with argument
                // 0 and differ only in the type code and tag passed.
                IllegallyListActivity.startWithTagAndType(mContext, 0, 1001, null, "ILLEGAL_REVERSE_LIST", null);
                break;
            case R.id.tv_fast:
                // Differs from the accident entry only in the integer argument, the title string
                // and the tag.
                AccidentListActivity.start2(mContext, 1, getString(R.string.fastAccident), "FASTACC_LIST", null);
                break;
            case R.id.tv_illegal:
                IllegallyListActivity.startWithTag(mContext, 0, "ILLEGAL_LIST");
                break;
            case R.id.tv_lock:
                IllegallyListActivity.startWithTagAndType(mContext, 0, 1002, null, "ILLEGAL_LOCK_LIST", null);
                break;
            case R.id.tv_vehicle:
                IllegallyListActivity.startWithTagAndType(mContext, 0, 2002, null, "CAR_INFO_LIST", null);
                break;
            case R.id.tv_video:
                //视频记录
                VideoListActivity.start(mContext, getString(R.string.videoBreakCollect));
                break;
        }
    }
}
