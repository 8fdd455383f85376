/*
 * Shows a fixed progress layout while the new order is being created, with no controls or
 * navigation of its own.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.calbeto.maximaclient.org11400.disp2.R;

public class CreateInProgressFragment extends BaseFragment {
    public static CreateInProgressFragment newInstance() {
        return new CreateInProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment framework adds the returned view.
        return inflater.inflate(R.layout.fragment__create_order__create_in_process, container, false);
    }

    @Override
    public String getTitle() {
        return "Новый заказ: Создание заказа...";
    }
}
