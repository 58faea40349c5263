/*
 * Lists selectable types in a RecyclerView, one row per TypeBean, and highlights and checks each
 * row whose isShow is set. A row click only reports its position to the optional
 * OnTypeSelectedListener. Selection state lives only in the beans, so the listener must update
 * isShow and notify the adapter for the highlight to move.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TypeBean;

import java.util.List;

public class TypeListAdapter extends RecyclerView.Adapter {
    //定义监听接口
    public interface OnTypeSelectedListener{
        void onTypeSelected(int position);
    }

    /**
     * Looks up the three row views once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class TypeViewHolder extends RecyclerView.ViewHolder{

        TextView nameText;
        ImageView checkIcon;
        RelativeLayout itemLayout;

        public TypeViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_type);
            checkIcon = (ImageView) itemView.findViewById(R.id.iv_check);
            itemLayout = (RelativeLayout)itemView.findViewById(R.id.rl_item);

        }
    }

    private List<TypeBean> types;
    private Context context;

    //声明监听实例
    private OnTypeSelectedListener listener;

    public TypeListAdapter(Context context,List<TypeBean> types) {
        this.types = types;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every holder comes from createHolder, so the cast in onBindViewHolder always holds.
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TypeViewHolder)holder,position);

    }

    public TypeViewHolder createHolder(ViewGroup parent, int viewType){
        // Inflating against parent with attachToRoot false keeps the row's layout params without
        // adding the row to the list yet.
        View view = LayoutInflater.from(context).inflate(R.layout.item_type,parent, false);
        TypeViewHolder holder =  new TypeViewHolder(view);
        return holder;
    }

    public void bindHolder(TypeViewHolder holder, final int position){
        holder.nameText.setText(types.get(position).type);
        // isShow picks both the text color, color_4281e8 or color_333333, and whether the check
        // icon shows.
        int color = types.get(position).isShow?context.getResources().getColor(R.color.color_4281e8):context.getResources().getColor(R.color.color_333333);
        holder.nameText.setTextColor(color);
        holder.checkIcon.setVisibility(types.get(position).isShow?View.VISIBLE:View.GONE);
        // A new click listener is set on each bind, so the position it reports is the one this
        // holder was last bound at.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks do nothing.
                if(listener != null){
                    listener.onTypeSelected(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    /**
     * Replaces any earlier listener; passing null turns click reporting off.
     */
    public void setOnTypeSelectedListener(OnTypeSelectedListener l){
        listener = l;
    }

}
