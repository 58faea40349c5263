/*
 * Shows one officer's name, department and groups, and dials the officer's number when clicked.
 * initView fills the fields from the CommandSearchPolice given at construction. joinGroupNames
 * builds the group line, which is hidden when there are no groups.
 */
package com.tornerel.trafficpolice.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.util.PhoneUtils;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.base.BaseDialog;
import com.tornerel.trafficpolice.base.FieldOption;
import com.tornerel.trafficpolice.bean.CommandSearchPolice;

public class PoliceInfoDialog extends BaseDialog {

	@FieldOption
	private TextView tv_name;
	@FieldOption
	private TextView tv_org;
	@FieldOption
	private TextView tv_group;
	@FieldOption(required = true)
	private TextView tv_call;

	/**
	 * Must not be null; initView and onClick read its fields directly.
	 */
	private final CommandSearchPolice police;

	private Context mContext;
	
	public PoliceInfoDialog(Context context, CommandSearchPolice police) {
		super(context, R.layout.dialog_policeinfo);
		this.police = police;
		this.mContext = context;
	}

	@Override
	protected void applyLayoutParams(WindowManager.LayoutParams params) {
		getWindow().setBackgroundDrawable(
				getContext().getResources().getDrawable(R.drawable.public_dialog));
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	@Override
	protected void initView(View view) {
		tv_name.setText(this.police.userName);
		// The department and group names are inserted into string resource formats.
		tv_org.setText(getContext().getString(R.string.policeOrg, this.police.departmentName));
		String groupNames = joinGroupNames();
		// When the group text is empty or null, the row is set to GONE so it takes no space.
		if (!TextUtils.isEmpty(groupNames)) {
			tv_group.setVisibility(View.VISIBLE);
			tv_group.setText(getContext().getString(R.string.policeGroup, groupNames));
		} else {
			tv_group.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// The call goes ahead only when userName is non-empty; the number dialled is telNum, and
		// any click sent here triggers it.
		if(!TextUtils.isEmpty(this.police.userName))
			PhoneUtils.call(mContext, this.police.telNum);
	}

	/**
	 * Returns null for a missing or empty array; otherwise it joins the names with commas, so
	 * {"A","B"} gives "A,B".
	 */
	private String joinGroupNames() {
		if (this.police.groupNames == null || this.police.groupNames.length <= 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String g : this.police.groupNames) {
			// The comma goes before every name except the first, so there is no trailing comma.
			if (!first) {
				sb.append(",");
			} else {
				first = false;
			}
			sb.append(g);
		}
		return sb.toString();
	}

}
