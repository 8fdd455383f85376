/*
 * Holds one service desk theme as an immutable pair of a numeric id and the name shown for it.
 */
package ru.calbeto.maximaclient.app.servicedesk;

/**
 * A theme a message to the service desk can be filed under ("id=name" line of the themes reply).
 */
public class ServiceDeskTheme {
    public final int id;
    public final String name;

    public ServiceDeskTheme(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
