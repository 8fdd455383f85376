/*
 * Common base for active-order screens. onCreateView inflates the subclass layout, finds the
 * ActiveOrderScreen presenter on ScreenStack, and wires the optional caption, auto-locate and
 * main-button views. It then fills the caption from the order status. Subclasses supply the layout
 * and the main-button handling. If the caption cannot be built, every ActiveOrderScreen is removed
 * from the stack and the screen is reloaded.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import common.log.Logger;
import app.nav.model.ScreenFlags;
import app.nav.stack.ScreenStack;
import app.activeorder.ActiveOrderScreen;
import ru.calbeto.maximaclient.app.order.Order;
import ru.calbeto.maximaclient.app.order.OrderHelper;
import ru.calbeto.maximaclient.org11400.disp2.R;

/**
 * Базовый класс фрагментов активного заказа
 */
public abstract class BaseOrderFragment extends BaseFragment implements ScreenFlags {
    /**
     * Cached by getPresenter; null while no ActiveOrderScreen is on the stack.
     */
    private ActiveOrderScreen presenter;
    TextView captionView;
    protected LayoutInflater inflater;

    private void onAutoLocateClick(View v) {
        getPresenter().showSearching();
    }

    protected abstract int getLayoutId();

    protected final ActiveOrderScreen getPresenter() {
        if (presenter == null) {
            presenter = (ActiveOrderScreen)ScreenStack.getInstance().findScreen(ActiveOrderScreen.class);
        }
        return presenter;
    }

    /**
     * Each view is optional; layouts without an auto-locate or main button simply get no listener.
     */
    protected void bindViews(View view) {
        captionView = (TextView)view.findViewById(R.id.caption);
        View autoLocate = view.findViewById(R.id.autolocate);
        if (autoLocate != null) {
            autoLocate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAutoLocateClick(v);
                }
            });
        }
        View btnMain = view.findViewById(R.id.btnMain);
        if (btnMain != null) {
            btnMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMainButtonClick(v);
                }
            });
        }
    }

    abstract void onMainButtonClick(View v);

    protected void updateCaption() {
        ActiveOrderScreen presenter = getPresenter();
        if (presenter == null) return;

        Order order = presenter.getOrder();
        if (captionView != null) {
            // Unknown and Created both show the searching caption. Other statuses use
            // OrderHelper's text, which also takes the preliminary flag.
            if (order.getStatus() == OrderStatus.Unknown || order.getStatus() == OrderStatus.Created) {
                captionView.setText(R.string.active_order__caption__search_in_process);
            } else {
                captionView.setText(OrderHelper.stateText(getResources(), order.getStatus(), order.isPreliminary));
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for subclasses that inflate further views after creation.
        this.inflater = inflater;
        View viewRoot = inflater.inflate(getLayoutId(), container, false);
        if (getPresenter() == null) {
            return viewRoot; // Если фрагмент не смог найти презентер, то view построить не сможет
        }

        bindViews(viewRoot);
        setupNavigation(viewRoot);
        // Any failure while filling the caption removes all active-order screens and reloads, so
        // the user is not left on a screen that could not be built.
        try {
            updateCaption();
        } catch (Exception e) {
            Logger.log(e);
            ScreenStack.getInstance().removeScreensOfClass(ActiveOrderScreen.class);
            ScreenStack.getInstance().reloadScreen(null);
        }
        return viewRoot;
    }
}
