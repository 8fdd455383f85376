/*
 * Asks for a set of permissions with an explanation; requestCode comes back in the matching
 * PermissionResultEvent so the requester can recognise its answer. All fields are final and data
 * stays null.
 */
package app.event;

/**
 * Asks the activity to request permissions; description explains them to the user, and
 * dependentPermissions are the ones the feature cannot do without.
 */
public class PermissionRequestEvent extends AppEvent {
    public final int requestCode;
    public final String[] permissions;
    public final String description;
    public final String[] dependentPermissions;

    public PermissionRequestEvent(int requestCode, String[] permissions, String description, String[] dependentPermissions) {
        super(EventTypes.PERMISSION_REQUEST);
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.description = description;
        this.dependentPermissions = dependentPermissions;
    }
}
