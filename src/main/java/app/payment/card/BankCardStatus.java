/*
 * Enumerates a card's three states, each carrying a one-letter label. fromString parses the full
 * names, but toString emits only the letter, so toString output cannot be fed back into
 * fromString.
 */
package app.payment.card;

/**
 * Возможные статусы карты
 */
public enum BankCardStatus {

    ACTIVE('A'),
    INACTIVE('I'),
    DELETED('D');

    private String label;

    /**
     * The char is kept as a one-character String so toString can hand it back directly, e.g. 'D'
     * becomes "D".
     */
    BankCardStatus(char label) {
        this.label = String.valueOf(label);
    }

    /**
     * Matches the full names in any case. The one-letter labels from toString are not accepted,
     * and null throws.
     */
    public static BankCardStatus fromString(String str) {
        switch (str.toLowerCase()) {
            case "active":
                return ACTIVE;
            case "inactive":
                return INACTIVE;
            case "deleted":
                return DELETED;
            default:
                throw new IllegalArgumentException(
                        String.format(
                                "Unknown string literal '%s'. Cannot construct BankCardStatus",
                                str));
        }
    }

    /**
     * Returns the one-letter label, e.g. "A" for ACTIVE.
     */
    @Override
    public String toString() {
        return String.valueOf(label);
    }
}
