/*
 * Reads the device's total memory through the system activity manager and shows a one-button
 * warning dialog about low memory. Both methods reach the activity through Velsavio.getActivity(),
 * so a facilitator must be set before either is called.
 */
package com.velsavio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.velsavio.framework.Velsavio;

public class Utils {

    /**
     * The device's total RAM in MB. A non-positive value means it is unknown.
     */
    public static long getTotalRAM() {
        ActivityManager activityManager = (ActivityManager) Velsavio.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is in bytes and the integer division by 1048576 truncates: 805306368 bytes give
        // 768, and 1073741823 bytes give 1023.
        return memoryInfo.totalMem / (1024 * 1024);
    }

    /**
     * The message reads "less than ramMB MB", so the value passed reads as a bound rather than the
     * measured amount.
     */
    public static void showMemoryDialog(int ramMB) {
        AlertDialog alertDialog = new AlertDialog.Builder(Velsavio.getActivity()).create();
        alertDialog.setTitle("Low Memory");
        alertDialog.setMessage("This device has less than " + ramMB + " MB of RAM.\nThe game may not run well.");
        // The positive button only cancels the dialog; no other action runs.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }
}
