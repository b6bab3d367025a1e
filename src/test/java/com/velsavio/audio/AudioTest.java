/*
 * Robolectric tests of MediaPlayerWrapper and AudioHelper against a launched BowmastersActivity.
 * Each test loads sounds by path, reads back the id that the wrapper reported in
 * NativeEngine.calls, and checks the shadow players' states. The players list fills in creation
 * order, so an index is the order in which a player was made within the test. The load helper
 * idles the main looper before it reads the engine's last call.
 */
package com.velsavio.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.sun.management.UnixOperatingSystemMXBean;
import com.velsavio.bowmasters.BowmastersActivity;
import com.velsavio.bowmasters.BowmastersActivityTest;
import com.velsavio.engine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's MediaPlayer decodes nothing: the tests tell it each data source's duration, as a
 * device would find it. test.ogg is a test asset.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private ActivityController<BowmastersActivity> controller;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        controller = BowmastersActivityTest.launch();
        NativeEngine.calls.clear();
        // Every data source reports a 1500 ms duration unless a test swaps the provider;
        // missing.ogg still yields -1 and a failed load below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1500, 0));
        // Index i in players is the i-th MediaPlayer created during this test, which the tests
        // below rely on when they pick a player by position.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Static state outlives a test: MediaPlayerWrapper listens to the activity of its first use.
        Field activity = MediaPlayerWrapper.class.getDeclaredField("activity");
        activity.setAccessible(true);
        // The field is cleared and init() is run again only when the wrapper still points at
        // another test's activity.
        if (activity.get(null) != controller.get()) {
            activity.set(null, null);
            MediaPlayerWrapper.init();
        }
    }

    /** Loads as the engine does and returns the id that the engine was told. */
    private int load(String path) {
        MediaPlayerWrapper.load(path);
        shadowOf(getMainLooper()).idle();
        // The last call looks like "nativeOnSoundLoaded(test.ogg, 3, true)"; splitting on ", "
        // leaves the id as the second part, here 3, or -1 on failure.
        String told = NativeEngine.calls.get(NativeEngine.calls.size() - 1);
        return Integer.parseInt(told.split(", ")[1]);
    }

    /** An id whose player is gone is logged when used. */
    private static boolean isGone(int id) {
        MediaPlayerWrapper.start(id);
        // The scan covers every log of the test, so an id that was logged earlier also counts as
        // gone.
        return ShadowLog.getLogsForTag("MediaPlayerWrapper").stream()
                .anyMatch(log -> log.msg.equals("Exception caught sound: " + id));
    }

    private State state(int index) {
        return shadowOf(players.get(index)).getState();
    }

    @Test
    public void soundDurationIsInMillisecondsOrMinusOne() {
        assertEquals(1500, AudioHelper.getSoundDuration("test.ogg"));
        assertEquals(-1, AudioHelper.getSoundDuration("missing.ogg"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(0, 0));
        // A duration of 0 also gives -1, the same answer as a missing file.
        assertEquals(-1, AudioHelper.getSoundDuration("test.ogg"));
    }

    @Test
    public void loadTellsTheEngineTheNewIdOrAFailure() {
        int first = load("test.ogg");
        int second = load("test.ogg");
        // Ids are handed out consecutively, so the second load gets the first id plus one.
        assertEquals(first + 1, second);
        assertEquals(List.of("nativeOnSoundLoaded(test.ogg, " + first + ", true)",
                "nativeOnSoundLoaded(test.ogg, " + second + ", true)"), NativeEngine.calls);

        NativeEngine.calls.clear();
        assertEquals(-1, load("missing.ogg"));
        // The failed load leaves the id after second without a player.
        assertTrue(isGone(second + 1));

        MediaPlayerWrapper.load("test.ogg");
        // Index 3: the two good loads made players 0 and 1, the missing file still made player 2,
        // and this load made player 3. An error from it turns the load into a report of -1 and
        // false.
        shadowOf(players.get(3)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(getMainLooper()).idle();
        assertTrue(isGone(second + 2));
        assertEquals(List.of("nativeOnSoundLoaded(missing.ogg, -1, false)", "nativeOnSoundLoaded(test.ogg, -1, false)"),
                NativeEngine.calls);
    }

    @Test
    public void playbackFollowsTheId() {
        int id = load("test.ogg");
        ShadowMediaPlayer player = shadowOf(players.get(0));

        MediaPlayerWrapper.start(id);
        assertEquals(State.STARTED, player.getState());
        MediaPlayerWrapper.pause(id);
        assertEquals(State.PAUSED, player.getState());
        MediaPlayerWrapper.start(id);
        // Seeking with the flag false keeps playback going. With true, as below, the player ends
        // up paused at 700 ms once the looper runs.
        MediaPlayerWrapper.seek(id, 400, false);
        assertEquals(State.STARTED, player.getState());
        MediaPlayerWrapper.seek(id, 700, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(State.PAUSED, player.getState());
        assertEquals(700, players.get(0).getCurrentPosition());
        MediaPlayerWrapper.setLooping(id, true);
        assertTrue(players.get(0).isLooping());
        MediaPlayerWrapper.setVolume(id, 0.25f, 0.75f);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        assertEquals(0.75f, player.getRightVolume(), 0f);
        // No assertion follows this call; it only has to complete.
        MediaPlayerWrapper.setPlaybackParams(id, 1.5f, 0.5f);
        MediaPlayerWrapper.unload(id);
        assertEquals(State.END, player.getState());
        assertTrue(isGone(id));
        // An id that was never handed out is logged the same way as an unloaded one.
        assertTrue(isGone(9999));
    }

    @Test
    public void activityPausePausesOnlyThePlayingSoundsAndResumeRestartsThem() {
        int playing = load("test.ogg");
        int pausedByCaller = load("test.ogg");
        load("test.ogg");
        MediaPlayerWrapper.start(playing);
        MediaPlayerWrapper.start(pausedByCaller);
        MediaPlayerWrapper.pause(pausedByCaller);

        // Only the started player is paused by the activity. The caller-paused one and the
        // never-started PREPARED one are left as they were, and resume restarts only the first.
        controller.pause();
        assertEquals(List.of(State.PAUSED, State.PAUSED, State.PREPARED), List.of(state(0), state(1), state(2)));
        controller.resume();
        assertEquals(List.of(State.STARTED, State.PAUSED, State.PREPARED), List.of(state(0), state(1), state(2)));
    }

    @Test
    public void aSoundUnloadedWhileTheActivityIsPausedStaysUnloaded() {
        int id = load("test.ogg");
        MediaPlayerWrapper.start(id);
        controller.pause();
        MediaPlayerWrapper.unload(id);
        // Resume must not restart a player that was released while the activity was paused; it
        // stays END.
        controller.resume();
        assertEquals(State.END, state(0));
    }

    @Test
    public void loadsCloseTheAssetFiles() throws Exception {
        // This bean is the JVM's own count of open descriptors, so the test needs a Unix-like
        // host.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            controller.get().getAssets().openFd("test.ogg").close();
        }
        // What an opened and closed asset leaves open on this host, to set beside what loads leave.
        long closedAssets = os.getOpenFileDescriptorCount() - open;
        for (int i = 0; i < 20; i++) {
            load("test.ogg");
        }
        // Twenty loads may leave at most twice what twenty plain open-and-close cycles left, plus
        // 5. If closedAssets is 0, at most 5 may remain, so one leaked descriptor per load (20)
        // fails.
        assertTrue(os.getOpenFileDescriptorCount() - open <= 2 * closedAssets + 5);
    }
}
