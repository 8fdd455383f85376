package ru.calbeto.maximaclient.ui.controls;

import androidx.fragment.app.Fragment;

/**
 * Lets a host be told when fragments are created and shown.
 */
public interface FragmentListener {

    /**
     * Вызывается при создании фрагмента
     * @param fragment - Созданный фрагмент
     */
    void onFragmentCreated(Fragment fragment);

    /**
     * Вызывается, когда фрагмент показан
     * @param fragment - Показанный фрагмент
     */
    void onFragmentShown(Fragment fragment);
}
