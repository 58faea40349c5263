/*
 * Adds or edits a team name. A non-empty carNum from the constructor prefills the text field and
 * shows the edit title; otherwise the add title is shown. Confirm hands a non-empty name to
 * TeamEditListener or else shows a toast, and in both cases the dialog stays open.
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

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class SpecialVehicleTeamEditDialog extends BaseDialog {

    @FieldOption
    private EditText et_car_num;
    @FieldOption
    private TextView tv_title;
    @FieldOption(required = true)
    private View     tv_confirm;
    @FieldOption(required = true)
    private View     tv_cancel;

    private TeamEditListener listener;

    private String  carNum;
    private Context context;

    public SpecialVehicleTeamEditDialog(Context context, String carNum) {
        super(context, R.layout.dialog_special_vehicle_team_edit);
        this.carNum = carNum;
        this.context = context;
    }

    @Override
    protected void initView(View view) {
        // A null or empty carNum means add mode, and the field is left blank.
        if (!TextUtils.isEmpty(carNum)) {
            et_car_num.setText(carNum);
            tv_title.setText(context.getString(R.string.edit));
        } else {
            tv_title.setText(context.getString(R.string.add));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_confirm:
                // Without a listener confirm does nothing, not even the empty-name check.
                if (listener != null) {
                    String name = et_car_num.getText().toString();
                    // Only emptiness is checked, so whitespace such as " " passes as a name.
                    if (!TextUtils.isEmpty(name))
                        listener.onTeamNameConfirmed(name);
                    else
                        Toast.makeText(context, context.getString(R.string.input_new_team_name), Toast.LENGTH_SHORT).show();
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


    public interface TeamEditListener {
        void onTeamNameConfirmed(String name);
    }

    public void setListener(TeamEditListener listener) {
        this.listener = listener;
    }
}
