/*
 * Shows the result of a ban-break query: an optional plate text, an optional list of earlier
 * records, and two buttons. The confirm button's label depends on a type code. The caller supplies
 * all data through the constructor and receives every choice through an ActionListener. Both
 * buttons notify the listener and then close the dialog, while tapping a record only reports that
 * record's id. Back press and outside touches are ignored, so the buttons are the only way out.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.adapter.BanbreakRecordAdapter;

import app.recycler.RecyclerBaseAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.BanbreakQueryRecord;

import java.util.List;

public class BanBreakCollectedDialog extends BaseDialog {
    @FieldOption private TextView tv_msg;
    @FieldOption private TextView tv_title;
    @FieldOption private RecyclerView recyclerView;
    @FieldOption(required = true) private TextView tv_cancel;
    @FieldOption(required = true) private TextView tv_confirm;
    /**
     * Public and also settable through setListener. While it is null, the buttons only close the
     * dialog and record taps do nothing.
     */
    public ActionListener listener;
    /**
     * Shown in tv_msg; tv_msg is hidden entirely when this is null or empty.
     */
    private String deckCarNo;
    /**
     * Selects the confirm label: 110 and 13 have their own labels, and every other value gets the
     * continue-collect label.
     */
    private int type;
    private Context mContext;
    /**
     * Records to list. When null or empty, the recycler view gets no layout manager or adapter.
     */
    private List<BanbreakQueryRecord.SyleTo> syleTo;

    public BanBreakCollectedDialog(Context context,String deckCarNo,List<BanbreakQueryRecord.SyleTo> syleTo,int type) {
        super(context, R.layout.dialog_banbreak_collect);
        this.type = type;
        this.deckCarNo = deckCarNo;
        this.mContext = context;
        this.syleTo = syleTo;
    }

    @Override
    protected void initView(View view) {
        if(TextUtils.isEmpty(deckCarNo)) {
            tv_msg.setVisibility(View.GONE);
        } else {
            tv_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(deckCarNo);
        }
        if(syleTo != null && syleTo.size() > 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
            BanbreakRecordAdapter adapter = new BanbreakRecordAdapter(mContext);
            recyclerView.setAdapter(adapter);
            adapter.setData(syleTo);
            adapter.setOnItemClickListener(new RecyclerBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if(listener != null) {
                        // Maps the tapped position back to the list passed in; for example,
                        // position 2 reports syleTo.get(2).id.
                        listener.onRecordSelected(syleTo.get(position).id);
                    }
                }
            });
        }
        // The cancel button always reads exit, whatever the type.
        tv_cancel.setText(R.string.exit);
        if(type == 110) { //110为刷新采集
            tv_confirm.setText(getContext().getString(R.string.refreshCollect));
        } else if(type == 13) {
            tv_confirm.setText(getContext().getString(R.string.confirm));
        } else {
            tv_confirm.setText(getContext().getString(R.string.continueCollect));
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        // Not cancelable, so onCancel fires only from the button, never from back press.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            case R.id.tv_cancel:
                // For both buttons, the listener is told before the dialog closes.
                if(listener != null) {
                    listener.onCancel();
                }
                cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null){
                    listener.onConfirm();
                }
                cancel();
                break;
        }
    }


    /**
     * Callbacks for the three user actions. onRecordSelected leaves the dialog open.
     */
    public interface ActionListener{
        /**点击确认按钮*/
        void onConfirm();
        /**点击退出按钮*/
        void onCancel();
        /**点击记录列表项*/
        void onRecordSelected(int id);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

}
