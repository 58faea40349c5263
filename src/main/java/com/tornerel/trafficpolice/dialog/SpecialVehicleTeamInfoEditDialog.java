/*
 * Adds or edits a vehicle entry of a team. With a bean the plate and remark are prefilled and the
 * edit title is shown; without one the add title is shown. On confirm it builds a fresh bean from
 * the fields, carrying over id and parentId when editing. It passes that bean to TeamInfoListener
 * only if PhoneUtils.isCarNo accepts the upper-cased plate, and otherwise shows a toast; the
 * dialog does not close itself.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import binding.PlateTransformationMethod;
import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.SpecialVehicleManagementTeamBean;

public class SpecialVehicleTeamInfoEditDialog extends BaseDialog {
    @FieldOption
    private EditText et_car_num;
    @FieldOption
    private EditText et_remark;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View     tv_confirm;
    @FieldOption(required = true)
    private View     tv_cancel;

    private TeamInfoListener                    listener;

    private SpecialVehicleManagementTeamBean bean = null;
    private Context                          context;

    public SpecialVehicleTeamInfoEditDialog(Context context, SpecialVehicleManagementTeamBean bean) {
        super(context, R.layout.dialog_special_vehicle_team_info_edit);
        this.bean = bean;
        this.context = context;
    }

    @Override
    protected void initView(View view) {
        // A transformation method changes only how the text is displayed, not what getText
        // returns, so confirm upper-cases the typed text itself.
        et_car_num.setTransformationMethod(new PlateTransformationMethod(true));
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.name)) {
                et_car_num.setText(bean.name);
            }
            if (!TextUtils.isEmpty(bean.remark)) {
                et_remark.setText(bean.remark);
            }
            tv_title.setText(context.getString(R.string.edit_vehicle));
        } else {
            tv_title.setText(context.getString(R.string.add_vehicle));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                if (listener != null) {
                    // A new object is built instead of changing the passed bean, so the passed
                    // bean is left untouched.
                    SpecialVehicleManagementTeamBean info = new SpecialVehicleManagementTeamBean();
                    info.name = et_car_num.getText().toString().toUpperCase();
                    info.remark = et_remark.getText().toString();
                    // When editing, id and parentId come from the original bean; in add mode they
                    // stay at the new object's defaults.
                    if (bean != null) {
                        info.id = bean.id;
                        info.parentId = bean.parentId;
                    }
                    // Only the plate is validated and the remark may be empty. On failure a toast
                    // appears and the dialog stays open for correction.
                    if (PhoneUtils.isCarNo(info.name)) {
                        listener.onTeamInfoConfirmed(info);
                    } else {
                        Toast.makeText(context, context.getString(R.string.inputRightPlateNum), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        Window window = getWindow();
        window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    public interface TeamInfoListener {
        void onTeamInfoConfirmed(SpecialVehicleManagementTeamBean bean);
    }

    public void setListener(TeamInfoListener listener) {
        this.listener = listener;
    }
}
