/*
 * Shows alarm records in a multi-type list. The constructor registers a layout for each of the
 * four type constants, and convert uses the row's view type to choose how an AlarmRecordBean is
 * bound. Speed and fatigue alarms share one layout and go through bindSpeed; they differ only in
 * the title and in whether the speed block is shown. Vehicle expiry alarms use their own layout
 * with a tag flow of four fixed labels, and each label is styled by one expiry flag of the bean.
 * An empty footer layout is attached at construction.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.AlarmRecordBean;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import app.recycler.BaseViewHolder;
import app.recycler.ListItem;
import app.recycler.MultiItemRecyclerAdapter;
import app.util.DateUtils;
import app.util.StringUtils;

public class AlarmRecordAdapter extends MultiItemRecyclerAdapter {
    public static final int TYPE_AREA_SPEED = 1;
    public static final int TYPE_ROAD_SPEED = 2;
    public static final int TYPE_FATIGUE = 3;
    public static final int TYPE_VEHICLE_EXPIRE = 4;
    /**
     * Kept in a field so that setTagStyle, called from inside the anonymous tag adapter, can read
     * colors from resources.
     */
    private Context adapterContext;
    private LayoutInflater tagInflater;

    public AlarmRecordAdapter(Context context) {
        super(context);

        this.adapterContext = context;
        tagInflater = LayoutInflater.from(context);
        // Three of the four types map to the same row layout and only TYPE_VEHICLE_EXPIRE maps to
        // another, so the view ids used in each convert branch must exist in the matching layout.
        addItemType(TYPE_AREA_SPEED, R.layout.item_alarm_record);
        addItemType(TYPE_ROAD_SPEED, R.layout.item_alarm_record);
        addItemType(TYPE_FATIGUE, R.layout.item_alarm_record);
        addItemType(TYPE_VEHICLE_EXPIRE, R.layout.item_alarm_record_outdate);

        showFooter(R.layout.item_foot_empty);
    }

    @Override
    protected void convert(BaseViewHolder holder, ListItem item, int position) {
        // item.data is cast without a check, so every item added under these types must carry an
        // AlarmRecordBean.
        final AlarmRecordBean bean = (AlarmRecordBean) item.data;
        switch (holder.getItemViewType()) {
            case TYPE_AREA_SPEED:
                bindSpeed(holder, bean, context.getString(R.string.areaSpeedAlarm), true);
                break;
            case TYPE_ROAD_SPEED:
                bindSpeed(holder, bean, context.getString(R.string.roadSpeedAlarm), true);
                break;
            case TYPE_FATIGUE:
                // Fatigue alarms pass false, so the speed row is hidden, although its text is
                // still set by bindSpeed.
                bindSpeed(holder, bean, context.getString(R.string.fatigueAlarm), false);
                break;
            case TYPE_VEHICLE_EXPIRE:
                holder.setText(R.id.btn_title, context.getString(R.string.vehicleExpireAlarm));
                TagFlowLayout tagLayout = (TagFlowLayout) holder.getView(R.id.tag);
                // A new TagAdapter is built on every bind; the order of expireLabels fixes which
                // bean flag styles each tag in getView below.
                TagAdapter tagAdapter = new TagAdapter<String>(expireLabels()) {
                    @Override
                    public View getView(FlowLayout parent, int position, String label) {
                        TextView view = (TextView) tagInflater.inflate(R.layout.tv_tag_alarm2, tagLayout, false);

                        // Positions 0 to 2 use the inspection, compulsory insurance and commercial
                        // insurance flags, and any later position (with four labels, only 3) uses
                        // affiliatdTimeEnd. A flag equal to exactly 1 gives the blue style; any
                        // other value gives gray.
                        switch (position) {
                            case 0: // 年检到期
                                setTagStyle(view, bean.inspectTimeEnd == 1);
                                break;
                            case 1: // 强制险到期
                                setTagStyle(view, bean.compInsuranceTimeEnd == 1);
                                break;
                            case 2: // 商业险到期
                                setTagStyle(view, bean.bussInsuranceTimeEnd == 1);
                                break;
                            default:
                                setTagStyle(view, bean.affiliatdTimeEnd == 1);
                                break;
                        }

                        view.setText(label);
                        return view;
                    }
                };

                tagLayout.setAdapter(tagAdapter);
                break;
        }
    }

    // 车辆到期数据列表
    private List<String> expireLabels() {
        // The order of these four labels must match the position switch in convert's tag adapter,
        // or tags would be styled by the wrong flag.
        List<String> list = new ArrayList<>();
        list.add("年检到期");
        list.add("强制险到期");
        list.add("商业险到期");
        list.add("挂靠协议到期");
        return list;
    }

    // 设置tag样式
    private void setTagStyle(TextView view, boolean state) {
        view.setBackgroundResource(state ? R.drawable.shap_tag_alarm_blue : R.drawable.shap_tag_alarm_gray);
        view.setTextColor(adapterContext.getResources().getColor(state ? R.color.color_4281e8 : R.color.color_999999));
    }

    // 绑定页面数据
    private void bindSpeed(BaseViewHolder holder, AlarmRecordBean bean, String title, boolean isShowSpeed) {
        holder.getView(R.id.ll_speed).setVisibility(isShowSpeed ? View.VISIBLE : View.GONE);
        holder.setText(R.id.btn_title, title);
        holder.setText(R.id.tv_speed, StringUtils.stripZeroSuffix(bean.speed) + "km/h");
        // A null or empty location is written as an empty string.
        holder.setText(R.id.tv_address, TextUtils.isEmpty(bean.location) ? "" : bean.location);
        // alarmTime is treated as milliseconds and shown as a full date and time down to seconds.
        holder.setText(R.id.tv_time, DateUtils.formatMillis("yyyy-MM-dd HH:mm:ss", bean.alarmTime));
    }
}
