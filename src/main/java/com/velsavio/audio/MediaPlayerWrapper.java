/*
 * Keeps a registry of MediaPlayer instances keyed by integer ids and exposes static per-id
 * controls for native code: start, pause, seek, looping, volume, pitch and speed, and unload.
 * load() registers a player before preparing it and reports the outcome later through
 * nativeOnSoundLoaded, with the id on success or -1 on failure. Each control takes the player out
 * of the map while holding the map's lock, then acts on it after releasing the lock. A lifecycle
 * listener pauses playing sounds when the activity pauses and restarts those still registered when
 * it resumes.
 */
package com.velsavio.audio;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.util.Log;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaPlayerWrapper {

    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();
    /**
     * Every read and write of this map happens inside synchronized (mediaPlayers), including the
     * lifecycle listener's loops.
     */
    private static final Map<Integer, MediaPlayer> mediaPlayers = new HashMap<>();

    /**
     * Pre-incremented in load, so the first sound gets id 1 and -1 stays free to mean failure.
     */
    private static int mediaPlayerLastId;

    private static Activity activity;

    static {
        // Runs on first use of the class, so Velsavio must already have an activity by then.
        init();
    }

    /**
     * Captures the activity once and registers the pause/resume listener; a second call only logs,
     * so the listener is never added twice.
     */
    public static void init() {
        if (activity != null) {
            Log.e(TAG, "Already initialized!");
            return;
        }

        activity = Velsavio.getActivity();

        Velsavio.addListener(new AbstractActivityListener() {
            // Only players that this listener paused are kept, so onResume does not restart sounds
            // the game had paused itself.
            private List<MediaPlayer> toResume = new ArrayList<>();

            @Override
            public void onPause() {
                synchronized (mediaPlayers) {
                    for (MediaPlayer mediaPlayer : mediaPlayers.values()) {
                        if (mediaPlayer.isPlaying()) {
                            toResume.add(mediaPlayer);
                            mediaPlayer.pause();
                        }
                    }
                }
            }

            @Override
            public void onResume() {
                synchronized (mediaPlayers) {
                    // A sound unloaded since the pause has a released player, which can't start.
                    for (MediaPlayer mediaPlayer : toResume) {
                        if (mediaPlayers.containsValue(mediaPlayer)) {
                            mediaPlayer.start();
                        }
                    }
                }
                // Emptied so that the next pause starts collecting from scratch.
                toResume.clear();
            }
        });
    }

    /**
     * Returns at once; the result reaches native code from the prepared or error callback, or
     * immediately with -1 if setup throws. The id is reserved before preparation, so the map can
     * briefly hold an unprepared player.
     */
    public static void load(final String filePath) {
        boolean isLoading = false;
        final MediaPlayer mediaPlayer = new MediaPlayer();
        int tempId;
        synchronized (mediaPlayers) {
            tempId = ++mediaPlayerLastId;
            mediaPlayers.put(tempId, mediaPlayer);
        }
        final int soundId = tempId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
            );
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Both listeners are dropped once preparation succeeds, so a later playback error
                // does not run the load error handler and unload a working sound.
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnErrorListener(null);
                nativeOnSoundLoaded(filePath, soundId, true);
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // A preparation error removes and releases the player, and native code gets -1
                // instead of the reserved id.
                unload(soundId);
                nativeOnSoundLoaded(filePath, -1, false);
                Log.e(TAG, "onError: Error (" + what + "," + extra + ") when loading the sound: " + soundId + " path: " + filePath);
                return false;
            }
        });

        // Closing the descriptor after setDataSource returns is allowed, because MediaPlayer does
        // not keep relying on the caller's descriptor.
        try (AssetFileDescriptor assetFileDescriptor = activity.getAssets().openFd(filePath)) {
            Log.d(TAG, "Loading sound from asset: " + filePath);
            mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            mediaPlayer.prepareAsync();
            isLoading = true;
        } catch (Exception e) {
            Log.e(TAG, "Loading sound caught an exception for path: " + filePath + " - " + e.getMessage(), e);
        }

        // Still false when openFd, setDataSource or prepareAsync threw, so the reserved id is
        // dropped and the failure is reported synchronously.
        if (!isLoading) {
            unload(soundId);
            nativeOnSoundLoaded(filePath, -1, false);
        }
    }

    /**
     * Called from the callbacks in load: true comes with the reserved id, false always with -1.
     */
    private static native void nativeOnSoundLoaded(final String filePath, int soundId, boolean succes);

    public static void pause(int soundId) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }

        // An unknown id gives a null player; the resulting exception is caught and logged here
        // like any player error, and the caller gets no signal. The other controls behave the same
        // way.
        try {
            mediaPlayer.pause();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    /**
     * position is in milliseconds, as seekTo takes it; doPause pauses first so that the sound
     * rests at the new position.
     */
    public static void seek(int soundId, int position, boolean doPause) {
        final MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }

        try {
            if (doPause) {
                mediaPlayer.pause();
            }

            mediaPlayer.seekTo(position);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void setLooping(int soundId, boolean isLooping) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }

        try {
            mediaPlayer.setLooping(isLooping);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void setPlaybackParams(int soundId, float pitch, float timeStrech) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }

        try {
            // Below API 23 this does nothing. MUTE fallback silences audio the device cannot
            // render at the requested pitch and speed. Once the player is prepared, a non-zero
            // speed also starts playback, as MediaPlayer defines it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams playbackParams = new PlaybackParams();
                playbackParams.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_MUTE);
                playbackParams.setPitch(pitch);
                playbackParams.setSpeed(timeStrech);
                mediaPlayer.setPlaybackParams(playbackParams);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void setVolume(int soundId, float left, float right) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }

        try {
            mediaPlayer.setVolume(left, right);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    public static void start(int soundId) {
        MediaPlayer mediaPlayer;
        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.get(soundId);
        }

        try {
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught sound: " + soundId, e);
        }
    }

    /**
     * Removes the id under the lock, then clears the callbacks before release so that no pending
     * prepare or error callback fires for a released player. An id that is unknown or already
     * unloaded makes remove return null, and the error is only logged.
     */
    public static void unload(int soundId) {
        MediaPlayer mediaPlayer;

        synchronized (mediaPlayers) {
            mediaPlayer = mediaPlayers.remove(soundId);
        }

        try {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.release();
        } catch (Exception e) {
            Log.e(TAG, "Exception caught when unloading sound: " + soundId, e);
        }
    }
}
