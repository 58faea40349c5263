/*
 * Shows the duty sign-in screen: a header button whose sign-in or sign-out texts follow
 * AccountManager's current work state, followed by a list of past sign-in and sign-out records. A
 * tap on the header reports the state stored in the header's tag to the listener. insert adds new
 * records at the top of the list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.AccountManager;
import com.tornerel.trafficpolice.bean.SigninBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

/**
 * 值班签到
 */

public class SigninAdapter extends RecyclerBaseAdapter<SigninBean> {


    public SigninAdapter(Context context) {
        super(context);
        showHeader(R.layout.activity_signin_header, true);
    }

    @Override
    protected void onHeaderCreated(final BaseViewHolder holder) {
        holder.getView(R.id.ll_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set in bindSignState, so a tap before the header has been bound finds
                // no tag and is ignored.
                if (listener != null&&holder.getTag()!=null) {
                    listener.onSignClick((Integer) holder.getTag());
                }
            }
        });
    }

    @Override
    protected void onBindHeader(BaseViewHolder holder) {
        // The work state is read again on every header bind, so redrawing the header picks up the
        // latest account state.
        bindSignState(AccountManager.getInstance().getWorkState(), holder);
    }

    private void bindSignState(int workState, BaseViewHolder holder) {
        // Work state 0 shows the sign-in texts and hides the tag view; any other value shows the
        // sign-out texts and the tag view.
        boolean isIn = workState != 0;
        // 头部的tag保存当前签到状态，供点击时回传
        holder.setTag(workState);
        holder.getView(R.id.tv_tag).setSelected(isIn);
        if (workState == 0) {
            holder.setText(R.id.tv_tag, R.string.signIn);
            holder.setText(R.id.tv_state, R.string.signIn1);
            holder.setText(R.id.tv_work, R.string.signInWork);
            holder.getView(R.id.tag).setVisibility(View.INVISIBLE);
        } else {
            holder.setText(R.id.tv_tag, R.string.signOut);
            holder.setText(R.id.tv_state, R.string.signOut1);
            holder.setText(R.id.tv_work, R.string.signOutWork);
            holder.getView(R.id.tag).setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.activity_signin_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, SigninBean item, int position) {
        // Only workstate 1 counts as a sign-in record; any other value is shown as a sign-out.
        boolean isIn = item.workstate == 1;
        holder.getView(R.id.tv_tag).setSelected(true);
        holder.setText(R.id.tv_tag, isIn ? R.string.signIn : R.string.signOut);
        holder.setText(R.id.tv_state, isIn ? R.string.signIned : R.string.signOuted);
        String time = DateUtils.formatMillis("MM-dd HH:mm", item.createTime);
        holder.setText(R.id.tv_time, context.getString(isIn ? R.string.signTime : R.string.signTime2, time));
        holder.setText(R.id.tv_address, context.getString(isIn ? R.string.signAddress : R.string.signAddress2, item.address));

        holder.getView(R.id.tag_signin).setVisibility(isIn ? View.VISIBLE : View.INVISIBLE);
        // A sign-out marker is hidden on the last data row. For example, with 4 records a sign-out
        // at position 3 shows no marker, while one at position 1 does.
        boolean isLast = position == data.size() - 1;
        holder.getView(R.id.tag_signOut).setVisibility(!isIn && !isLast
                ? View.VISIBLE : View.INVISIBLE);
    }

    public interface SignClickListener {
        void onSignClick(int tag);
    }

    private SignClickListener listener;

    public void setListener(SignClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void insert(int type, SigninBean item) {
        // A null item is ignored. Otherwise the record goes to index 0, so the newest appears
        // first, and the whole list is redrawn.
        if (item == null) return;
        data.add(0, item);
        notifyDataSetChanged();
    }

}
