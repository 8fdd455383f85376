/*
 * Bundles what the activity needs to build a dialog into final fields set once by the constructor;
 * the event carries no data payload.
 */
package app.event;

/**
 * Asks the activity for a message dialog: an icon, a close button (closeTextRes wins over
 * closeText when non-zero) with an optional action, and an optional extra button.
 */
public class DialogEvent extends AppEvent {

    /** An action run when a dialog button is pressed. */
    public interface Listener {
        void onClick();
    }

    public final String message;
    public final int iconRes;
    public final String closeText;
    public final int closeTextRes;
    public final Listener closeAction;
    public final String extraButtonText;
    public final Listener extraAction;

    public DialogEvent(String message, int iconRes, String closeText, int closeTextRes) {
        // The short form has no close action and no extra button; the extra label is an empty
        // string rather than null, so readers can check its length without a null test.
        this(message, iconRes, closeText, closeTextRes, null, "", null);
    }

    public DialogEvent(String message, int iconRes, String closeText, int closeTextRes, Listener closeAction,
                       String extraButtonText, Listener extraAction) {
        super(EventTypes.DIALOG);
        this.message = message;
        this.iconRes = iconRes;
        this.closeText = closeText;
        this.closeTextRes = closeTextRes;
        this.closeAction = closeAction;
        this.extraButtonText = extraButtonText;
        this.extraAction = extraAction;
    }
}
