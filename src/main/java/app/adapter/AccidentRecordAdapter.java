/*
 * Lists String items in the accidentrecord row layout under the shared footer, but convert binds
 * nothing, so each row shows the layout as inflated whatever its string holds.
 */
package app.adapter;

import android.content.Context;

import app.recycler.BaseViewHolder;
import app.recycler.RecyclerBaseAdapter;
import com.tornerel.trafficpolice.R;

public class AccidentRecordAdapter extends RecyclerBaseAdapter<String> {
    public AccidentRecordAdapter(Context context) {
        super(context);
        showFooter(R.layout.base_recyclerview_footer);
    }

    @Override
    protected int getItemLayoutRes(int viewType) {
        return R.layout.activity_accidentrecord_item;
    }

    @Override
    protected void convert(BaseViewHolder holder, String s, int position) {
    }

}
