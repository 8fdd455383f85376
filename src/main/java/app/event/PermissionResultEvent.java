/*
 * Returns the permissions asked under requestCode with their grant results, as final fields; data
 * stays null.
 */
package app.event;

/**
 * The answer to a PermissionRequestEvent with the same requestCode.
 */
public class PermissionResultEvent extends AppEvent {
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    public PermissionResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        super(EventTypes.PERMISSION_RESULT);
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
