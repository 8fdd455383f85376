/*
 * Shown while the ServiceDeskMessagePage loads its list of themes; when that page is missing the
 * stack is reloaded instead. Event 56 carries a Boolean result, and on false the page is asked for
 * the themes again after 5 seconds. Every other event goes to the base handler, and back steps one
 * screen back on the stack.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.ErrorReporter;
import common.log.Logger;
import app.event.AppEvent;
import app.activeorder.ServiceDeskMessagePage;
import app.nav.stack.ScreenStack;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ServiceDeskLoadingFragment extends BaseFragment {
    ServiceDeskMessagePage screen;

    public static BaseFragment newInstance() {
        return new ServiceDeskLoadingFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__service_desk_message__loading, container, false);
        screen = (ServiceDeskMessagePage) ScreenStack.getInstance().findScreen(ServiceDeskMessagePage.class);
        if (screen == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }
        setupNavigation(view);
        return view;
    }

    public String getTitle() {
        return "Обратная связь: Загрузка списка тем";
    }

    @Override
    protected void handleEvent(AppEvent e) {
        switch (e.code) {
            case 56:
                // on failure, retry loading the themes later
                if (!(Boolean) e.data) {
                    // Copying the field into a final local makes the delayed retry use the page
                    // seen when the event arrived, even if screen is reassigned before it runs.
                    final ServiceDeskMessagePage page = screen;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                page.requestThemes();
                            } catch (Exception e) {
                                Logger.logError(e);
                            }
                        }
                    }, 5000L);
                }
                break;
            default:
                super.handleEvent(e);
        }
    }

    protected void onBack()
    {
        try {
            ScreenStack.getInstance().goBack();
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }
}
