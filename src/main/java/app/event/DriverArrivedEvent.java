/*
 * Announces the crew's arrival, carrying its CrewInfo as a final field rather than in data.
 */
package app.event;

import ru.calbeto.maximaclient.app.CrewInfo;

/**
 * The crew has arrived and waits for the passenger.
 */
public class DriverArrivedEvent extends AppEvent {
    public final CrewInfo crew;

    public DriverArrivedEvent(CrewInfo crew) {
        super(EventTypes.DRIVER_ARRIVED);
        this.crew = crew;
    }
}
