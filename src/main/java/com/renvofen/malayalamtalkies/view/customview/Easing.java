package com.renvofen.malayalamtalkies.view.customview;

/**
 * The Interface Easing.
 * Using this interface to apply
 * animation while showing a view
 */
public interface Easing {
    /**
     * Time t, start b, change c and duration d; d must be non-zero.
     */
    double easeOut(double t, double b, double c, double d);
    double easeIn(double t, double b, double c, double d);
    double easeInOut(double t, double b, double c, double d);
}
