/*
 * A pop-up inside a CommandActivity for choosing a command group and confirming the choice.
 * Tapping tv_group opens an EntrySelectDialog over the groups; the chosen entry is stored, shown
 * in tv_group, and enables confirm. Confirm dismisses the pop-up and passes the stored group to a
 * ValueCallback. Showing the pop-up turns the activity's shadow on, and the dismiss listener turns
 * it off, so every way of closing clears it.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BasePopupWindow;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommandGroup;
import com.tornerel.trafficpolice.ui.CommandActivity;

import java.util.ArrayList;

public class CommandGroupDialog extends BasePopupWindow {
    /**
     * The groups offered in the selection dialog.
     */
    private final ArrayList<CommandGroup> commandGroups;
    @FieldOption(required = true) private View tv_cancel;
    @FieldOption(required = true) private View tv_confirm;
    @FieldOption(required = true) protected TextView tv_group;
    /**
     * Null until the user picks an entry; confirm delivers nothing while it is null.
     */
    private CommandGroup selectedGroup;
    private ValueCallback<CommandGroup> listener;
    protected CommandActivity commandActivity;

    public CommandGroupDialog(CommandActivity context, ArrayList<CommandGroup> data) {
        super(context, R.layout.popup_command_group);
        this.commandActivity = context;
        this.commandGroups = data;
    }

    @Override
    protected void configureWindow(PopupWindow window) {
        super.configureWindow(window);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        window.setWidth(wm.getDefaultDisplay().getWidth()*4/5);
        // Clearing the shadow in the dismiss listener, rather than in onClick, covers both buttons
        // and any other way the pop-up is dismissed.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                commandActivity.setShadowVisible(false);
            }
        });
    }
    /**
     * 显示
     * */
    public void showPopup(){
        // Prevents showing the pop-up twice, which would turn the shadow on again while it is
        // already showing.
        if (mPopupWindow!=null && !mPopupWindow.isShowing()){
            commandActivity.setShadowVisible(true);
            // Centred on the activity window's decor view, with no offset.
            mPopupWindow.showAtLocation(mContext.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_confirm:
                // Dismissed first, so the shadow is already cleared when the listener runs.
                dismiss();
                if (listener != null && selectedGroup != null){
                    listener.accept(selectedGroup);
                }
                break;
            case R.id.tv_group:
                // The empty string is passed unchanged, and the current selection is handed over
                // as well.
                EntrySelectDialog dialog = new EntrySelectDialog<CommandGroup>(mContext, commandGroups,
                        "", selectedGroup);
                dialog.setListener(new EntrySelectDialog.EntrySelectListener<CommandGroup>() {
                    @Override
                    public void onSelect(CommandGroup entry) {
                        // Replaces any earlier choice, and the label shows the entry's name.
                        selectedGroup = entry;
                        tv_group.setText(entry.name);
                        tv_confirm.setEnabled(true);
                    }
                });
                dialog.show();
                break;

        }
    }


    public void setListener(ValueCallback<CommandGroup> listener) {
        this.listener = listener;
    }

}
