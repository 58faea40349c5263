/*
 * Single-row RecyclerView adapter that shows one of four states for a duty schedule: an empty
 * message, an error with a retry action, a loading view, or the duty record. getItemCount is fixed
 * at 1 and getItemViewType returns the viewType field regardless of position. setDutyState
 * therefore switches the whole list by replacing state and detail together and refreshing. The
 * duty row binds leaders, then police groups, then assisting-staff groups as tag flows, and
 * tapping a tag opens a call dialog for that person.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.DutyDetail;
import com.tornerel.trafficpolice.dialog.CallPhoneDialog;
import com.tornerel.trafficpolice.widget.LoadingView;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class DutyRecordAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes. setDutyState takes one of these as the type of the single row; any value
     * other than 0, 1 or 3 falls through to the duty layout in both create and bind.
     */
    public static final int TYPE_EMPTY = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_DUTY = 2;
    public static final int TYPE_LOADING = 3;
    private static final String TAG = "DutyRecordAdapter";


    /**
     * Starts as TYPE_EMPTY, so the list shows the empty message until setDutyState is called.
     */
    private int viewType = TYPE_EMPTY;
    private Context context;
    private LayoutInflater inflater;
    private LoadingView.OnRetryListener retryListener;
    /**
     * May be null; the duty branch then binds nothing and leaves the inflated layout as it is.
     */
    private DutyDetail dutyDetail;

    public DutyRecordAdapter(Context context, DutyDetail dutyDetail) {
        this.context = context;
        this.dutyDetail = dutyDetail;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            View view = LayoutInflater.from(context).inflate(R.layout.empty_view, parent, false);
            return new EmptyViewHolder(view);
        }
        if (viewType == TYPE_ERROR) {
            View view = LayoutInflater.from(context).inflate(R.layout.error_view, parent, false);
            return new ErrorViewHolder(view);
        }
        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.loading_view, parent, false);
            return new LoadingViewHolder(view);
        }
        // Reached for TYPE_DUTY and for any unrecognised type.
        View view = LayoutInflater.from(context).inflate(R.layout.item_schedule_duty_record, parent, false);
        return new DutyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's own type rather than the field, so each cast matches the holder
        // that was created for it.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case TYPE_EMPTY:
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                emptyViewHolder.messageView.setText(R.string.do_not_have_duty_information);
                break;
            case TYPE_ERROR:
                ErrorViewHolder errorViewHolder = (ErrorViewHolder) holder;
                // The listener is read from the field at click time, so one set after binding
                // still fires; with none set the click does nothing.
                errorViewHolder.retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (retryListener != null) {
                            retryListener.onRetry();
                        }
                    }
                });
                break;
            // The loading state has no data to bind; the layout is shown as inflated.
            case TYPE_LOADING:
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

                break;
            default:
                DutyViewHolder dutyViewHolder = (DutyViewHolder) holder;
                if (dutyDetail != null) {
                    // The leader section shows only with at least one entry; otherwise it is set
                    // to GONE, so a rebound row does not keep an earlier section visible.
                    if (dutyDetail.leaderList != null && !dutyDetail.leaderList.isEmpty()) {
                        dutyViewHolder.leaderLayout.setVisibility(View.VISIBLE);
                        //设置领导值班名单
                        bindTags(dutyViewHolder.leaderTags, dutyDetail.leaderList);
                    }else {
                        dutyViewHolder.leaderLayout.setVisibility(View.GONE);
                    }

                    // Visibility depends on the first group alone: the section shows when group 0
                    // has police and is hidden otherwise, even if a later group has some. Inside,
                    // each group with a non-empty list gets its own name and tag row.
                    if (dutyDetail.policeTeam != null && !dutyDetail.policeTeam.isEmpty()
                            && dutyDetail.policeTeam.get(0).policeList != null
                            && !dutyDetail.policeTeam.get(0).policeList.isEmpty()) {
                        //设置值班民警列表,可能有多个值班组别
                        dutyViewHolder.policeLayout.setVisibility(View.VISIBLE);

                        // Clears groups from the previous bind before inflating new ones; without
                        // this, each rebind would append a second copy of every group.
                        dutyViewHolder.policeContentLayout.removeAllViews();
                        for (DutyDetail.PoliceDuty policeDuty : dutyDetail.policeTeam) {
                            if (policeDuty.policeList != null && !policeDuty.policeList.isEmpty()) {
                                // Inflated with no parent and then added, so the container
                                // supplies default layout params instead of those on the XML root.
                                View groupView = inflater.inflate(R.layout.item_schedule_duty_record_item, null);
                                dutyViewHolder.policeContentLayout.addView(groupView);
                                TextView groupNameView = (TextView) groupView.findViewById(R.id.tv_police_group_accident);
                                TagFlowLayout tagFlowLayout = (TagFlowLayout) groupView.findViewById(R.id.tag_police_accident);
                                groupNameView.setText(policeDuty.name);
                                bindTags(tagFlowLayout, policeDuty.policeList);
                            }
                        }
                    }else {
                        dutyViewHolder.policeLayout.setVisibility(View.GONE);
                    }

                    // Same rule as the police section, applied to helpTeam and each group's
                    // helpList; these groups reuse the police group layout and its view ids.
                    if (dutyDetail.helpTeam != null && !dutyDetail.helpTeam.isEmpty() && dutyDetail.helpTeam.get(0).helpList != null && !dutyDetail.helpTeam.get(0).helpList.isEmpty()) {
                        //设置协勤列表,可能有多个值班组别
                        dutyViewHolder.otherPoliceLayout.setVisibility(View.VISIBLE);
                        dutyViewHolder.otherPoliceContentLayout.removeAllViews();
                        for (DutyDetail.PoliceDuty provideDuty : dutyDetail.helpTeam) {
                            if (provideDuty.helpList != null && !provideDuty.helpList.isEmpty()) {
                                View groupView = inflater.inflate(R.layout.item_schedule_duty_record_item, null);
                                dutyViewHolder.otherPoliceContentLayout.addView(groupView);
                                TextView groupNameView = (TextView) groupView.findViewById(R.id.tv_police_group_accident);
                                TagFlowLayout tagFlowLayout = (TagFlowLayout) groupView.findViewById(R.id.tag_police_accident);
                                groupNameView.setText(provideDuty.name);
                                bindTags(tagFlowLayout, provideDuty.helpList);
                            }
                        }
                    }else {
                        dutyViewHolder.otherPoliceLayout.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Gives the tag layout a fresh adapter and click handler over the same list. The tapped tag's
     * position indexes that list directly, because one tag is made per entry in order.
     */
    private void bindTags(final TagFlowLayout tagFlowLayout, final List<DutyDetail.Duty> duties) {
        tagFlowLayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {
            @Override
            public boolean onTagClick(View view, int position, FlowLayout parent) {
                // Opens a call dialog with the person's real name and phone number; returning true
                // marks the tap as handled.
                new CallPhoneDialog(context,duties.get(position).realName,duties.get(position).telNum).show();
                return true;
            }
        });
        tagFlowLayout.setAdapter(new TagAdapter<DutyDetail.Duty>(duties) {
            @Override
            public View getView(FlowLayout parent, int position, DutyDetail.Duty duty) {
                // Inflated against the tag layout without attaching, so the XML layout params are
                // kept and the view is returned for the tag layout to place.
                TextView view = (TextView) inflater.inflate(R.layout.tv_tag_duty_police, tagFlowLayout, false);
                // A missing name yields a blank tag rather than skipping the entry, so tag
                // positions still line up with the list for the click handler.
                view.setText(TextUtils.isEmpty(duty.realName) ? "" : duty.realName);
                return view;
            }
        });
    }

    /**
     * Collects only the non-empty name fields in order; a null list gives an empty list.
     */
    private List<String> getNames(List<DutyDetail.Duty> dutyList) {
        List<String> stringList = new ArrayList<>();
        if (dutyList != null) {
            for (DutyDetail.Duty duty : dutyList) {
                if (!TextUtils.isEmpty(duty.name)) {
                    stringList.add(duty.name);
                }
            }
        }
        return stringList;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Replaces state and detail together and refreshes the whole list, so the single row is
     * recreated with the matching holder when the type changes.
     */
    public void setDutyState(int viewType, DutyDetail dutyDetail) {
        this.dutyDetail = dutyDetail;
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    public void setRetryListener(LoadingView.OnRetryListener listener) {
        this.retryListener = listener;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Holds the three sections and their containers; police and assisting-staff group rows are
     * added into the content layouts at bind time.
     */
    class DutyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout leaderLayout;
        LinearLayout policeLayout;
        LinearLayout policeContentLayout;
        LinearLayout otherPoliceLayout;
        LinearLayout otherPoliceContentLayout;
        TagFlowLayout leaderTags;

        public DutyViewHolder(View itemView) {
            super(itemView);
            leaderLayout = (LinearLayout) itemView.findViewById(R.id.ll_duty_leader);
            policeLayout = (LinearLayout) itemView.findViewById(R.id.ll_police);
            policeContentLayout = (LinearLayout) itemView.findViewById(R.id.ll_police_content);
            otherPoliceLayout = (LinearLayout) itemView.findViewById(R.id.ll_other_police);
            otherPoliceContentLayout = (LinearLayout) itemView.findViewById(R.id.ll_other_police_content);

            leaderTags = (TagFlowLayout) itemView.findViewById(R.id.tag_leader);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView messageView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.retry);
        }
    }

    class ErrorViewHolder extends RecyclerView.ViewHolder {
        TextView retryView;

        public ErrorViewHolder(View itemView) {
            super(itemView);
            retryView = (TextView) itemView.findViewById(R.id.retry);
        }
    }

    /**
     * The loading state holds no child views.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
