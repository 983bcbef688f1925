/*
 * A single shared instance owns at most one MediaPlayer and one Ringtone, and its synchronized
 * methods guard both fields with the same lock. startAudio picks the URI through getRingtoneUri,
 * tries the MediaPlayer first and hands off to playRingtone only when that fails. The intended
 * order is startAudio, then stopAudio to silence, then releaseAudio to free the player; stopSound
 * runs the last two in that order.
 */
package com.clevertap.android.signedcall.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.clevertap.android.signedcall.init.SignedCallAPI;
import com.clevertap.android.signedcall.init.SignedCallInitConfiguration;

import org.json.JSONObject;

/**
 * Plays the ringtone of an incoming call: the "ringtone" URI of the init options when given, else
 * the device's default ringtone. A MediaPlayer loops it; when the player can't open the URI a
 * system Ringtone plays it instead. Nothing plays while the ringer is silent or on vibrate.
 */
public class SoundPlayerUtils {

    /**
     * Created lazily by getSoundPlayer, which holds the class lock so two callers can't build two
     * players.
     */
    private static SoundPlayerUtils soundPlayer;

    /**
     * Assigned only after start() succeeds, so a player that failed part-way is never kept; null
     * again after releaseAudio.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set only on the fallback path, when the MediaPlayer could not open or play the URI.
     */
    private Ringtone ringtone;

    private SoundPlayerUtils() {
    }

    public static synchronized SoundPlayerUtils getSoundPlayer() {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayerUtils();
        }
        return soundPlayer;
    }

    /**
     * Starts ringing, unless it already rings.
     */
    public synchronized void startAudio(Context context) {
        // The isPlaying check turns a second call into a no-op, so a new player is never layered
        // over one that already rings.
        if (context == null || isPlaying()) {
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes return here; if the AudioManager is null the check is skipped
        // and the tone still plays.
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Ringer is not in normal mode, not playing the ringtone");
            return;
        }
        Uri uri = getRingtoneUri(context);
        // Kept local until it has started, so the catch below can free it without touching the
        // field.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, uri);
            player.setLooping(true);
            // prepare() is synchronous; an exception from this step or any earlier one drops to
            // the catch and the fallback.
            player.prepare();
            player.start();
            mediaPlayer = player;
        } catch (Exception e) {
            // Freed here because it was never stored, so nothing else could release it later.
            player.release();
            SignedCallAPI.getLogger().debug("[SignedCall]", "MediaPlayer can't play the ringtone, using Ringtone: " + e);
            playRingtone(context, uri);
        }
    }

    /**
     * Stops ringing; the player is kept until releaseAudio.
     */
    public synchronized void stopAudio(Context context) {
        try {
            // The try keeps an exception from the player from skipping the ringtone stop below.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to stop the ringtone: " + e);
        }
        // Runs whatever happened to the MediaPlayer, so either kind of tone is silenced.
        if (ringtone != null) {
            ringtone.stop();
        }
    }

    /**
     * Frees the player.
     */
    public synchronized void releaseAudio() {
        // After this the field is null, so the next startAudio builds a fresh player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Stops and frees any tone still playing.
     */
    public void stopSound() {
        // stopAudio never reads its context, so null is passed.
        stopAudio(null);
        releaseAudio();
    }

    private boolean isPlaying() {
        try {
            // Any exception counts as not playing, which lets startAudio go ahead and start a new
            // tone.
            return (mediaPlayer != null && mediaPlayer.isPlaying()) || (ringtone != null && ringtone.isPlaying());
        } catch (Exception e) {
            return false;
        }
    }

    private void playRingtone(Context context, Uri uri) {
        try {
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                // Ringtone.setLooping exists only from API 28; on older versions the fallback tone
                // plays once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }
        } catch (Exception e) {
            // Cleared so that later stop and isPlaying calls ignore a tone that never started.
            ringtone = null;
            SignedCallAPI.getLogger().debug("[SignedCall]", "Failed to play the ringtone: " + e);
        }
    }

    private Uri getRingtoneUri(Context context) {
        SignedCallInitConfiguration initConfiguration = DataStore.getInstance().getInitConfiguration();
        JSONObject initJson = initConfiguration != null ? initConfiguration.getInitJson() : null;
        // A missing key yields "" and falls through to the device default, e.g. init JSON without
        // "ringtone" plays the default ringtone.
        String custom = initJson != null ? initJson.optString("ringtone", "") : "";
        if (!custom.isEmpty()) {
            return Uri.parse(custom);
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // getActualDefaultRingtoneUri can return null, for example when no default ringtone is
        // set; the system default-ringtone setting URI is used then.
        return uri != null ? uri : Settings.System.DEFAULT_RINGTONE_URI;
    }
}
