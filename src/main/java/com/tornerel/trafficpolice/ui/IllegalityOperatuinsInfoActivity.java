/*
 * Shows a detail layout with one image view and four text views held in @FieldOption fields.
 * initAfterViews only runs the base setup, onClick does nothing, and the shown code never writes
 * to any of these views.
 */
package com.tornerel.trafficpolice.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;

public class IllegalityOperatuinsInfoActivity extends BaseToolbarActivity{
	
	@FieldOption
	ImageView iv_illegal_info_pic;
	
	@FieldOption
	TextView tv_illegal_info_data;
	
	@FieldOption
	TextView tv_illegal_info_facility;
	
	@FieldOption
	TextView tv_illegal_info_site;
	
	@FieldOption
	TextView tv_illegal_info_num;
	
	@Override
	protected void initAfterViews(Bundle savedInstanceState) {
		super.initAfterViews(savedInstanceState);
		
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_illegality_operatuins_info;
	}

}
