/*
 * Lets fragments report attaching to and detaching from their hosting activity, through matching
 * register and unregister calls.
 */
package ru.calbeto.maximaclient.ui.controls;

import androidx.fragment.app.Fragment;

/**
 * An activity that keeps track of the fragments attached to it.
 */
public interface FragmentHost {
    void registerFragment(Fragment fragment);

    void unregisterFragment(Fragment fragment);
}
