package com.velsavio.framework;

import android.app.Activity;

/**
 * The activity that hosts the game, as Velsavio reaches it.
 */
public interface VelsavioFacilitator {
    boolean addListener(ActivityListener activityListener);

    boolean removeListener(ActivityListener activityListener);

    Activity getActivity();

    void queueEvent(ThreadingContext threadingContext, Runnable runnable);
}
