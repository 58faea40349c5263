/*
 * Shows notice messages as list rows: the message type picks an icon and a title, then time,
 * content, read state and, for type 2 rows, handling state are bound. A footer from
 * base_recyclerview_footer shows either a more hint or an end hint depending on footerState.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.MsgBean;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import app.util.DateUtils;

public class NoticeListAdapter extends RecyclerBaseAdapter<MsgBean> {

    public NoticeListAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int position) {
        return R.layout.fragment_notice_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, MsgBean item, int position) {
        TextView alarm_type_tv = (TextView) holder.getView(R.id.alarm_type_tv);
        ImageView alarm_type_iv = (ImageView) holder.getView(R.id.alarm_type_iv);
        // Types 1, 2, 3, 4 and 103 have their own title and icon; any other type, including 0,
        // falls back to the system message look.
        switch (item.type) {
            case 1:
                alarm_type_tv.setText(R.string.specialCarAlarm);
                alarm_type_iv.setImageResource(R.mipmap.ic_alarm_special_car);
                break;
            case 103:
                alarm_type_tv.setText(R.string.smart_parking_notice);
                alarm_type_iv.setImageResource(R.mipmap.ic_smart_parking_message);
                break;
            case 2:
                alarm_type_tv.setText(R.string.accidentAlarm);
                alarm_type_iv.setImageResource(R.mipmap.ic_alarm_accident);
                break;
            case 3:
                alarm_type_tv.setText(R.string.policeMsgNotice);
                alarm_type_iv.setImageResource(R.mipmap.ic_alarm_police_service);
                break;
            case 4:
                alarm_type_tv.setText(R.string.illegalOperatCarAlarm);
                alarm_type_iv.setImageResource(R.mipmap.ic_alarm_lllegal_car);
                break;
            default:
                alarm_type_tv.setText(R.string.systemMsg);
                alarm_type_iv.setImageResource(R.mipmap.ic_alarm_system_msg);
                break;
        }
        // createTime goes through DateUtils.formatMillis with the pattern yyyy/MM/dd HH:mm and is
        // appended to the noticeTime label; content is likewise appended to the reported_content
        // label.
        holder.setText(R.id.alarm_time_tv, context.getResources().getString(R.string.noticeTime) + DateUtils.formatMillis("yyyy/MM/dd HH:mm", item.createTime));
        holder.setText(R.id.alarm_site_tv, context.getResources().getString(R.string.reported_content) + item.content);
        TextView alarm_state_tv = (TextView) holder.getView(R.id.alarm_state_tv);
        TextView handle_tv = (TextView) holder.getView(R.id.handle_tv);
        // Only type 2 rows show a handling label, selected when state is 1, so any other state
        // such as 0 or 2 reads as unhandled. Every type marks the row read when flag is nonzero.
        if (item.type == 2) {
            alarm_state_tv.setSelected(item.flag != 0);
            handle_tv.setVisibility(View.VISIBLE);
            handle_tv.setSelected(item.state==1);
        } else {
            alarm_state_tv.setSelected(item.flag != 0);
            // INVISIBLE keeps the label's space in the row; its selected state is left as it was,
            // since the label cannot be seen.
            handle_tv.setVisibility(View.INVISIBLE);
        }
        // Both labels take their text from the selected state set just above, so these lines must
        // stay after the if/else.
        alarm_state_tv.setText(alarm_state_tv.isSelected() == true ? context.getResources().getString(R.string.read) : context.getResources().getString(R.string.unread));
        handle_tv.setText(handle_tv.isSelected() == true ? context.getResources().getString(R.string.handled) : context.getResources().getString(R.string.unhandle));

    }

    @Override
    protected void onBindFooter(BaseViewHolder holder) {
        // footerState 0 shows the more text. Any other value shows the end text.
        holder.getView(R.id.tv_end).setVisibility(footerState == 0 ? View.GONE : View.VISIBLE);
        holder.getView(R.id.tv_more).setVisibility(footerState == 0 ? View.VISIBLE : View.GONE);

    }
}
