package com.renvofen.malayalamtalkies.view.customview;

/**
 * Class to calculate in and out effect of a view
 */
public class Cubic implements Easing {


    /**
     * c is the change added to b: t=0 gives b and t=d gives b+c. Here t/d-1 runs from -1 to 0.
     */
    public double easeOut(double t, double b, double c, double d) {
        return c * ((t = t / d - 1) * t * t + 1) + b;
    }

    public double easeIn(double t, double b, double c, double d) {
        return c * (t /= d) * t * t + b;
    }

    /**
     * Easing equation function for a cubic (3rd order) t^3 easing in/out: acceleration until halfway, then deceleration.
     *
     * @param t    Current time (in frames or seconds).
     * @param b    Starting value.
     * @param c    Final value.
     * @param d    Duration of animation.
     * @return  The correct value.
     */
    public double easeInOut(double t, double b, double c, double d) {
        // This branch covers the first half, where t is scaled to 0..2. For t=d/4 the result is
        // b+c/16.
        if ((t /= d / 2) < 1)
            return c / 2 * t * t * t + b;
        // This branch covers the second half, with t shifted to -1..0. At t=d it returns b+c.
        return c / 2 * ((t -= 2) * t * t + 2) + b;
    }
}
