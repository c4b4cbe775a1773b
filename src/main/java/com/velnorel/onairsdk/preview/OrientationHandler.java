/*
 * Reports the display's rotation to a callback whenever the orientation sensor fires and the
 * rotation differs from the last one reported. The constructor builds an OrientationEventListener
 * only when both a context and a display are given. start enables that listener and stop disables
 * it. The first valid sensor event after construction always reports the current rotation; later
 * events report only changes.
 */
package com.velnorel.onairsdk.preview;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.OrientationEventListener;

public class OrientationHandler {
    private final OrientationChangeHandler orientationChangeHandler;
    private final Display display;
    private final OrientationEventListener orientationEventListener;
    private boolean valid;
    private int lastResult;

    public interface OrientationChangeHandler {
        void onNewOrientation(int orientation);
    }

    public OrientationHandler(Context ctx, Display display, OrientationChangeHandler orientationChangeHandler) {
        this.orientationChangeHandler = orientationChangeHandler;
        this.display = display;
        if (ctx != null && display != null) {
            orientationEventListener = new OrientationEventListener(ctx, SensorManager.SENSOR_DELAY_UI) {
                @Override
                public void onOrientationChanged(int i) {
                    // The sensor angle is used only for this check. The result comes from
                    // Display.getRotation, so a tilt that does not change the screen rotation
                    // triggers no callback.
                    if (i == OrientationEventListener.ORIENTATION_UNKNOWN)
                        return;

                    boolean changeDetected = false;
                    // stop never resets valid or lastResult, so after stop and start a callback
                    // comes only if the rotation changed in the meantime.
                    if (!valid) {
                        valid = true;
                        changeDetected = true;
                        lastResult = display.getRotation();
                    } else {
                        final int currentResult = display.getRotation();
                        if (currentResult != lastResult) {
                            changeDetected = true;
                            lastResult = currentResult;
                        }
                    }

                    if (changeDetected) {
                        orientationChangeHandler.onNewOrientation(lastResult);
                    }
                }
            };
        } else {
            orientationEventListener = null;
        }
    }

    /**
     * Returns false when no listener was built because the context or display was null.
     */
    public boolean start() {
        if (orientationEventListener != null) {
            orientationEventListener.enable();
            return true;
        }

        return false;
    }

    public void stop() {
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }
}
