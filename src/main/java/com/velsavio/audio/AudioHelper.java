/*
 * Measures how long a bundled asset plays, in milliseconds, by opening it from the current
 * activity's assets, preparing a throwaway MediaPlayer on its descriptor and reading the duration.
 * Any exception returns -1, and so does a duration that is zero or negative; the player and
 * descriptor are released on every path.
 */
package com.velsavio.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.velsavio.framework.Velsavio;

public class AudioHelper {

    public static int getSoundDuration(String filePath) {

        AssetFileDescriptor afd = null;
        MediaPlayer mp = null;
        int duration;
        try {
            afd = Velsavio.getActivity().getAssets().openFd(filePath);
            mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // prepare() is synchronous, so the calling thread blocks until the asset has been
            // parsed.
            mp.prepare();
            duration = mp.getDuration();
        } catch (Exception e) {
            return -1;
        } finally {
            // Runs on every path, including the early return from the catch, so the player is
            // always released and the asset closed.
            safeRelease(mp);
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception e) {
                }
            }
        }

        if (duration > 0) {
            return duration;
        }
        return -1;
    }

    /**
     * Swallows any exception from release so that cleanup in the finally block cannot replace the
     * method's return value.
     */
    private static void safeRelease(MediaPlayer mp) {
        if (mp != null) {
            try {
                mp.release();
            } catch (Exception e) {
            }
        }
    }
}
