package ru.beldavo.rtuprototype.common;

import android.view.animation.Interpolator;

/**
 * Declares no method beyond Interpolator's getInterpolation, so implementing it means implementing
 * only that.
 */
public interface TimeInterpolator extends Interpolator {

    /**
     * Map a value representing the elapsed fraction of an animation
     * to a value that represents the interpolated fraction.
     *
     * @param input the elapsed fraction of the animation
     * @return The interpolation value.
     */
    @Override
    float getInterpolation(float input);
}
