/*
 * Renders each menu entry as one tile, using the entry's code string to choose an icon and a
 * localized name. The visibility of tv_status follows the isUser flag, and every row uses the same
 * layout. Adding a new menu entry means adding a case here with its icon and string resource.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.MenuInfo;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

public class MenuClassifyAdapter extends RecyclerBaseAdapter<MenuInfo.ClassifyMenuInfo> {

    public MenuClassifyAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayoutRes(int position) {
        return R.layout.adapter_menu_lable;
    }

    @Override
    protected void convert(BaseViewHolder holder, MenuInfo.ClassifyMenuInfo item, int position) {
        // tv_status is hidden when isUser is true and shown when it is false; it is set before the
        // switch, so it applies even to codes that match no case.
        holder.getView(R.id.tv_status).setVisibility(item.isUser ? View.GONE : View.VISIBLE);

        // Read once into a local; a String switch compares with equals, so only exact, same-case
        // codes match.
        String code = item.code;
        // code must not be null, since switching on a null String throws NullPointerException. A
        // code with no matching case leaves iv_logo and tv_name holding whatever they already
        // showed.
        switch (code) {
            // ILLEGAL_PARKING and ILLEGAL_PARK_COLLECT bind the same icon and the same name, so
            // both codes render identical tiles.
            case "ILLEGAL_PARKING":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_illegally);
                // Names are resolved through context.getString at bind time, so they follow the
                // current locale of the context.
                holder.setText(R.id.tv_name, context.getString(R.string.illegallyParkedCollect));
                break;
            case "ILLEGAL_PARK_COLLECT":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_illegally);
                holder.setText(R.id.tv_name, context.getString(R.string.illegallyParkedCollect));
                break;
            case "ILLEGAL_REVERSE_PARKING":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_direction);
                holder.setText(R.id.tv_name, context.getString(R.string.illegallyDirection));
                break;
            case "ILLEGAL_LOCK_PARKING":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_carlock);
                holder.setText(R.id.tv_name, context.getString(R.string.illegallyLock));
                break;
            case "CAR_INFO_ADD":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_carinfo);
                holder.setText(R.id.tv_name, context.getString(R.string.illegallyVehicle));
                break;
            case "ILLEGAL_INHIBIT_LINE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_line);
                holder.setText(R.id.tv_name, context.getString(R.string.lineBall));
                break;
            case "ILLEGAL_THROUGH":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_ban);
                holder.setText(R.id.tv_name, context.getString(R.string.banBreakCollect));
                break;
            case "VIDEO_COLLECT":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_video);
                holder.setText(R.id.tv_name, context.getString(R.string.videoBreakCollect));
                break;
            case "MOTOR_INFO_ADD":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_moto);
                holder.setText(R.id.tv_name, context.getString(R.string.mainMotorbick));
                break;
            case "JOINT_LAW_ENFORCEMENT":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_law);
                holder.setText(R.id.tv_name, context.getString(R.string.mainLaw));
                break;
            // Shares the main_line icon with ILLEGAL_INHIBIT_LINE above; only the name text tells
            // the two tiles apart.
            case "PARKING_COLLECT":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_line);
                holder.setText(R.id.tv_name, context.getString(R.string.parking_forensics));
                break;
            case "DELVIERY_MANAGE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_delivery);
                holder.setText(R.id.tv_name, context.getString(R.string.courier_supervise));
                break;
            // This icon comes from mipmap rather than drawable, as do those for PATROL_MANAGE,
            // ELE_POLICE_MANAGE and BOOKING_RECEIVE; a replacement image must be referenced from
            // the same resource type it is stored in.
            case "ILLEGAL_EXPOSURE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.mipmap.main_illegal_exposure);
                holder.setText(R.id.tv_name, context.getString(R.string.illegal_exposure));
                break;
            case "NORMAL_ACCIDENT_ADD":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_fast);
                holder.setText(R.id.tv_name, context.getString(R.string.fastAccident));
                break;
            case "FAST_ACCIDENT_ADD":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_accident_p);
                holder.setText(R.id.tv_name, context.getString(R.string.homeAccident));
                break;
            case "IMPORTANT_CAR":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_keypoint);
                holder.setText(R.id.tv_name, context.getString(R.string.keypoingCar));
                break;
            case "POLICE_COMMAND":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_police);
                holder.setText(R.id.tv_name, context.getString(R.string.policeStrength));
                break;
            case "ACTION_MANAGE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_action);
                holder.setText(R.id.tv_name, context.getString(R.string.managementAction));
                break;
            case "SPECAIL_CAR_MANAGE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_special_vehicle);
                holder.setText(R.id.tv_name, context.getString(R.string.special_vehicle_management));
                break;
            case "CAR_YARD_COLLECT":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_car_parking);
                holder.setText(R.id.tv_name, context.getString(R.string.car_parking_management));
                break;
            case "DATA_SHARE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_data_sharing);
                holder.setText(R.id.tv_name, context.getString(R.string.data_sharing));
                break;
            case "POLICE_MANAGE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.drawable.main_analysis);
                holder.setText(R.id.tv_name, context.getString(R.string.analysis));
                break;
            case "PATROL_MANAGE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.mipmap.ic_routine_patrol);
                holder.setText(R.id.tv_name, context.getString(R.string.routine_patrol));
                break;
            case "ELE_POLICE_MANAGE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.mipmap.main_epolice);
                holder.setText(R.id.tv_name, context.getString(R.string.epolice));
                break;
            case "BOOKING_RECEIVE":
                ((ImageView) holder.getView(R.id.iv_logo)).setImageResource(R.mipmap.ic_main_queue);
                holder.setText(R.id.tv_name, context.getString(R.string.queue));
                // Every case ends in break, so each matched code sets exactly one icon and one
                // name.
                break;
        }
    }
}
