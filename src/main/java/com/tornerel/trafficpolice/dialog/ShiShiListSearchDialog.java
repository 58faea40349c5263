/*
 * Collects search criteria for a list: a plate text field and an optional state filter chosen with
 * two mutually exclusive toggle buttons. Each toggle sets state to its code with a matching
 * display name, or clears both when it is already active. updateStateButtons then repaints the
 * buttons from state. Confirm passes the text, state and name to a SearchListener without closing
 * the dialog.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;

public class ShiShiListSearchDialog extends BaseDialog {
    @FieldOption
    private EditText et_car_no;
    @FieldOption(required = true)
    private View     tv_confirm;
    @FieldOption(required = true)
    private View     tv_cancel;
    @FieldOption(required = true)
    private ImageView iv_close;
    @FieldOption(required = true)
    private View     tv_r_exc;
    @FieldOption(required = true)
    private View     tv_com_exc;

    private SearchListener listener;
    private String         carNo;
    private String         state;
    private String         stateName;

    public ShiShiListSearchDialog(Context context) {
        super(context, R.layout.dialog_shishi_list_search);
    }

    @Override
    protected void applyLayoutParams(WindowManager.LayoutParams params) {
        Window window = getWindow();
        window.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.public_dialog));
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close://关闭
            case R.id.tv_cancel:
                cancel();
                break;
            case R.id.tv_r_exc://上报异常
                // Tapping the active toggle clears the filter; otherwise it selects code "8",
                // replacing "9" if that was set. E.g. null → "8" → null, or "9" → "8".
                if ("8".equals(state)) {
                    state = null;
                    stateName = null;
                } else {
                    state = "8";
                    stateName = getContext().getString(R.string.list_report_except);
                }
                updateStateButtons();
                break;
            case R.id.tv_com_exc:
                // Mirror of the branch above for code "9"; state and stateName always change
                // together, both null or both set.
                if ("9".equals(state)) {
                    state = null;
                    stateName = null;
                } else {
                    state = "9";
                    stateName = getContext().getString(R.string.list_con_except);
                }
                updateStateButtons();
                break;
            case R.id.tv_confirm://确定
                if (listener != null) {
                    // state and stateName are both null when no filter is picked; the dialog stays
                    // open, so closing is left to the listener.
                    listener.onSearch(this, et_car_no.getText().toString(), state,stateName);
                }
                break;
        }
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // Paints the initial look; on a fresh dialog state is null, so both buttons start plain.
        updateStateButtons();
    }

    /**
     * At most one button is highlighted; any non-empty state other than "8" highlights the second
     * one.
     */
    private void updateStateButtons() {
        if (TextUtils.isEmpty(state)) {
            tv_r_exc.setBackgroundResource(R.drawable.bg_f0f0f0_2);
            tv_com_exc.setBackgroundResource(R.drawable.bg_f0f0f0_2);
        } else if ("8".equals(state)) {
            tv_r_exc.setBackgroundResource(R.drawable.bg_e4f0fc_border_3396fc_2);
            tv_com_exc.setBackgroundResource(R.drawable.bg_f0f0f0_2);
        } else {
            tv_r_exc.setBackgroundResource(R.drawable.bg_f0f0f0_2);
            tv_com_exc.setBackgroundResource(R.drawable.bg_e4f0fc_border_3396fc_2);
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public interface SearchListener {

        void onSearch(ShiShiListSearchDialog dialog, String key, String state, String stateName);
    }
}
