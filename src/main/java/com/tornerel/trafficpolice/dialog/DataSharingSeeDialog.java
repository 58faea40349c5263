/*
 * Dialog that chooses between two visibility options for a DataSharingInfo and writes the choice
 * into its departmentId. typeId holds the current choice: initView seeds it from the bean, and the
 * radio group listener keeps it in step with the checked button. onClick copies it into the bean,
 * creating one if null, before calling DataSharingSeeListener. The bean is changed in place and
 * the dialog is not closed on confirm.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.DataSharingInfo;
import com.tornerel.trafficpolice.widget.RadioGroup;

public class DataSharingSeeDialog extends BaseDialog {

    @FieldOption
    private RadioGroup radioGroup;
    @FieldOption
    private RadioButton rb_all;
    @FieldOption
    private RadioButton rb_only;
    @FieldOption(required = true)
    private View tv_cancel;
    @FieldOption(required = true)
    private View tv_confirm;
    /**
     * 0 for the rb_all choice and 1 for rb_only; stays 0 when no bean is given and nothing is
     * checked.
     */
    private int typeId;
    private DataSharingInfo bean = null;
    private Context context;

    public DataSharingSeeDialog(Context context, DataSharingInfo bean) {
        super(context, R.layout.dialog_data_sharing_see);
        this.bean = bean;
        this.context = context;
    }

    @Override
    protected void initView(View view) {
        if (bean != null) {
            // Any positive departmentId maps to the rb_only choice, so 7 gives typeId 1; zero or a
            // negative value maps to rb_all.
            if (bean.departmentId > 0) {
                rb_only.setChecked(true);
                typeId = 1;
            } else {
                rb_all.setChecked(true);
                typeId = 0;
            }
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedListener() {
            @Override
            public void onCheckedChanged2(RadioGroup group, int checkedId) {
                // Ids other than the two buttons leave typeId unchanged.
                switch (checkedId) {
                    case R.id.rb_all:
                        typeId = 0;
                        break;
                    case R.id.rb_only:
                        typeId = 1;
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    if (bean == null) {
                        bean = new DataSharingInfo();
                    }
                    // The department id is overwritten with the 0/1 flag, so an incoming value
                    // such as 7 comes back as 1.
                    bean.departmentId = typeId;
                    listener.onConfirm(bean);
                }
                break;
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams layoutParams) {
        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }


    public interface DataSharingSeeListener {
        void onConfirm(DataSharingInfo bean);
    }

    private DataSharingSeeListener listener;

    public void setListener(DataSharingSeeListener listener) {
        this.listener = listener;
    }
}
