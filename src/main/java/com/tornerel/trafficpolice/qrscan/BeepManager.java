/*
 * Gives scan feedback of a short beep and a vibration, chosen by the ringer mode. One shared
 * instance is kept, and getInstance points it at the latest activity. updatePrefs must run before
 * playBeepAndVibrate; until then both flags are false and nothing happens. release frees the tone
 * generator and drops the instance, so the next getInstance builds a new one.
 */
package com.tornerel.trafficpolice.qrscan;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

import app.util.Logger;

/**
 * Beeps (a tone, when the ringer is in normal mode) and vibrates (unless the ringer is silent)
 * when a code has been scanned.
 */
public final class BeepManager {

    /**
     * Tone length in milliseconds, passed to startTone.
     */
    private static final int BEEP_DURATION = 150;
    private static final long VIBRATE_DURATION = 200L;

    private static BeepManager instance;

    private Activity activity;
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    private BeepManager(Activity activity) {
        this.activity = activity;
    }

    public static BeepManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new BeepManager(activity);
        }
        // Set on every call, not only on creation, so system services and the volume stream go
        // through the activity now on screen.
        instance.activity = activity;
        return instance;
    }

    /**
     * Reads the ringer mode; the volume keys then act on the beep's stream.
     */
    public synchronized void updatePrefs() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Normal mode gives a beep and a vibration, vibrate mode gives a vibration only, and
        // silent mode gives neither.
        playBeep = ringerMode == AudioManager.RINGER_MODE_NORMAL;
        vibrate = ringerMode != AudioManager.RINGER_MODE_SILENT;
        if (playBeep) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Built once and kept across calls; only release frees it.
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                } catch (RuntimeException e) {
                    // no audio output: scan silently
                    Logger.error(e);
                }
            }
        }
    }

    public synchronized void playBeepAndVibrate() {
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_DURATION);
            }
        }
    }

    public synchronized void release() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        activity = null;
        instance = null;
    }
}
