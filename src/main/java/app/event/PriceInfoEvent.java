/*
 * Holds a price as display text, numeric value, unit and comment in private final fields with
 * getters only, so listeners cannot change it; data stays null.
 */
package app.event;

/**
 * The price of the order being made, for the map's price label.
 */
public class PriceInfoEvent extends AppEvent {
    private final String text;
    private final double value;
    private final String unit;
    private final String comment;

    public PriceInfoEvent(String text, double value, String unit, String comment) {
        super(EventTypes.PRICE_INFO);
        this.text = text;
        this.value = value;
        this.unit = unit;
        this.comment = comment;
    }

    public String getText() {
        return text;
    }

    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public String getComment() {
        return comment;
    }
}
