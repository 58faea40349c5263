/*
 * Dialog for naming a DataSharingInfo: with an existing bean it prefills the name and shows the
 * rename title, and with null it shows the new-folder title. On confirm it creates a bean if none
 * was given, writes the trimmed non-empty name into it and passes it to DataSharingEditListener;
 * an empty name shows a toast instead. The passed bean is changed in place, so the caller's object
 * sees the new name.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.DataSharingInfo;

public class DataSharingEditDialog extends BaseDialog {

    @FieldOption
    private TextView tv_title;
    @FieldOption
    private EditText et_title;
    @FieldOption(required = true)
    private View tv_cancel;
    @FieldOption(required = true)
    private View tv_confirm;
    private DataSharingInfo bean = null;
    private Context context;

    public DataSharingEditDialog(Context context, DataSharingInfo bean) {
        super(context, R.layout.dialog_data_sharing_edit);
        this.bean = bean;
        this.context = context;
    }

    @Override
    protected void initView(View view) {
        if (bean != null){
            // An empty or null stored name leaves the field as the layout defines it.
            if (!TextUtils.isEmpty(bean.name)){
                et_title.setText(bean.name);
            }
            tv_title.setText(context.getString(R.string.rename));
        }else{
            tv_title.setText(context.getString(R.string.new_folder));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // With no listener set, confirm does nothing. The dialog is not dismissed here
                // even on success, so closing it is left to the listener.
                if (listener != null){
                    if (bean == null){
                        // Created only once, so a second confirm after an empty-name toast reuses
                        // the same new instance.
                        bean = new DataSharingInfo();
                    }
                    String name = et_title.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        bean.name = name;
                        listener.onConfirm(bean);
                    }else {
                        Toast.makeText(context, context.getString(R.string.inputContent), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        // Full width with wrapped height; the drawable supplies the visible background.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }


    public interface DataSharingEditListener {
        void onConfirm(DataSharingInfo bean);
    }
    private DataSharingEditListener listener;

    public void setListener(DataSharingEditListener listener) {
        this.listener = listener;
    }
}
