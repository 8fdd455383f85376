package ru.calbeto.maximaclient.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.calbeto.maximaclient.AppTestBase;
import ru.calbeto.maximaclient.app.AppSettings;
import ru.calbeto.maximaclient.app.UserSession;

/**
 * The drawer, the login and the list rows that the account tests go through.
 */
abstract class AccountTestBase extends AppTestBase {

    /** Logs in as the base does, then opens the drawer. */
    @Override
    protected void logIn(String phone) throws Exception {
        super.logIn(phone);
        openDrawer();
    }

    /** The config as the service loads it at its next connection: now for the logged-in client. */
    void loadConfig() throws Exception {
        service.get().requestConfig();
        await(() -> AppSettings.serviceDeskUrl.endsWith("uid=" + UserSession.getInstance().getUid()));
    }

    /** The row of the list (laid out) whose text view shows this text, or null. */
    View row(int listId, int textId, String text) {
        ListView list = view(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(textId);
            if (shown != null && text.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
