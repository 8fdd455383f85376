/*
 * Callback pair that is called once when a touch drag begins and once when it ends or is
 * cancelled.
 */
package ru.calbeto.maximaclient.ui.controls.wheel;

/**
 * Hears the start and the end of each drag of a wheel; setCurrentItem scrolls nothing.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
