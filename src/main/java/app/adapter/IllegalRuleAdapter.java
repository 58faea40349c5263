/*
 * Lists selectable illegal-rule entries with a checkbox on each row, and keeps the selection on
 * the IllegalRule objects rather than in the views. Listeners are attached once per holder in
 * onItemCreated. A row tap toggles the checkbox, and the checkbox writes its state into the item
 * at the holder's current adapter position. The fines and points rows show only when their strings
 * are non-empty.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.IllegalRule;

public class IllegalRuleAdapter extends RecyclerBaseAdapter<IllegalRule> {

    public IllegalRuleAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onItemCreated(final BaseViewHolder holder) {
        // These listeners are set once per holder, not on every bind, so they find their item
        // through getAdapterPosition when the event fires instead of capturing one item.
        final CheckBox checkBox = (CheckBox) holder.getView(R.id.cb_rule);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row tap goes through the checkbox so that both paths update the item by the
                // same listener.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSelect) {
                data.get(holder.getAdapterPosition()).isSelected = isSelect;
            }
        });
    }

    /**
     * Every view, the checkbox included, is set again from the item, because the holder may last
     * have shown another rule.
     */
    @Override
    protected void convert(BaseViewHolder holder, IllegalRule item, int position) {
        ((CheckBox) holder.getView(R.id.cb_rule)).setChecked(item.isSelected);
        holder.setText(R.id.tv_code, item.illegalCode);
        holder.setText(R.id.tv_content, item.content);
        if (TextUtils.isEmpty(item.fines)) {
            holder.getView(R.id.ll_fines).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_fines).setVisibility(View.VISIBLE);
            // lawFines is a format string that takes the fines text as its argument; points use
            // lawPoints in the same way.
            holder.setText(R.id.tv_fines, context.getString(R.string.lawFines, item.fines));
        }
        if (TextUtils.isEmpty(item.points)) {
            holder.getView(R.id.ll_point).setVisibility(View.GONE);
        } else {
            holder.getView(R.id.ll_point).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_point, context.getString(R.string.lawPoints, item.points));
        }
    }

    @Override
    protected int getItemLayoutRes(int type) {
        return R.layout.activity_rules_item;
    }

}
