package com.misalin.staahmax;

/** What a screen hands to HomeKeyWatcher.setListener; a listener that is set switches the watching on. */
public interface OnHomePressedListener
{
    /**
     * Both callbacks default to doing nothing, so a listener overrides only the ones it needs.
     */
    default void onHomePressed() { }

    default void onHomeLongPressed() { }
}
