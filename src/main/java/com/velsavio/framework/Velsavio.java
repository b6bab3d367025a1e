package com.velsavio.framework;

import android.app.Activity;

/**
 * Static access to the facilitator, which the hosting activity sets as it is created.
 */
public class Velsavio {
    private static VelsavioFacilitator facilitator;

    public static void setFacilitator(VelsavioFacilitator velsavioFacilitator) {
        facilitator = velsavioFacilitator;
    }

    /**
     * Null while no facilitator is set.
     */
    public static Activity getActivity() {
        if (facilitator == null) {
            return null;
        }
        return facilitator.getActivity();
    }

    public static boolean addListener(ActivityListener activityListener) {
        return facilitator.addListener(activityListener);
    }

    public static void queueEvent(ThreadingContext threadingContext, Runnable runnable) {
        facilitator.queueEvent(threadingContext, runnable);
    }
}
