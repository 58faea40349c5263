/*
 * Shows a task's contact line, content text, a grid of photos and a voice clip that plays on tap.
 * onFinishInflate looks up the views, sets the grid and voice click listeners and reads the
 * thumbnail size. bindData stores the TaskDetail that those listeners read and fills the views.
 * playVoice, pauseVoice and stopVoice share one MediaPlayer that is created on first use. release
 * stops and frees it, so the owner calls it when the view is no longer used.
 */
package com.tornerel.trafficpolice.ui.task.detailtype;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Logger;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.tornerel.trafficpolice.R;
import com.tornerel.trafficpolice.bean.TaskDetail;
import com.tornerel.trafficpolice.ui.PhotoPreviewActivity;
import com.tornerel.trafficpolice.widget.GridLayout;
import com.tornerel.trafficpolice.widget.ScaleImageView;

import java.util.ArrayList;

import com.bumptech.glide.Glide;

public class TaskDetailContentPicVoice extends LinearLayout {
    TextView namePhoneView;
    TextView contentView;
    TextView voiceTipView;
    TextView voiceView;
    GridLayout photoGrid;
    private MediaPlayer mediaPlayer;

    public TaskDetailContentPicVoice(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        namePhoneView = (TextView) findViewById(R.id.tv_name_phone);
        contentView = (TextView) findViewById(R.id.tv_content);
        voiceTipView = (TextView) findViewById(R.id.tv_voice_tip);
        voiceView = (TextView) findViewById(R.id.tv_voice);
        photoGrid = (GridLayout) findViewById(R.id.gl_photos);
        photoGrid.setOnItemClickListener(new GridLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (detail != null && detail.pictureList != null) {
                    ArrayList<String> photo = new ArrayList<String>();

                    // Each picture is inserted at index 0, which reverses pictureList: [a, b, c]
                    // becomes [c, b, a]. The clicked grid position is used as an index into this
                    // reversed list.
                    for (String pic : detail.pictureList) {
                        photo.add(0, pic);
                    }

                    PhotoPreviewActivity.launch(getContext(), photo, position, false);
                }
            }
        });
        // This pixel size becomes the square size that Glide is asked for in bindData.
        imageSize = getResources().getDimensionPixelSize(R.dimen.size_100dp);
        voiceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detail != null && detail.voiceSource != null) {
                    playVoice(detail.voiceSource);
                }
            }
        });
    }

    /**
     * Set by bindData and read by both click listeners. Taps before any bind do nothing.
     */
    private TaskDetail detail;
    private int imageSize;

    public void bindData(TaskDetail taskDetail) {
        this.detail = taskDetail;
        contentView.setText(taskDetail.taskDetail.content);
        namePhoneView.setText((taskDetail.taskDetail.complaintName == null ? "" : taskDetail.taskDetail.complaintName) + "\t" + (taskDetail.taskDetail.complaintPhone == null ? "" : taskDetail.taskDetail.complaintPhone));
        // A null list hides the grid. An empty list shows the grid but adds no thumbnails.
        if (taskDetail.pictureList != null) {
            photoGrid.setVisibility(View.VISIBLE);
            for (String url : taskDetail.pictureList) {
                ScaleImageView photo = new ScaleImageView(getContext());
                photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each picture is decoded at imageSize by imageSize and center-cropped, which
                // matches the view's CENTER_CROP scale type.
                Glide.with(getContext()).load(url)
                        .crossFade()
                        .override(imageSize, imageSize)
                        .transform(new BitmapTransformation[]{new CenterCrop(getContext())})
                        .into(photo);
                photoGrid.addViewAtStart(photo);
            }
        } else {
            photoGrid.setVisibility(GONE);
        }

        // The tip and the play control hide together when the voice source is null or empty.
        if (TextUtils.isEmpty(taskDetail.voiceSource)) {
            voiceTipView.setVisibility(GONE);
            voiceView.setVisibility(GONE);
        } else {
            voiceTipView.setVisibility(View.VISIBLE);
            voiceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns at once while the clip is playing. The first call creates the player, sets the
     * source and prepares it asynchronously, and playback starts from the prepared listener. Later
     * calls start the existing player again; after a pause it resumes where it stopped. Any
     * exception is logged and the label is left unchanged.
     */
    public void playVoice(String path) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return;
        }
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                        voiceView.setText("正在播放中...");
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Only the label is reset here. The player itself is kept, so the next tap
                        // goes through the start branch below.
                        voiceView.setText("点击播放");
                    }
                });
            } else {
                // Reached when the player already exists and is not playing, for example after a
                // pause or after the clip completes.
                mediaPlayer.start();
                voiceView.setText("正在播放中...");
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void pauseVoice() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Stops and releases the player, then sets it to null even if stop or release threw. The next
     * playVoice therefore builds a new player and prepares the source again.
     */
    public void stopVoice() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (Exception e) {
                Logger.error(e);
            }
            mediaPlayer = null;
        }
    }

    public void release() {
        stopVoice();
    }
}
