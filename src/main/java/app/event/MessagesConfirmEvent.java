/*
 * Holds the alerts vector in data and in a private field that getData returns typed, so readers
 * need no cast.
 */
package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.alert.PendingAlert;

/**
 * Messages of the account that the user has to confirm.
 */
public class MessagesConfirmEvent extends AppEvent {
    private final Vector<PendingAlert> alerts;

    public MessagesConfirmEvent(Vector<PendingAlert> alerts) {
        super(EventTypes.MESSAGES_CONFIRM, alerts);
        this.alerts = alerts;
    }

    public Vector<PendingAlert> getData() {
        return alerts;
    }
}
