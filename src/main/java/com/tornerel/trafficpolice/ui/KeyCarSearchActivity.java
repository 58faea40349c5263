/*
 * Search screen that takes a plate number from either the keyboard's search action or the search
 * icon, validates it, and opens KeyCarActivity in plate-lookup mode.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import binding.PlateTransformationMethod;

import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.base.PageConfig;

@PageConfig(priority = R.layout.activity_keycar_search, order = R.layout.actionbar_keycar_search)
public class KeyCarSearchActivity extends BaseToolbarActivity {

    @FieldOption
    private EditText et_search;
    
    @FieldOption(required = true)
    private View iv_return;
    @FieldOption(required = true)
    private View iv_search;

    public static void launch(Context context){
        context.startActivity(new Intent(context, KeyCarSearchActivity.class));
    }

    @Override
    protected void bindViews(View parentView) {
        // The keyboard's search action runs the same search as the icon; returning false leaves
        // the event to default handling.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(EditorInfo.IME_ACTION_SEARCH == actionId){
                    searchPlate();
                }
                return false;
            }
        });
        // The transformation changes only what is displayed, not getText(), so searchPlate
        // uppercases the text itself.
        et_search.setTransformationMethod(new PlateTransformationMethod(true));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_return:
                finish();
                break;
            case R.id.iv_search:
                searchPlate();
                break;
        }
    }

    /**
     * Trims and uppercases the input, and rejects it with a toast unless PhoneUtils.isCarNo
     * accepts it; type 1 makes the detail page use the plate endpoint.
     */
    private void searchPlate() {
        String plateNum = et_search.getText().toString().trim().toUpperCase();
        if (!PhoneUtils.isCarNo(plateNum)) {
            showShortToastRes(R.string.inputPlateNumA);
            return;
        }
        KeyCarActivity.launch(mContext, plateNum, 1);
    }

}
