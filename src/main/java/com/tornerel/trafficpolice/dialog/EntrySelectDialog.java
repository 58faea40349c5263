/*
 * Bottom-sheet picker that shows a list of items on one wheel under a title and reports the chosen
 * item to EntrySelectListener. Tapping a wheel item and pressing the confirm icon both report the
 * item at the wheel's current position. Both then cancel the dialog, whether or not a listener is
 * set.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.widget.wheel.ArrayWheelAdapter;
import com.tornerel.trafficpolice.widget.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

public class EntrySelectDialog<T> extends BaseDialog {

    @FieldOption(required = true)
    private ImageView iv_confirm;
    @FieldOption
    private WheelView wv_select;
    @FieldOption
    private TextView tv_title;

    private final ArrayList<T> datas;
    private final String title;
    private T selectedItem;

    public EntrySelectDialog(Context context, List<T> datas, String title, T selectedItem) {
        super(context, R.style.bottomDialogStyle, R.layout.dialog_entryselect);
        // The list is copied, so later changes to the caller's list do not change the wheel or the
        // returned item.
        this.datas = new ArrayList<>(datas);
        this.title = title;
        this.selectedItem = selectedItem;
    }

    @Override
    protected void initView(View view) {
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(datas);
        wv_select.setAdapter(adapter);
        tv_title.setText(title);

        // indexOf compares with equals, so the preselected item must equal an element; a null or
        // absent item gives -1 and leaves the wheel at its default position.
        int selectedIndex = datas.indexOf(selectedItem);
        if (selectedIndex >= 0 && selectedIndex < datas.size()){
            wv_select.setCurrentItem(selectedIndex);
        }

        wv_select.setOnItemClickListener(new WheelView.OnItemClickListener() {

            @Override
            public void onItemClick(WheelView wheelView, int index) {
                if (listener != null) {
                    // Reports the wheel's current item rather than the tapped index argument.
                    listener.onSelect(datas.get(wv_select.getCurrentItem()));
                }
                cancel();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_confirm:
                if (listener != null) {
                    listener.onSelect(datas.get(wv_select.getCurrentItem()));
                }
                cancel();
                break;
        }
    }

    public interface EntrySelectListener<T> {
        void onSelect(T selectedItem);
    }

    private EntrySelectListener<T> listener;

    public void setListener(EntrySelectListener<T> listener) {
        this.listener = listener;
    }
}
