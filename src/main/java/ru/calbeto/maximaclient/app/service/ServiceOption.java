/*
 * A selectable service option with a name and description: selected, primary and required are
 * public mutable flags, while disabled is fixed at construction and read through isDisabled.
 */
package ru.calbeto.maximaclient.app.service;

import ru.calbeto.maximaclient.app.model.DescribedRef;

public class ServiceOption extends DescribedRef
{
    private boolean disabled;
    public boolean primary;
    public boolean required;
    public boolean selected;
    
    public ServiceOption(final int id, final String name, final String description, final boolean selected, final boolean primary, final boolean disabled, final boolean required, final boolean ignored) {
        super(id, name, description);
        this.selected = selected;
        this.primary = primary;
        this.disabled = disabled;
        this.required = required;
    }
    
    public boolean isDisabled() {
        return this.disabled;
    }
}
