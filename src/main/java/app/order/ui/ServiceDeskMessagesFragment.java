/*
 * Lists the items of the SelectionScreen on the screen stack as messages, with HTML rendering
 * turned on in the adapter. A missing screen triggers a stack reload and returns a bare layout.
 * Event 35 prepends the screen's items, and close or back removes every SelectionScreen from the
 * stack before reloading.
 */
package app.order.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.util.ErrorReporter;
import app.activeorder.SelectionScreen;
import app.nav.stack.ScreenStack;
import app.ui.adapter.MessageAdapter;
import app.event.AppEvent;
import ru.calbeto.maximaclient.org11400.disp2.R;

public class ServiceDeskMessagesFragment extends BaseFragment {
    SelectionScreen screen;
    private MessageAdapter adapter;

    public static BaseFragment newInstance() {
        return new ServiceDeskMessagesFragment();
    }

    private void closeMessages() {
        try {
            // Every SelectionScreen is removed, not just the top one.
            ScreenStack.getInstance().removeScreensOfClass(SelectionScreen.class);
            ScreenStack.getInstance().reloadScreen(null);
        } catch (Exception e) {
            ErrorReporter.report(getActivity(), e);
        }
    }

    private void onCloseClicked() {
        closeMessages();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__messages, container, false);
        screen = (SelectionScreen) ScreenStack.getInstance().findScreen(SelectionScreen.class);
        // The early return leaves adapter null, which case 35 checks before use.
        if (screen == null) {
            ScreenStack.getInstance().reloadScreen(null);
            return view;
        }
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
        adapter = new MessageAdapter(getActivity(), screen.getItems());
        listView.setAdapter(adapter);
        // HTML is enabled only for this list; the answers list uses the same adapter class without
        // it.
        adapter.setHtmlEnabled(true);
        return view;
    }

    @Override
    protected void handleEvent(AppEvent e) {
        switch (e.code) {
            // Case 35 has no break. After prepending, the event still reaches super.handleEvent,
            // unlike the answers list, where event 57 stops.
            case 35:
                if (adapter != null && screen != null) {
                    adapter.prependNewMessages(screen.getItems());
                }
        }
        super.handleEvent(e);
    }

    public String getTitle() {
        return "Сообщения с гарантированной доставкой";
    }

    protected void onBack() {
        closeMessages();
    }
}
