/*
 * Shows the layout activity_illegality_operatuins_info, with a number, date, site and facility
 * text plus a picture bound through @FieldOption. launch starts it with a bare intent carrying no
 * extras, and the shown code sets no view contents.
 */
package com.tornerel.trafficpolice.ui.keycar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;

public class IllegalityOperatuinsInfoActivity extends BaseToolbarActivity{

    @FieldOption
    TextView tv_illegal_info_num;
    @FieldOption
    TextView tv_illegal_info_data;
    @FieldOption
    TextView tv_illegal_info_site;
    @FieldOption
    TextView tv_illegal_info_facility;
    @FieldOption
    ImageView iv_illegal_info_pic;

    public static void launch(Context context){
        context.startActivity(new Intent(context, IllegalityOperatuinsInfoActivity.class));
    }

    @Override
    protected void initAfterViews(Bundle savedInstanceState) {
        super.initAfterViews(savedInstanceState);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_illegality_operatuins_info;
    }

    @Override
    public void onClick(View v) {

    }
}
