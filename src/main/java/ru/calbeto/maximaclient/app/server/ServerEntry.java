package ru.calbeto.maximaclient.app.server;

/**
 * The kind selects how ConnectionInitializer uses the address: 0, 1, 2, 10 and 11 are handled
 * there.
 */
public final class ServerEntry {
    public int kind;
    public String address;
    public boolean enabled;

    /**
     * label is not stored, and the three-argument constructor passes an empty label.
     */
    public ServerEntry(final int kind, final String address, final String label, final boolean enabled) {
        this.kind = kind;
        this.address = address;
        this.enabled = enabled;
    }

    public ServerEntry(final int kind, final String address, final boolean enabled) {
        this(kind, address, "", enabled);
    }
}
