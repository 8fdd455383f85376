/*
 * Holds a name and phone number pair from the phone book, fixed once built. Neither value is
 * checked or normalized here.
 */
package ru.calbeto.maximaclient.app.contacts;

/**
 * A contact of the phone book offered for an invitation.
 */
public class ContactItem {
    private final String name;
    private final String phone;

    public ContactItem(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
