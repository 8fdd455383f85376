package ru.calbeto.maximaclient.ui.controls;

import androidx.fragment.app.Fragment;

/**
 * Lets a host be told when fragments attach and detach.
 */
public interface FragmentListener {

    /**
     * Вызывается при подключении фрагмента
     * @param fragment - Подключаемый фрагмент
     */
    void onFragmentAttached(Fragment fragment);

    /**
     * Вызывается при отключении фрагмента
     * @param fragment - Отключаемый фрагмент
     */
    void onFragmentDetached(Fragment fragment);
}
