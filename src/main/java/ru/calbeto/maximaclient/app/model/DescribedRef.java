/*
 * Adds a description string to a NamedRef. getId2 and getName2 return the same id and name as the
 * inherited getters.
 */
package ru.calbeto.maximaclient.app.model;

public class DescribedRef extends NamedRef {
    protected String description;

    public DescribedRef(final int refId, final String refName, final String refDescription) {
        super(refId, refName);
        this.description = refDescription;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getId2() {
        return this.id;
    }

    public final String getName2() {
        return this.name;
    }
}
