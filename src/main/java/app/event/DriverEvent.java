/*
 * Carries the driver's CrewInfo as a final field under the driver code, with data left null.
 */
package app.event;

import ru.calbeto.maximaclient.app.CrewInfo;

/**
 * The profile of the order's driver, to be shown.
 */
public class DriverEvent extends AppEvent {
    public final CrewInfo driver;

    public DriverEvent(CrewInfo driver) {
        super(EventTypes.DRIVER);
        this.driver = driver;
    }
}
