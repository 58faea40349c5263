/*
 * Keeps one process-wide MediaPlayer that loops a video file onto a given Surface. play either
 * creates the player or stops and resets the existing one before loading the new path, then
 * prepares asynchronously and starts in the prepared callback. release frees the player and clears
 * the reference, so the next play builds a new one.
 */
package com.tornerel.trafficpolice.widget.camera;

import android.app.Application;
import android.media.MediaPlayer;
import android.view.Surface;

import app.util.Logger;

/**
 * 视频播放器
 *
 */
public class VideoPlayer {

    private static VideoPlayer instance;
    private MediaPlayer mediaPlayer;
    private Application application;

    private VideoPlayer(Application application) {
        this.application = application;
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static VideoPlayer getInstance(Application application) {
        // Only the first call reaches the constructor, so the Application passed on later calls is
        // ignored.
        if (instance == null) {
            synchronized (CameraManager.class) {
                if (instance == null) {
                    instance = new VideoPlayer(application);
                }
            }
        }
        return instance;
    }

    /**
     * Play.
     *
     * @param surface the surface
     * @param path    the path
     * @param onVideoSizeChangedListener 视频大小变化
     */
    public void play(Surface surface, String path, MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(path);
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset returns the player to its idle state, which setDataSource needs before a
                // new path is set.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer vp) {
                    vp.start();
                }
            });
            if (onVideoSizeChangedListener != null) {
                mediaPlayer.setOnVideoSizeChangedListener(onVideoSizeChangedListener);
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable path, is only logged; the caller gets no signal.
            Logger.error(e);
        }
    }

    public void release() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                // Clearing the reference makes the next play create a fresh MediaPlayer.
                mediaPlayer = null;
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
