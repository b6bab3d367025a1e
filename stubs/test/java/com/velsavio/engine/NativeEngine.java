/*
 * Robolectric shadows for three project classes send each native callback through told, which
 * turns its name and arguments into one string, appends it to the shared static calls list and
 * prints it to standard output.
 */
package com.velsavio.engine;

import com.velsavio.LNBindings;
import com.velsavio.audio.MediaPlayerWrapper;
import com.velsavio.newsfeed.Newsfeed;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game engine, which is not rebuilt here. Its shadows, registered in
 * robolectric.properties, take the project's native callbacks and keep each one, in the form
 * "name(arg, ...)", for a test or the start example to read.
 */
public class NativeEngine {
    public static final List<String> calls = new ArrayList<>();

    static void told(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        call.append(')');
        calls.add(call.toString());
        System.out.println("engine told: " + call);
    }

    @Implements(MediaPlayerWrapper.class)
    public static class Sound {
        @Implementation
        protected static void nativeOnSoundLoaded(String filePath, int soundId, boolean success) {
            told("nativeOnSoundLoaded", filePath, soundId, success);
        }
    }

    @Implements(LNBindings.class)
    public static class Notifications {
        @Implementation
        protected static void nativeOnNotificationReceived(String[] keys, String[] values) {
            told("nativeOnNotificationReceived", Arrays.toString(keys), Arrays.toString(values));
        }
    }

    @Implements(Newsfeed.class)
    public static class News {
        @Implementation
        protected void newsfeedMessageLoaded(int messageID) {
            told("newsfeedMessageLoaded", messageID);
        }

        @Implementation
        protected void newsfeedBoardWillAppear() {
            told("newsfeedBoardWillAppear");
        }

        @Implementation
        protected void newsfeedBoardDidAppear() {
            told("newsfeedBoardDidAppear");
        }

        @Implementation
        protected void newsfeedBoardWillDisappear() {
            told("newsfeedBoardWillDisappear");
        }

        @Implementation
        protected void newsfeedBoardDidDisappear() {
            told("newsfeedBoardDidDisappear");
        }

        @Implementation
        protected void newsfeedMessageDisplayed(int messageID) {
            told("newsfeedMessageDisplayed", messageID);
        }

        @Implementation
        protected void newsfeedMessageGetItPressed(int messageID) {
            told("newsfeedMessageGetItPressed", messageID);
        }
    }
}
