/*
 * Plays a looping alarm sound from a raw resource through one MediaPlayer, held by a process-wide
 * singleton. play restarts the sound from the beginning, and pause halts it without releasing the
 * player. stop releases the player, so the next play creates a fresh one. Failures are logged, not
 * thrown.
 */
package app.api;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tornerel.trafficpolice.R;

import app.util.Logger;

public class AlarmPlayer {
    private static AlarmPlayer instance;
    private Context context;
    private MediaPlayer player;

    private AlarmPlayer(Context context) {
        this.context = context;
    }

    /**
     * Synchronized, so concurrent first calls create a single instance. The first caller's context
     * is kept and later contexts are ignored.
     */
    public static synchronized AlarmPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmPlayer(context);
        }
        return instance;
    }

    public void play() {
        // Halts any current playback before the seek, so play always begins at position zero.
        pause();
        try {
            if (player == null) {
                player = MediaPlayer.create(context, R.raw.trafficpolice);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setLooping(true);
            } else {
                player.seekTo(0);
            }
            player.start();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            try {
                player.pause();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
                Logger.error(e);
            }
            // Cleared even if stop or release threw, so the next play builds a new player.
            player = null;
        }
    }
}
