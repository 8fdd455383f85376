/*
 * Carries the recipients and the text as final fields; the vector is the caller's own and data
 * stays null.
 */
package app.event;

import java.util.Vector;

import ru.calbeto.maximaclient.app.contacts.ContactItem;

/**
 * Asks the contact selector to send text by SMS to the contacts.
 */
public class SmsRequestMessage extends AppEvent {
    public final Vector<ContactItem> contacts;
    public final String text;

    public SmsRequestMessage(Vector<ContactItem> contacts, String text) {
        super(EventTypes.SMS_REQUEST);
        this.contacts = contacts;
        this.text = text;
    }
}
