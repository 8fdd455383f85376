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
     * indexLabel is not stored, and the three-argument constructor passes an empty label.
     */
    public ServerEntry(final int dataType, final String dataAddress, final String indexLabel, final boolean indexStatus) {
        this.kind = dataType;
        this.address = dataAddress;
        this.enabled = indexStatus;
    }

    public ServerEntry(final int data, final String value, final boolean flag) {
        this(data, value, "", flag);
    }
}
