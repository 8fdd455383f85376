/*
 * Callback that receives the wheel together with its previous and new item indexes after each
 * change.
 */
package ru.calbeto.maximaclient.ui.controls.wheel;

/**
 * Hears every change of a wheel's current item, by touch or by setCurrentItem.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
