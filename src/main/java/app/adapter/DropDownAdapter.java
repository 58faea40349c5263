/*
 * Shows a list of strings with one row highlighted by colour and a trailing check icon.
 * setSelectedIndex moves the highlight and rebinds every row.
 */
package app.adapter;

import android.content.Context;
import android.widget.TextView;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;

public class DropDownAdapter extends RecyclerBaseAdapter<String> {
    /**
     * Kept so convert can read colours and drawables from resources.
     */
    private Context context2;
    private int selectedIndex = 0;

    public DropDownAdapter(Context context) {
        super(context);
        context2 = context;
    }

    public void setSelectedIndex(int ind) {
        selectedIndex = ind;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder holder, String s, int position) {
        TextView mTextTv = (TextView) holder.getView(R.id.text_tv);
        mTextTv.setText(s);
        // -1 means no selection, and rows then keep whatever colour and icon their view already
        // has. Example: selectedIndex 2 colours row 2 and clears the icon on rows 0, 1 and 3.
        if (selectedIndex != -1) {
            if (selectedIndex == position) {
                mTextTv.setTextColor(context2.getResources().getColor(R.color.color_3396fc));
                mTextTv.setCompoundDrawablesWithIntrinsicBounds(null, null, context2.getResources().getDrawable(R.mipmap.ic_selected), null);
            } else {
                mTextTv.setTextColor(context2.getResources().getColor(R.color.color_333333));
                mTextTv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.item_list_drop_down;
    }
}
