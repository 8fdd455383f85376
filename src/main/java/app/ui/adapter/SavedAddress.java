/*
 * Adds a database record id to an address. The public id field hides Address's private id, which
 * keeps the address id passed to super.
 */
package app.ui.adapter;

import ru.calbeto.maximaclient.app.NameMode;

/**
 * A favourite address, kept in the database; id is its record id there.
 */
public class SavedAddress extends Address {
    public int id;

    public SavedAddress(int recordId, int addressId, String fullName, String name, String type, double lat, double lon, NameMode nameMode) {
        super(addressId, fullName, name, type, lat, lon, nameMode);
        this.id = recordId;
    }
}
