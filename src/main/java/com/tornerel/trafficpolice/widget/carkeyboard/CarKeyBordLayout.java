/*
 * Shows a plate-number soft keyboard as a 10-column key grid and edits a bound ClearEditText
 * through the adapter's callbacks. After inflation it finds its RecyclerView and starts on the
 * province keys. bindEditText then hooks the field: its selection listener records the cursor and
 * swaps to province keys at position 0 and to letters and digits elsewhere. Key presses insert or
 * replace at that cursor, delete removes the character before it, hide collapses the layout, and a
 * finger release on the field shows it again.
 */
package com.tornerel.trafficpolice.widget.carkeyboard;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.widget.ClearEditText;

import java.util.Arrays;
import java.util.List;

/**
 * 车牌软键盘Layout
 */
public class CarKeyBordLayout extends ConstraintLayout implements KeyboardAdapter.KeyboardListener {

    private KeyboardAdapter adapter;

    private String[] provinceArray;
    private String[] charArray;
    private List<String> provinceList;
    private List<String> charList;

    /**
     * Selection start last reported by the field's selection listener; onKeyPress and onDelete
     * edit here, and a change to or from 0 picks the key set.
     */
    int cursor = 0;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;

    /**
     * Set only by bindEditText, so key callbacks need that call first.
     */
    private ClearEditText editText;

    public CarKeyBordLayout(Context context) {
        super(context);
    }

    public CarKeyBordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CarKeyBordLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // bindViews has to run first because setupKeyboard hands the adapter to the RecyclerView
        // it looks up.
        bindViews();
        setupKeyboard();
    }


    private void setupKeyboard() {
        // Both arrays hold 40 entries, so the 10-column grid shows four full rows; the trailing
        // "delete" and "hide" strings are matched by KeyboardAdapter and drawn as icons.
        provinceArray = new String[]{
                "京", "津", "沪", "渝", "苏", "浙", "豫", "粤", "川", "陕", "冀", "辽", "吉", "皖", "闽", "鄂",
                "湘", "鲁", "晋", "黑", "赣", "贵", "甘", "桂", "琼", "云", "青", "蒙", "藏", "宁", "新", "使",
                "领", "警", "港", "澳", "台", "学","delete","hide"
        };
        charArray = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "A", "B", "C", "D", "E", "F", "G", "H", "J",
                "K", "L", "M", "N", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "港", "澳", "学", "警", "delete","hide"
        };

        provinceList = Arrays.asList(provinceArray);
        charList = Arrays.asList(charArray);

        layoutManager = new GridLayoutManager(getContext(), 10);
        adapter = new KeyboardAdapter(provinceList, getContext(), this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.rv_car_palate_keyboard);
    }

    @Override
    public void onKeyPress(String key) {

        String value = editText.getText().toString();
        // setText may move the cursor through the selection listener, so keep the position first
        int position = cursor;

        // At the end of the text the key is appended; once the text is 7 characters long, it only
        // appends if the first character is a province key.
        if (position == value.length()) {

            if(value.length() != 7 || provinceList.contains(value.substring(0,1))) {
                editText.setText(value + key);

                editText.setSelection(editText.getText().length());
            }

        } else if (position == 0){
            // An empty field takes the branch above, so here the first character is swapped for
            // the key only when it is a province key; otherwise the text is set back unchanged and
            // the caret moves to 1.
            if(value.length() > 0) {
                if(provinceList.contains(value.substring(0,1))) {
                    value = value.replace(value.charAt(0), key.charAt(0));
                }
                editText.setText(value);

                editText.setSelection(position+1);
            }

        } else {

            // In the middle the key is inserted at the cursor, under the same 7-character check;
            // e.g. "京A123", cursor 2, key "B" gives "京AB123" with the caret at 3.
            if(value.length() != 7 || provinceList.contains(value.substring(0,1))) {

                String temp1 = value.substring(0, position);
                String temp2 = value.substring(position);

                editText.setText(temp1 + key + temp2);
                editText.setSelection(position + 1);
            }

        }

    }

    @Override
    public void onHide() {
        setVisibility(View.GONE);
    }

    @Override
    public void onDelete() {

        // Nothing happens at position 0; e.g. "京A123" with cursor 2 becomes "京123" with the caret
        // at 1.
        if (cursor > 0) {
            String value = editText.getText().toString();

            if (cursor == value.length()) {
                value = value.substring(0, value.length() - 1);
                editText.setText(value);

                editText.setSelection(editText.getText().length());

            } else {

                int pre = cursor - 1;
                value = value.substring(0, cursor - 1) + value.substring(cursor);
                editText.setText(value);
                editText.setSelection(pre);
            }
        }

    }

    public void bindEditText(ClearEditText et) {
        this.editText = et;
        this.editText.setOnSelectionListener(new ClearEditText.OnSelectionListener() {
            @Override
            public void onSelection(int selStart, int selEnd) {
                // Keys are rebuilt only on a transition: reaching 0 from elsewhere shows
                // provinces, leaving 0 shows letters and digits.
                if (selStart == 0) {
                    if (cursor != selStart) {
                        adapter.updateKeys(provinceList);
                    }
                } else if (cursor == 0) {
                    adapter.updateKeys(charList);
                }

                cursor = selStart;
            }
        });
        this.editText.setOnTouchListener(new ClearEditText.OnTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {

                // Only a finger release reopens a hidden keyboard.
                if (event.getAction() == MotionEvent.ACTION_UP && getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public interface VisibilityListener {
        void onHide();
    }
}
