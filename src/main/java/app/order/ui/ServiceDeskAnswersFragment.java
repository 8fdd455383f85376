/*
 * Lists the replies held by the ServiceDeskMessagePage on the screen stack and keeps the list
 * current. The page is found when the view is built; if none exists the stack is reloaded and a
 * bare layout is returned. Event 35 prepends the page's replies into the adapter, and event 57
 * schedules a replies request 15 seconds later when AppSettings allows refresh. Closing and going
 * back both remove every ServiceDeskMessagePage from the stack and reload.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ErrorReporter;
import common.log.Logger;
import app.event.AppEvent;
import ru.calbeto.maximaclient.app.AppSettings;
import app.activeorder.ServiceDeskMessagePage;
import app.nav.stack.ScreenStack;
import app.ui.adapter.MessageAdapter;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ServiceDeskAnswersFragment extends BaseFragment {
    ServiceDeskMessagePage screen;
    private MessageAdapter adapter;

    public static BaseFragment newInstance() {
        return new ServiceDeskAnswersFragment();
    }

    private void closeServiceDesk() {
        try {
            // Removes all screens of this class, not just one level, so leaving here also drops
            // the other service desk screens built on ServiceDeskMessagePage.
            ScreenStack.getInstance().removeScreensOfClass(ServiceDeskMessagePage.class);
            ScreenStack.getInstance().reloadScreen(null);
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void onCloseClicked() {
        closeServiceDesk();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__messages, container, false);
        screen = (ServiceDeskMessagePage) ScreenStack.getInstance().findScreen(ServiceDeskMessagePage.class);
        // The early return leaves adapter null, which is why case 35 checks it.
        if (screen == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }
        ((TextView)view.findViewById(R.id.title)).setText(R.string.service_desk__answers_title);
        setupNavigation(view);
        View closeButton = view.findViewById(R.id.btnClose);
        if (null != closeButton) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseClicked();
                }
            });
        }
        ListView listView = (ListView) view.findViewById(R.id.items);
        // The adapter is built from the replies present now; later replies arrive through
        // prependNewMessages on event 35.
        adapter = new MessageAdapter(getActivity(), screen.getReplies());
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    protected void handleEvent(AppEvent e) {
        // Event 35 and unlisted codes fall through to super.handleEvent; 57 returns before it.
        switch (e.code) {
            case 35:
                if (adapter != null && screen != null) {
                    adapter.prependNewMessages(screen.getReplies());
                }
                break;
            case 57:
                // schedule another replies refresh; this event is not passed on
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The refresh setting is checked when the task runs, 15 seconds later,
                            // not when it is scheduled.
                            if (AppSettings.isRefreshAllowed()) {
                                screen.requestRepliesUpdate();
                            }
                        } catch (Exception e) {
                            Logger.logError(e);
                        }
                    }
                }, 15000L);
                return;
        }
        super.handleEvent(e);
    }

    public String getTitle() {
        return "Обратная связь: Ответы";
    }

    protected void onBack()
    {
        closeServiceDesk();
    }
}
