/*
 * Holds a list of pending alerts and reports their ids to the service proxy as one comma-separated
 * string. onAction posts show-screen code 31 and then sends the ids; update appends new alerts,
 * posts event 35 and sends again.
 */
package app.activeorder;

import app.nav.stack.ScreenStack;
import app.util.StringUtils;
import app.event.AppEvent;
import app.event.ShowScreenEvent;

import java.util.Vector;
import ru.calbeto.maximaclient.service.MaximaClientServiceProxy;

import ru.calbeto.maximaclient.app.alert.PendingAlert;

public class SelectionScreen extends BaseScreen {

    Vector<PendingAlert> items;

    public SelectionScreen(ScreenStack stack, BaseScreen parent, Vector<PendingAlert> items) {
        super(stack, parent);
        this.items = items;
    }

    @Override
    public int getMenuType() {
        return 0;
    }

    @Override
    public void onAction() {
        MaximaClientServiceProxy.getInstance().submitPacket(new ShowScreenEvent(31));
        sendItemIds();
    }

    /**
     * Ignores null. Values are appended without checking for ones already present, and sendItemIds
     * sends the whole list, so ids sent earlier are sent again.
     */
    public void update(Vector<PendingAlert> values) {
        if (values != null) {
            items.addAll(values);
            MaximaClientServiceProxy.getInstance().submitPacket(new AppEvent(35));
            sendItemIds();
        }
    }

    public Vector<PendingAlert> getItems() {
        return items;
    }

    /**
     * Joins item ids with commas, e.g. ids 5 and 7 give "5,7". With no items, confirmMessages is not
     * called and the previous token stays.
     */
    public void sendItemIds() {
        boolean anyItem = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            anyItem = StringUtils.appendSeparated(sb, "" + items.elementAt(i).id, ",", anyItem);
        }
        if (anyItem) {
            MaximaClientServiceProxy.getInstance().confirmMessages(sb.toString());
        }
    }

}
