/*
 * Lists the drivers passed to the constructor and forwards the user's choice to a
 * DriverSelectListener. A tapped row arrives through DriverNameAdapter's callback as its position
 * and goes to onDriverChosen, while the other button calls onOtherDriverClicked. Neither choice
 * closes the dialog; the listener receives the dialog and decides. Only the close button cancels
 * it.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.adapter.DriverNameAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.KeyCarInfo;

import java.util.List;

public class SelectDriverDialog extends BaseDialog implements DriverNameAdapter.DriverClickListener {

    @FieldOption(required = true)
    private View btn_close;
    private TextView btn_other;
    private RecyclerView mRecyclerView;

    private List<KeyCarInfo.Driver> drivers;
    private Context context;

    private DriverSelectListener listener;

    public SelectDriverDialog(Context context, List<KeyCarInfo.Driver> drivers) {
        super(context, R.layout.dialog_select_driver);
        this.context = context;
        this.drivers = drivers;
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        Window window=getWindow();
        window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Only the height is set; the width stays at whatever the dialog style and base class
        // give.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // btn_other is looked up and wired here with this dialog as its click listener, so its
        // clicks reach onClick alongside btn_close.
        btn_other=view.findViewById(R.id.btn_other);
        mRecyclerView=view.findViewById(R.id.mRecyclerView);
        btn_other.setText(R.string.other);
        btn_other.setOnClickListener(this);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        DriverNameAdapter adapter=new DriverNameAdapter(context,drivers);
        // The adapter calls back into onDriverClick with the tapped row's position.
        adapter.setClickListener(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onDriverClick(int position) {
        // Passes the row position reported by the adapter, plus the dialog itself so the listener
        // can dismiss it; nothing happens without a listener.
        if(listener!=null)listener.onDriverChosen(position, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_close:
                cancel();
                break;
            case R.id.btn_other:
                if(listener!=null)listener.onOtherDriverClicked(this);
                break;
        }
    }

    public void setListener(DriverSelectListener listener) {
        this.listener = listener;
    }

    public interface DriverSelectListener {

        void onDriverChosen(int position, SelectDriverDialog dialog);

        void onOtherDriverClicked(SelectDriverDialog dialog);

    }
}
