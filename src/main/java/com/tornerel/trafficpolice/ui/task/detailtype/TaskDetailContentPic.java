/*
 * Shows a task's start point, end point, plate and phone line, plus two thumbnails that each open
 * a one-photo preview when tapped. onFinishInflate looks up the views and attaches the click
 * listeners. bindData then fills the text from the list item and loads the pictures with Glide. It
 * stores their URLs in fields that those listeners read later.
 */
package com.tornerel.trafficpolice.ui.task.detailtype;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TaskDetail;
import com.tornerel.trafficpolice.bean.TaskToMeList;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

public class TaskDetailContentPic extends LinearLayout {
    TextView namePhoneView;
    TextView startView;
    TextView endView;
    ImageView driverImage;
    ImageView vehicleImage;


    public TaskDetailContentPic(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These stay null until bindData finds pictures. Until then the listeners ignore taps, and
     * they also ignore empty URLs.
     */
    private String vehiclePicUrl;
    private String driverPicUrl;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        namePhoneView = (TextView) findViewById(R.id.tv_name_phone);
        startView = (TextView) findViewById(R.id.tv_start);
        endView = (TextView) findViewById(R.id.tv_end);
        driverImage = (ImageView) findViewById(R.id.iv_dri);
        vehicleImage = (ImageView) findViewById(R.id.iv_vl);
        driverImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(driverPicUrl)) {
                    return;
                }

                ArrayList<String> strings = new ArrayList<String>();
                strings.add(driverPicUrl);
                // The preview opens at index 0 of a list that holds only this one image.
                PhotoPreviewActivity.launch(getContext(), strings, 0, false);
            }
        });
        vehicleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(vehiclePicUrl)) {
                    return;
                }

                ArrayList<String> strings = new ArrayList<String>();
                strings.add(vehiclePicUrl);
                PhotoPreviewActivity.launch(getContext(), strings, 0, false);
            }
        });
    }

    public void bindData(TaskDetail taskDetail, TaskToMeList selectedData) {
        startView.setText(selectedData.startPoint);
        endView.setText(selectedData.endPoint);
        // Each label is kept even when its value is null, and only the value becomes empty. For
        // example, a null plate gives the label, a tab, nothing, then two tabs before the phone
        // part.
        namePhoneView.setText("车牌号:\t" + (selectedData.carNo == null ? "" : selectedData.carNo) + "\t\t" + "手机号:\t" + (selectedData.complaintPhone == null ? "" : selectedData.complaintPhone));

        // Index 0 goes to the driver image. Every later index overwrites the vehicle image and its
        // URL, so with three pictures the vehicle thumbnail ends up showing the third. An empty
        // list leaves both images and both URLs as they were.
        for(int i = 0; i <taskDetail.pictureList.size();i++){
            if(i ==0){
                driverPicUrl = taskDetail.pictureList.get(i);
                Glide.with(getContext()).load(driverPicUrl).crossFade().into(driverImage);
            }else{
                vehiclePicUrl = taskDetail.pictureList.get(i);
                Glide.with(getContext()).load(vehiclePicUrl).crossFade().into(vehicleImage);
            }
        }
    }
}
