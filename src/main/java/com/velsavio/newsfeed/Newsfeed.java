/*
 * Lazily created holder of one NewsfeedGUI that declares the native callbacks through which board
 * and message events reach the engine. instance() builds it on first call and returns that object
 * until the static field is cleared.
 */
package com.velsavio.newsfeed;

/**
 * Holds the newsfeed's GUI and reports its events to the engine.
 */
public class Newsfeed {
    private static Newsfeed instance;

    public NewsfeedGUI gui = new NewsfeedGUI();

    public static Newsfeed instance() {
        if (instance == null) {
            instance = new Newsfeed();
        }
        return instance;
    }

    native void newsfeedMessageLoaded(int messageID);

    native void newsfeedBoardWillAppear();

    native void newsfeedBoardDidAppear();

    native void newsfeedBoardWillDisappear();

    native void newsfeedBoardDidDisappear();

    native void newsfeedMessageDisplayed(int messageID);

    native void newsfeedMessageGetItPressed(int messageID);
}
