/*
 * Shows a ListView filled by IllegalityFacilityAdapter. A tap on any row opens
 * IllegalityOperatuinsInfoActivity with no extras, so every row opens the same detail screen.
 * Clicks on other views are ignored.
 */
package com.tornerel.trafficpolice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import app.adapter.IllegalityFacilityAdapter;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseToolbarActivity;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.IllegalityInfo;

import java.util.ArrayList;

public class IllegalityOperationsActivity extends BaseToolbarActivity{
	
	@FieldOption
	ListView lv_illegality;
	
	ArrayList<IllegalityInfo> list = new ArrayList<>();
    
    @Override
	protected void initAfterViews(Bundle savedInstanceState) {
		super.initAfterViews(savedInstanceState);
		
		// The adapter is given only this activity, so whatever the rows show comes from the
		// adapter itself.
		IllegalityFacilityAdapter adapter = new IllegalityFacilityAdapter(this);
		lv_illegality.setAdapter(adapter);
		lv_illegality.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.setClass(IllegalityOperationsActivity.this,IllegalityOperatuinsInfoActivity.class);
				startActivity(intent);
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_illegality_operations;
	}

}
