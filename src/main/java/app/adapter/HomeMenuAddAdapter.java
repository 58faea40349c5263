/*
 * Lists home menu entries for choosing which ones appear, each with an icon, a name and a check
 * image that reflects and toggles the item's isActive flag. The image shows active or plain only
 * when the item is both isOrg and isUser. It shows disabled otherwise, and whenever current is
 * "1". An accepted tap flips isActive on the item itself and reports it to the MenuSelectListener.
 * A refused tap either does nothing or shows a toast.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerTypedAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.HomeMenuInfo;

public class HomeMenuAddAdapter extends RecyclerTypedAdapter<HomeMenuInfo> {

    public interface MenuSelectListener {
        void onMenuSelected(HomeMenuInfo menuInfo);
    }

    private MenuSelectListener listener;

    public HomeMenuAddAdapter(Context context, MenuSelectListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, HomeMenuInfo item, int position) {
        ImageView logo = (ImageView) holder.getView(R.id.iv_logo);
        TextView menuName = (TextView) holder.getView(R.id.tv_name);
        ImageView check = (ImageView) holder.getView(R.id.iv_check);

        logo.setImageResource(item.iconId);
        menuName.setText(item.menuName);

        // Worked cases: with isOrg and isUser, isActive true gives check_box_active and false
        // gives check_box. If either flag is false, the result is check_box_disable.
        if (item.isOrg) {
            if (item.isUser) {
                if (item.isActive) {
                    check.setImageResource(R.mipmap.check_box_active);
                } else {
                    check.setImageResource(R.mipmap.check_box);
                }
            } else {
                check.setImageResource(R.mipmap.check_box_disable);
            }
        } else {
            check.setImageResource(R.mipmap.check_box_disable);
        }


        // Runs after the permission branch, so a current item looks disabled whatever image was
        // chosen above.
        if ("1".equals(item.current)) {
            check.setImageResource(R.mipmap.check_box_disable);
        }

        // A new listener capturing this item is set on each bind, so a recycled view acts on the
        // item it currently shows.
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Current items ignore taps without any feedback.
                if ("1".equals(item.current)) {
                    return;
                }
                if (item.isOrg && item.isUser) {

                    // menuType 4 items can't be toggled here; the toast appears before isActive
                    // changes, so the item stays as it was.
                    if ("4".equals(item.menuType)){
                        Toast.makeText(check.getContext(),R.string.system_un_disable,Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Changed on the item in place, so the new state survives later rebinding
                    // without any notify call.
                    item.isActive = !item.isActive;

                    if (item.isActive) {
                        check.setImageResource(R.mipmap.check_box_active);
                    } else {
                        check.setImageResource(R.mipmap.check_box);
                    }

                    if (listener != null) {
                        listener.onMenuSelected(item);
                    }
                } else{
                    // Items missing isOrg or isUser get a permission toast and no change.
                    Toast.makeText(check.getContext(),R.string.permission,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public int getItemType(int i) {
        return super.getItemType(i);
    }

    @Override
    protected boolean isFullSpan(RecyclerView.ViewHolder holder) {
        return super.isFullSpan(holder);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_home_page_add_normal;
    }
}
