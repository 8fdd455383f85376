/*
 * Carries an activity's request and result codes as fields and its result Intent as the event
 * data, under the activity-result code.
 */
package app.event;

import android.content.Intent;

/**
 * An activity result, posted for whoever started the activity (data holds the Intent).
 */
public class ActivityResultEvent extends AppEvent {
    public final int requestCode;
    public final int resultCode;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        super(EventTypes.ACTIVITY_RESULT, data);
        this.requestCode = requestCode;
        this.resultCode = resultCode;
    }
}
