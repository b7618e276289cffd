package com.renvofen.malayalamtalkies.view.customview;

/**
 * The Interface IDisposable.
 */
public interface IDisposable {
    /**
     * Releases whatever the implementor holds.
     */
    void dispose();
    
}
